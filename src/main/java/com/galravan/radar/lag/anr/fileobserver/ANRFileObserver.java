/*
 * Detects ANRs by watching /data/anr/ for trace files closed after writing, and falls back to an
 * ANRWatchDogProxy when watching cannot be started. start posts an open task to the main-thread
 * handler with a 5 ms delay; that task starts the FileObserver and creates the proxy only if the
 * observer could not start. Trace events are limited to one check per 10 seconds, and each check
 * runs off the calling thread through ANRUtil.ConfirmANR before invokeANRListener. isStart,
 * fileObserver, anrWatchDogProxy and mOpenRunnable are shared between the synchronized start and
 * stop and the posted task.
 */
package com.galravan.radar.lag.anr.fileobserver;

import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;

import com.galravan.radar.core.Radar;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.core.util.RadarThreadUtil;
import com.galravan.radar.lag.anr.ANR;
import com.galravan.radar.lag.anr.ANRUtil;
import com.galravan.radar.lag.anr.ANRWatcher;
import com.galravan.radar.lag.anr.anrwatchdog.ANRWatchDogProxy;

public class ANRFileObserver extends ANRWatcher {
    private ANRWatchDogProxy anrWatchDogProxy;
    private FileObserver fileObserver ;
    /**
     * Set as soon as start() runs, before the open task has run.
     */
    private boolean isStart;
    private Handler mHandler;
    private Runnable mOpenRunnable;
    private long lastCheckTime = 0L;

    public ANRFileObserver() {
        this.mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public synchronized void start() {
        if(isStart) return;

        isStart = true;
        // A task left from an earlier start that has not yet run is reused: its pending post is
        // removed and it is posted again, so at most one open task is queued.
        if(null == mOpenRunnable) {
            mOpenRunnable = new Runnable() {
                public void run() {
                    startANRListener();
                    if(null == fileObserver) {
                        anrWatchDogProxy = new ANRWatchDogProxy();
                        anrWatchDogProxy.start();
                    }

                    // Cleared so the next start builds a fresh task.
                    mOpenRunnable = null;
                }
            };
        } else {
            mHandler.removeCallbacks(mOpenRunnable);
        }
        mHandler.postDelayed(mOpenRunnable, 5);
    }

    @Override
    public synchronized void stop() {
        if(!isStart) return;
        isStart = false;
        // stop tears down whichever mechanism the open task created; if it has created neither
        // yet, the pending open task is removed.
        if(null != fileObserver) {
            fileObserver.stopWatching();
            fileObserver = null;
        }else if(anrWatchDogProxy!=null){
            anrWatchDogProxy.stop();
            // Cleared so that a later stop() removes a pending open task instead.
            anrWatchDogProxy = null;
        }else if(null != mOpenRunnable) {
            mHandler.removeCallbacks(mOpenRunnable);
        }
    }

    private void onANR() {
        long nowTime = System.currentTimeMillis();
        // At most one ANR check runs per 10000 ms. lastCheckTime starts at 0, so the first event
        // always gets through.
        if((nowTime - lastCheckTime) < 10000) {
            RadarDebugger.d("should not process ANR too Fre in 10000");
        }else {
            lastCheckTime = nowTime;
            RadarThreadUtil.run(new Runnable() {
                public void run() {
                    ANR anr = ANRUtil.ConfirmANR(Radar.getContext());
                    if(anr.isAvailable()){
                        invokeANRListener(anr);
                    }
                }
            });
        }
    }

    private synchronized void startANRListener() {
        // CLOSE_WRITE fires when a file opened for writing is closed. For example, an event path
        // "traces.txt" becomes "/data/anr/traces.txt" and passes the "trace" check.
        fileObserver = new FileObserver("/data/anr/", FileObserver.CLOSE_WRITE) {
            public void onEvent(int event, String path) {
                if(null != path) {
                    String filepath = "/data/anr/" + path;
                    if(filepath.contains("trace")) {
                        onANR();
                    }
                }
            }
        };

        try {
            fileObserver.startWatching();
            RadarDebugger.d("start anr monitor!");
        } catch (Throwable throwable) {
            fileObserver = null;
            RadarDebugger.d( "start anr monitor failed!");
        }
    }
}
