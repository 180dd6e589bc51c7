/*
 * Runs the library's background work on one shared pool whose threads are named Radar-Thread-N;
 * run ignores null and queues any other task.
 */
package com.galravan.radar.core.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RadarThreadUtil {

    private static final String TAG = RadarThreadUtil.class.getSimpleName();

    /**
     * Because the queue is an unbounded LinkedBlockingQueue, the pool never grows past its two
     * core threads, and extra tasks wait in the queue. The maximum of three and the two-second
     * idle time, which applies only to threads beyond the core, therefore never come into play.
     */
    private static ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
            //核心线程数
            2,
            //最大线程数
            3,
            //空闲时间
            2,
            //空闲时间单位
            TimeUnit.SECONDS,
            //阻塞队列
            new LinkedBlockingQueue<Runnable>(),
            new ThreadFct()
    ) {
        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            RadarDebugger.d(TAG, "beforeExecute thread=" + t.getName());
            super.beforeExecute(t, r);
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            // Runs on the worker thread after each task finishes; it logs the task's class,
            // because no thread is passed in here.
            RadarDebugger.d(TAG, "afterExecute thread=" + r.getClass());
            super.afterExecute(r, t);
        }
    };

    private static class ThreadFct implements ThreadFactory {
        /**
         * Static, so numbering is shared by every factory instance; the first thread is
         * Radar-Thread-1 because addAndGet returns the new value.
         */
        private final static AtomicInteger threadCount = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            int count = threadCount.addAndGet(1);
            Thread mThread = new Thread(r, "Radar-Thread-" + count);
            return mThread;
        }
    }


    public static void run(final Runnable runnable) {

        if (runnable == null) {
            return;
        }
        threadPoolExecutor.execute(runnable);
    }
}
