/*
 * Holds one memory snapshot: Java and native usage plus their ceilings, all in bytes as filled by
 * MemoryAlertKit.getMemoryInfo. Each setter returns the same instance, so a snapshot can be built
 * in one chained expression.
 */
package com.galravan.radar.memory.alert;

public class MemoryInfo {

    private long javaMemory;
    private long nativeMemory;
    private long maxJavaMemory;
    private long maxNativeMemory;

    public MemoryInfo(long javaMemory, long nativeMemory, long maxJavaMemory, long maxNativeMemory) {
        this.javaMemory = javaMemory;
        this.nativeMemory = nativeMemory;
        this.maxJavaMemory = maxJavaMemory;
        this.maxNativeMemory = maxNativeMemory;
    }

    /**
     * Every value starts at zero; detectMemory treats a zero ceiling as unknown and raises no
     * alert for that type.
     */
    public MemoryInfo() {
    }

    public MemoryInfo setJavaMemory(long javaMemory) {
        this.javaMemory = javaMemory;
        return this;
    }

    public MemoryInfo setNativeMemory(long nativeMemory) {
        this.nativeMemory = nativeMemory;
        return this;
    }

    public MemoryInfo setMaxJavaMemory(long maxJavaMemory) {
        this.maxJavaMemory = maxJavaMemory;
        return this;
    }

    public MemoryInfo setMaxNativeMemory(long maxNativeMemory) {
        this.maxNativeMemory = maxNativeMemory;
        return this;
    }

    public long getJavaMemory() {
        return javaMemory;
    }

    public long getNativeMemory() {
        return nativeMemory;
    }

    public long getMaxJavaMemory() {
        return maxJavaMemory;
    }

    public long getMaxNativeMemory() {
        return maxNativeMemory;
    }

    /**
     * Shows each value in whole megabytes; integer division drops the remainder, so 1.5 MB prints
     * as 1MB.
     */
    @Override
    public String toString() {
        return "MemoryInfo{" +
                "javaMemory=" + (javaMemory / (1024 * 1024)) + "MB" +
                ", nativeMemory=" + (nativeMemory / (1024 * 1024)) + "MB" +
                ", maxJavaMemory=" + (maxJavaMemory / (1024 * 1024)) + "MB" +
                ", maxNativeMemory=" + (maxNativeMemory / (1024 * 1024)) + "MB" +
                '}';
    }
}
