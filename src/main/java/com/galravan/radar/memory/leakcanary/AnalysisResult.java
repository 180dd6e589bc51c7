package com.galravan.radar.memory.leakcanary;

/**
 * 一个被监控 key 的堆分析结果
 */
public final class AnalysisResult {

    /**
     * True if a strong path from a GC root to the watched object was found.
     */
    public final boolean leakFound;

    /**
     * True if the only path found runs through an excluded reference.
     */
    public final boolean excludedLeak;

    /**
     * Class of the watched object, or null if it was not found in the heap.
     */
    public final String className;

    /**
     * Shortest strong reference path from a GC root to the leaking object; null without a leak.
     */
    public final LeakTrace leakTrace;

    /**
     * Why the analysis failed; null if it did not fail.
     */
    public final Throwable failure;

    public final long analysisDurationMs;

    /**
     * The watched key this result answers; null for a failure.
     */
    public final String key;

    public static AnalysisResult noLeak(String key, String className, long analysisDurationMs) {
        return new AnalysisResult(false, false, className, null, null, analysisDurationMs, key);
    }

    public static AnalysisResult leakDetected(String key, boolean excludedLeak, String className,
                                              LeakTrace leakTrace, long analysisDurationMs) {
        return new AnalysisResult(true, excludedLeak, className, leakTrace, null, analysisDurationMs, key);
    }

    public static AnalysisResult failure(Throwable failure, long analysisDurationMs) {
        return new AnalysisResult(false, false, null, null, failure, analysisDurationMs, null);
    }

    private AnalysisResult(boolean leakFound, boolean excludedLeak, String className,
                           LeakTrace leakTrace, Throwable failure, long analysisDurationMs, String key) {
        this.leakFound = leakFound;
        this.excludedLeak = excludedLeak;
        this.className = className;
        this.leakTrace = leakTrace;
        this.failure = failure;
        this.analysisDurationMs = analysisDurationMs;
        this.key = key;
    }
}
