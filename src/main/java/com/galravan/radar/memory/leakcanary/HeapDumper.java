/*
 * Contract for producing a heap dump; NONE always returns RETRY_LATER, which is null.
 */
package com.galravan.radar.memory.leakcanary;

import java.io.File;

public interface HeapDumper {

    File RETRY_LATER = null;

    HeapDumper NONE = new HeapDumper() {
        @Override
        public File dumpHeap() {
            return RETRY_LATER;
        }
    };

    File dumpHeap();
}
