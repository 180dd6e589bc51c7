/*
 * Runs one background thread, named MainThreadDumper, that repeatedly samples the main thread's
 * stack and hands each sample to the registered fetchers. The thread starts when the singleton is
 * first requested. It captures only while at least one fetcher wants stacks, sleeping about one
 * frame after each sample, and otherwise rechecks every 8 ms. needCapture, the add and remove
 * methods and the delivery loop all touch the fetcher list under the manager's monitor.
 */
package com.galravan.radar.core.stacktrace;

import android.os.Looper;

import com.galravan.radar.core.util.RadarDebugger;

import java.util.ArrayList;
import java.util.List;

class StackTraceManager {

    private static class Holder {
        private static StackTraceManager sInstance = new StackTraceManager();
    }

    public static StackTraceManager getInstance() {
        return Holder.sInstance;
    }

    /**
     * Pause after each delivered sample, so capture happens at most once per 11 ms plus the time
     * spent sampling and delivering.
     */
    private static final long CLOCK_TIME_MILLIS = 11L;//~1帧的时间

    private List<StackTraceFetcher> mTraceConsumers;
    private Thread thread;

    private StackTraceManager() {
        mTraceConsumers = new ArrayList<>();
        final Looper mainLooper = Looper.getMainLooper();

        thread = new Thread(new Runnable() {
            // Resolved once, when the runnable is built in the manager constructor.
            private Thread mainThread = mainLooper.getThread();
            private Thread asyncThread;

            @Override
            public void run() {
                if (asyncThread == null) {
                    asyncThread = Thread.currentThread();
                }
                while (!asyncThread.isInterrupted()) {
                    if (needCapture()) {
                        StackTraceElement[] stackTraceElement = mainThread.getStackTrace();
                        // One stack array is shared by all consumers rather than copied per
                        // fetcher.
                        // Held while iterating, so a fetcher attached or detached on another
                        // thread waits for this pass.
                        synchronized (StackTraceManager.this) {
                            // Walks the list from the end; each fetcher decides in
                            // addStackElementArray whether to keep the sample.
                            for (int i = mTraceConsumers.size() - 1; i >= 0; i--) {
                                StackTraceFetcher consumer = mTraceConsumers.get(i);
                                if (consumer != null) {
                                    consumer.addStackElementArray(stackTraceElement);
                                }
                            }
                        }
                        try {
                            Thread.sleep(CLOCK_TIME_MILLIS);
                        } catch (InterruptedException e) {
                            RadarDebugger.printErrStackTrace(e);
                        }
                    } else {
                        // 无需采集时短暂休眠后再检查
                        try {
                            Thread.sleep(8L);
                        } catch (InterruptedException e) {
                            RadarDebugger.printErrStackTrace(e);
                        }
                    }
                }
            }
        }, "MainThreadDumper");
        thread.start();
    }

    /**
     * True as soon as any registered fetcher has its flag on; holds the same lock as list changes,
     * so the list cannot change mid-scan.
     */
    private synchronized boolean needCapture() {
        for (int i = mTraceConsumers.size() - 1; i >= 0; i--) {
            StackTraceFetcher consumer = mTraceConsumers.get(i);
            if (consumer != null && consumer.needStackTraceNow()){
                return true;
            }
        }
        return false;
    }

    public synchronized void addStackTraceConsumer(StackTraceFetcher consumer) {
        if (consumer == null) {
            return;
        }
        mTraceConsumers.add(consumer);
    }

    public synchronized void removeStackTraceConsumer(StackTraceFetcher consumer) {
        if (consumer == null) {
            return;
        }
        mTraceConsumers.remove(consumer);
    }


}
