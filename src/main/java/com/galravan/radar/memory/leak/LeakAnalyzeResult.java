/*
 * Immutable, serializable outcome of analysing one watched key in a heap dump. LeakAnalyzerService
 * also builds one as an error result, with leakFound false, excludedLeak true, a duration of -1
 * and the stack trace in failure.
 */
package com.galravan.radar.memory.leak;

import com.galravan.radar.memory.leakcanary.LeakTrace;

import java.io.Serializable;

/**
 * description: 内存分析结果
 *
 */
public class LeakAnalyzeResult implements Serializable {
    public final boolean leakFound;
    public final String className;
    public final LeakTrace leakTrace;
    /**
     * Holds the exception stack trace string in error results built by LeakAnalyzerService.
     */
    public final String failure;
    public final long analysisDurationMs;
    public final boolean excludedLeak;
    /**
     * Watched-reference key this result belongs to; LeakCaptor uses it to look up the tag it
     * passes to the leak callback. It is null in error results.
     */
    public final String key;

    public LeakAnalyzeResult(boolean leakFound, String className,
                             LeakTrace leakTrace, String failure,
                             long analysisDurationMs, boolean excludedLeak, String key){
        this.leakFound = leakFound;
        this.className = className;
        this.leakTrace = leakTrace;
        this.failure = failure;
        this.analysisDurationMs = analysisDurationMs;
        this.excludedLeak = excludedLeak;
        this.key = key;
    }

    @Override
    public String toString() {
        // The key field is left out of this string.
        return "LeakAnalyzeResult{" +
                "leakFound=" + leakFound +
                ", className='" + className + '\'' +
                ", leakTrace='" + (leakTrace == null ? null: leakTrace.toString()) + '\'' +
                ", failure='" + failure + '\'' +
                ", analysisDurationMs=" + analysisDurationMs +
                ", excludedLeak=" + excludedLeak +
                '}';
    }
}
