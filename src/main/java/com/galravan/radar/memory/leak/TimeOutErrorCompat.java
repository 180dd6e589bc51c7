/*
 * fixTimeOutException swaps the process default handler for a TimeOutIgnoringHandler that keeps
 * the previous handler and delegates to it. It checks first whether that wrapper is already
 * installed, so repeated calls do not stack wrappers.
 */
package com.galravan.radar.memory.leak;

import com.galravan.radar.core.util.RadarDebugger;

import java.util.concurrent.TimeoutException;

/**
 * Ignores TimeoutException thrown on the FinalizerWatchdogDaemon thread,
 * all other uncaught exceptions go to the previous default handler.
 */
public class TimeOutErrorCompat {
    static class TimeOutIgnoringHandler implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;

        public TimeOutIgnoringHandler(Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler) {
            this.defaultUncaughtExceptionHandler = defaultUncaughtExceptionHandler;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // Both the exact thread name and the exception type must match. A TimeoutException on
            // any other thread, or any other error on the watchdog thread, is forwarded.
            if (t.getName().equals("FinalizerWatchdogDaemon")) {
                if (e instanceof TimeoutException) {
                    //no care
                    return;
                }
            }
            defaultUncaughtExceptionHandler.uncaughtException(t, e);
        }
    }

    public static void fixTimeOutException() {
        Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The current default is already this wrapper, and installing again would wrap it around
        // itself.
        if (defaultUncaughtExceptionHandler instanceof TimeOutIgnoringHandler) {
            RadarDebugger.d("repeat fix TimeOutException");
            return;
        }
        RadarDebugger.d("fix TimeOutException, previous handler: " + defaultUncaughtExceptionHandler);
        Thread.setDefaultUncaughtExceptionHandler(
                new TimeOutIgnoringHandler(defaultUncaughtExceptionHandler));
    }
}
