/*
 * Progress steps of one heap analysis, reported through onProgressUpdate on the thread running it.
 */
package com.galravan.radar.memory.leakcanary;

import androidx.annotation.NonNull;

/**
 * 堆分析的进度回调，在分析线程上调用
 */
public interface AnalyzerProgressListener {

    /**
     * The steps of HeapAnalyzer.checkForLeak; the names follow shark's analysis steps.
     */
    enum Step {
        /**
         * HeapAnalyzer maps each shark step with valueOf(step.name()), so a shark step with no
         * constant of the same name throws there and the whole checkForLeak call ends as a failure
         * result.
         */
        PARSING_HEAP_DUMP,
        EXTRACTING_METADATA,
        FINDING_RETAINED_OBJECTS,
        FINDING_PATHS_TO_RETAINED_OBJECTS,
        FINDING_DOMINATORS,
        INSPECTING_OBJECTS,
        COMPUTING_NATIVE_RETAINED_SIZE,
        COMPUTING_RETAINED_SIZE,
        BUILDING_LEAK_TRACES,
        REPORTING_HEAP_ANALYSIS
    }

    void onProgressUpdate(@NonNull Step step);
}
