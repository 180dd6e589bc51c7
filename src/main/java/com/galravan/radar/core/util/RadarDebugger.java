/*
 * Central logging gate: every logging method does nothing unless debuggable is set. It then writes
 * to sLogImpl when one is assigned, and otherwise to android.util.Log or printStackTrace. The tag
 * defaults to this class's simple name, and w always uses that default.
 */
package com.galravan.radar.core.util;

import android.util.Log;

import com.galravan.radar.core.ILog;

/**
 * 日志打印
 */
public class RadarDebugger {
    /**
     * Optional sink that replaces Log output; it is read on every call, so setting it redirects
     * all later output.
     */
    public static ILog sLogImpl;
    private static final String LOG_TAG = RadarDebugger.class.getSimpleName();

    /**
     * Off by default, so nothing is logged until setDebuggable(true).
     */
    private static boolean debuggable = false;

    public static void setDebuggable(boolean debuggable) {
        RadarDebugger.debuggable = debuggable;
    }

    public static boolean isDebuggable() {
        return debuggable;
    }

    public static void d(String logInfo) {
        d(LOG_TAG, logInfo);
    }

    public static void d(String tag, String logInfo) {
        if (!debuggable) {
            return;
        }

        if (sLogImpl != null) {
            sLogImpl.d(tag, logInfo);
        } else {
            Log.d(tag, logInfo);
        }
    }

    public static void w(String logInfo) {
        if (!debuggable) {
            return;
        }
        if (sLogImpl != null) {
            sLogImpl.w(LOG_TAG, logInfo);
        } else {
            Log.w(LOG_TAG, logInfo);
        }
    }

    public static void e(String logInfo) {
        e(LOG_TAG, logInfo);
    }

    public static void e(String tag, String logInfo) {
        if (!debuggable) {
            return;
        }
        if (sLogImpl != null) {
            sLogImpl.e(tag, logInfo);
        } else {
            Log.e(tag, logInfo);
        }
    }

    /**
     * Unlike printStackTraces, the fallback here is Log.e with a fixed message rather than
     * printStackTrace.
     */
    public static void e(Throwable t) {
        if (!debuggable) {
            return;
        }
        if (sLogImpl != null) {
            sLogImpl.printError(LOG_TAG, t);
        } else {
            Log.e(LOG_TAG, "Radar-Error", t);
        }
    }

    /**
     * Wraps raw frames in a new Throwable so they print through the same error path as a real
     * exception; null frames are ignored.
     */
    public static void printStackTraces(StackTraceElement[] stackTraceElements) {
        if (debuggable && stackTraceElements != null) {
            Throwable error = new Throwable();
            error.setStackTrace(stackTraceElements);

            if (sLogImpl != null) {
                sLogImpl.printError(LOG_TAG, error);
            } else {
                error.printStackTrace();
            }
        }
    }

    public static void printStackTraces(Throwable e) {

        if (debuggable && e != null) {
            if (sLogImpl != null) {
                sLogImpl.printError(LOG_TAG, e);
            } else {
                e.printStackTrace();
            }
        }
    }


    /**
     * Same as printStackTraces(Throwable), including the debuggable and null checks.
     */
    public static void printErrStackTrace(Throwable t) {
        printStackTraces(t);
    }

}
