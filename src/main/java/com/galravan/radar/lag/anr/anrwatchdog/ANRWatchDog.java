package com.galravan.radar.lag.anr.anrwatchdog;

import android.os.Handler;
import android.os.Looper;

/**
 * 看门狗线程：向主线程 Looper 投递一个 tick 后等待 5 s，tick 仍未执行说明主线程没有响应，回调 listener。
 * listener 确认一次 ANR（返回 true）后，要等主线程重新响应才会再报。interrupt() 结束它。
 */
public class ANRWatchDog extends Thread {

    /**
     * 与 ANRLog 上报的 totalTime 一致
     */
    private static final int ANR_TIMEOUT = 5000;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private volatile ANRListener mANRListener;

    private volatile boolean mTickPending = false;

    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            mTickPending = false;
        }
    };

    public ANRWatchDog() {
        super("|ANR-WatchDog|");
    }

    public ANRWatchDog setANRListener(ANRListener anrListener) {
        mANRListener = anrListener;
        return this;
    }

    @Override
    public void run() {
        boolean reported = false;
        while (!isInterrupted()) {
            if (!mTickPending) {
                // 主线程已执行上一个 tick，可以再次上报
                reported = false;
                mTickPending = true;
                mMainHandler.post(mTicker);
            }
            try {
                Thread.sleep(ANR_TIMEOUT);
            } catch (InterruptedException e) {
                return;
            }
            ANRListener listener = mANRListener;
            if (mTickPending && !reported && listener != null) {
                reported = listener.onAppNotResponding();
            }
        }
    }

    public interface ANRListener {
        /**
         * @return true: 已确认并上报这次 ANR
         */
        boolean onAppNotResponding();
    }
}
