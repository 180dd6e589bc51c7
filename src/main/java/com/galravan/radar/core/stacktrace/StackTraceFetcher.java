/*
 * Receives main-thread stack snapshots from the shared StackTraceManager sampler and hands them
 * back in batches. attach registers it with the sampler and detach removes it. Snapshots are
 * stored only while needStackNow is true, and getStackTraceList drains all of those queued so far.
 */
package com.galravan.radar.core.stacktrace;

import com.galravan.radar.core.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class StackTraceFetcher {

    //true表示当前需要最新的stack trace
    private volatile boolean needStackNow = false;
    /**
     * Unbounded queue filled by the sampling thread and drained by getStackTraceList; each element
     * is one full stack snapshot.
     */
    private LinkedBlockingQueue<StackTraceElement[]> mStackTraceElements;

    public StackTraceFetcher(boolean nowStack) {

        mStackTraceElements = new LinkedBlockingQueue<>();
        setNeedStackNow(nowStack);
    }

    public void attach() {
        StackTraceManager.getInstance().addStackTraceConsumer(this);
    }

    public void detach() {
        StackTraceManager.getInstance().removeStackTraceConsumer(this);
    }

    boolean needStackTraceNow() {
        return needStackNow;
    }

    void addStackElementArray(StackTraceElement[] stackTraceElement) {
        if (!needStackNow) {
            return;
        }
        mStackTraceElements.add(stackTraceElement);
    }

    /**
     * 设置当前是否需要获取最新的stack trace
     */
    public void setNeedStackNow(boolean needStackNow) {
        this.needStackNow = needStackNow;
    }

    @Nullable
    public List<StackTraceElement[]> getStackTraceList() {
        // Returns null both when sampling is off and when nothing is queued; snapshots queued
        // before the flag was turned off stay until it is on again and they are drained.
        if (!needStackNow) {
            return null;
        }
        if (!mStackTraceElements.isEmpty()) {
            //consume current possible stack trace
            List<StackTraceElement[]> localElements = new ArrayList<>(mStackTraceElements.size());
            mStackTraceElements.drainTo(localElements);
            return localElements;
        }
        return null;
    }

}
