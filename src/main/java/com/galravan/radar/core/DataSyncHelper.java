/*
 * Runs Callable tasks one at a time under the lock of a single lazily created instance. It returns
 * the task's Boolean result, or false when the task is null or throws; a thrown exception has its
 * stack trace sent to RadarDebugger.
 */
package com.galravan.radar.core;

import com.galravan.radar.core.util.RadarDebugger;

import java.util.concurrent.Callable;

/**
 * 进行数据同步工具
 */
public class DataSyncHelper {

    private static class Holder {
        private static DataSyncHelper syncHelper = new DataSyncHelper();
    }

    private DataSyncHelper() {
    }

    public static DataSyncHelper get() {
        return Holder.syncHelper;
    }

    public synchronized boolean syncDo(Callable<Boolean> callable) {
        if (callable == null) {
            return false;
        }

        boolean result = false;
        try {
            // A null Boolean from call() fails unboxing with a NullPointerException, which the
            // catch below also turns into false.
            result = callable.call();
        } catch (Exception e) {
            RadarDebugger.printStackTraces(e);
        }

        return result;
    }
}
