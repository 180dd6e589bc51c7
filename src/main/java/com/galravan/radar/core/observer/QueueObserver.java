/*
 * Decouples producers from a consumer. onObserve enqueues items into an unbounded deque, and a
 * named background thread, started from the constructor, runs the subclass's loop over that deque.
 * setObservable(false) interrupts the thread and drops it. setObservable(true) starts a new thread
 * when none is alive, so queued items wait rather than being lost.
 */
package com.galravan.radar.core.observer;

import com.galravan.radar.core.util.RadarDebugger;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * 异步 消息 队列
 */
public abstract class QueueObserver<D> extends BaseObserver<D> {

    private Thread mThread;

    LinkedBlockingDeque<D> cacheQueue = new LinkedBlockingDeque<>();

    QueueObserver() {
        super();
        start();
    }

    private void start() {
        RadarDebugger.d("QueueObserver", "开启消费线程，已经缓存数据 count=" + cacheQueue.size());
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        });
        mThread.setName("Radar-" + this.getClass().getSimpleName() + "-Thread");
        mThread.start();
    }

    @Override
    public void setObservable(boolean observable) {
        super.setObservable(observable);
        // Clearing mThread lets a later setObservable(true) start a new thread even if the
        // interrupted one is still finishing its current batch.
        if (!observable) {
            try {
                if (mThread != null) {
                    mThread.interrupt();
                    mThread = null;
                }
            } catch (Exception e) {
                RadarDebugger.e(e);
            }
        } else {
            if (mThread == null || !mThread.isAlive()) {
                start();
            }
        }
    }

    @Override
    public void onObserve(D data) {

        try {
            // The deque has no capacity bound, so put returns at once, and items pile up while no
            // consumer thread is running.
            cacheQueue.put(data);
            RadarDebugger.d("缓存日志 " + cacheQueue.size() + "  observable " + isObservable());
        } catch (InterruptedException e) {
            RadarDebugger.e(e);
        }
    }

    protected abstract void loop();

    public int cacheSize() {
        return cacheQueue.size();
    }
}
