/*
 * Wraps a snapshot of per-thread stack traces as a map from thread info to stack-trace providers,
 * with the main thread's entry first. The constructor builds one "priority/state" line per thread,
 * so those values describe each thread when the provider was created, not when the map is read.
 * getStackTraceProviderMap fills a LinkedHashMap so insertion order is kept: the main thread
 * first, then each other thread with a non-empty trace. Each value is a LocalStackTraceProvider
 * that puts that extra line in front of the frames returned by StackTraceProvider.
 */
package com.galravan.radar.lag.anr.anrwatchdog;

import android.os.Looper;

import com.galravan.radar.core.IStackTraceProvider;
import com.galravan.radar.core.StackTraceProvider;
import com.galravan.radar.lag.anr.IANRStackTraceProvider;
import com.galravan.radar.lag.anr.SimpleThreadInfo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ANRStackTraceProvider implements IANRStackTraceProvider{
    private Map<Thread, StackTraceElement[]> stackTraces;
    /**
     * Filled once in the constructor, keyed by the same threads as stackTraces.
     */
    private Map<Thread, String> extras = new HashMap<>();

    public ANRStackTraceProvider(Map<Thread, StackTraceElement[]> stackTraces){
        this.stackTraces = stackTraces;
        for (Map.Entry<Thread, StackTraceElement[]> threadEntry : stackTraces.entrySet()) {
            extras.put(threadEntry.getKey(), buildExtraString(threadEntry.getKey()));
        }
    }

    private String buildExtraString(Thread thread){
        return "priority: "+ thread.getPriority() + " state: " + thread.getState();
    }

    @Override
    public Map<SimpleThreadInfo, IStackTraceProvider> getStackTraceProviderMap() {
        Map<SimpleThreadInfo, IStackTraceProvider> result = new LinkedHashMap<>();
        Thread mainThread = Looper.getMainLooper().getThread();

        StackTraceElement[] stackTraceElements = stackTraces.get(mainThread);
        // The main thread gets an entry even when the snapshot lacks it; then both the frames and
        // the extra passed here are null.
        result.put(new SimpleThreadInfo(mainThread), new LocalStackTraceProvider(stackTraceElements, extras.get(mainThread)));

        for (Map.Entry<Thread, StackTraceElement[]> threadEntry : stackTraces.entrySet()) {
            StackTraceElement[] value = threadEntry.getValue();
            Thread thread = threadEntry.getKey();
            // The main thread is skipped by reference because it is already first; threads with a
            // null or empty trace get no entry.
            if (thread != mainThread && value != null && value.length>0) {
                String extra = extras.get(thread);
                result.put(new SimpleThreadInfo(thread), new LocalStackTraceProvider(value, extra));
            }
        }
        return result;
    }

    private static class LocalStackTraceProvider extends StackTraceProvider{
        private String extra;

        public LocalStackTraceProvider(StackTraceElement[] stackTraceElements, String extra) {
            super(stackTraceElements);
            this.extra = extra;
        }

        @Override
        public String[] getStackTraces() {
            String[] frames = super.getStackTraces();
            // One slot longer than the frames; for example, 3 frames give a 4-element array with
            // extra at index 0 and the frames at 1 to 3.
            String[] stackTraces = new String[frames.length+1];
            stackTraces[0] = extra;
            System.arraycopy(frames, 0, stackTraces, 1, frames.length);
            return stackTraces;
        }
    }
}
