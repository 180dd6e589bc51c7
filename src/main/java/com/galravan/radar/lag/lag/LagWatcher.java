/*
 * Detects main-thread stalls by installing itself as the main Looper's message-logging Printer and
 * sampling the main thread's stack while a message is being dispatched. The Looper calls println
 * before and after each message: the first call records the start and turns sampling on, and the
 * second turns it off and drains the queued samples. A background "MainThreadDumper" thread checks
 * mStartedPrinting every 8 ms and, while it is set, adds a main-thread stack snapshot about every
 * 52 ms to the shared queue. When a message took longer than dropTimeMills, reportLag runs on a
 * worker thread. It picks the most frequent sampled stack and, if that stack was seen more than
 * once, builds a LagLog and hands it to the listener.
 */
package com.galravan.radar.lag.lag;

import android.os.Looper;
import android.util.Printer;

import com.galravan.radar.core.Radar;
import com.galravan.radar.core.StackTraceProvider;
import com.galravan.radar.core.ThreadInfo;
import com.galravan.radar.core.config.RadarSwitcher;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.core.util.RadarThreadUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class LagWatcher implements Printer {
    /**
     * Threshold in milliseconds; 240 until start replaces it with the RadarSwitcher value.
     */
    private long dropTimeMills = 240;
    private LagListener mLagListener;
    /**
     * volatile because println writes it on the main thread while the sampler thread reads it.
     */
    private volatile boolean mStartedPrinting;
    private Thread thread;
    /**
     * The sampler thread adds to this queue and println drains it on the main thread, so a
     * thread-safe queue is needed.
     */
    private LinkedBlockingQueue<StackTraceElement[]> stackTraceElements = new LinkedBlockingQueue<>();
    private long mStartTimeNanos;

    public void start(){
        dropTimeMills = RadarSwitcher.getLagTimeMillis();
        // The Looper holds a single Printer, so this replaces any Printer set before.
        Looper.getMainLooper().setMessageLogging(this);
        thread = new Thread(new Runnable() {
            private Thread mainThread = Looper.getMainLooper().getThread();
            private Thread asyncThread;
            @Override
            public void run() {
                if(asyncThread == null) asyncThread = Thread.currentThread();
                while (!asyncThread.isInterrupted()) {
                    if(mStartedPrinting){
                        StackTraceElement[] stackTrace = mainThread.getStackTrace();
                        stackTraceElements.add(stackTrace);
                        try {
                            // For example, a 300 ms message gets about six samples: the first
                            // within 8 ms of the start, then one about every 52 ms.
                            Thread.sleep(52);
                        } catch (InterruptedException e) {
                            RadarDebugger.printErrStackTrace(e);
                            // sleep cleared the flag; restore it so the loop ends
                            Thread.currentThread().interrupt();
                        }
                    }else {
                        try {
                            Thread.sleep(8);
                        } catch (InterruptedException e) {
                            RadarDebugger.printErrStackTrace(e);
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }
        },"MainThreadDumper");
        thread.start();
    }

    public void stop(){
        try {
            Looper.getMainLooper().setMessageLogging(null);
            // Ends the sampling loop, because both catch blocks restore the interrupt flag.
            thread.interrupt();
        }catch (Throwable e){
            RadarDebugger.printErrStackTrace(e);
        }
    }

    public void setLagListener(LagListener lagListener) {
        mLagListener = lagListener;
    }

    /** 发生卡顿
     * @param startTimeMillis 卡顿的开始时间
     * @param stackTraceElements 卡顿期间存在的堆栈。
     * @param endTimeMillis 卡顿的结束时间
     */
    private void reportLag(List<StackTraceElement[]> stackTraceElements, long startTimeMillis, long endTimeMillis) {
        String packageName = Radar.getContext().getPackageName();

        // Samples are grouped by their Arrays.toString text, so identical stacks are counted
        // together.
        Map<String, CountObject> stackCounts = new HashMap<>();
        for (StackTraceElement[] stackTraceElement : stackTraceElements) {
            String stack = Arrays.toString(stackTraceElement);
            CountObject countObject = null;
            if(stackCounts.containsKey(stack)){
                countObject = stackCounts.get(stack);
            }
            if(countObject==null){
                countObject = new CountObject();
                countObject.stackTraceElement = stackTraceElement;

                for (StackTraceElement traceElement : stackTraceElement) {
                    // Marks stacks with a frame whose class name contains the app's package name;
                    // this is used to break ties.
                    if(traceElement.getClassName().contains(packageName)) {
                        countObject.containPackageName = true;
                        break;
                    }
                }
                stackCounts.put(stack, countObject);
            }
            countObject.count++;
        }

        CountObject countObject = null;
        // The highest count wins. On equal counts, a stack with an app frame replaces one without,
        // so with A=3 (no app frame) and B=3 (app frame), B is chosen in either iteration order.
        for (Map.Entry<String, CountObject> entry : stackCounts.entrySet()) {
            if(countObject == null){
                countObject = entry.getValue();
            }else {
                if(entry.getValue().count > countObject.count){
                    countObject = entry.getValue();
                }else if(entry.getValue().count == countObject.count && entry.getValue().containPackageName && !countObject.containPackageName){
                    countObject = entry.getValue();
                }
            }
        }

        // A stack seen only once is never reported.
        if (countObject!=null && countObject.count>1) {
            // Start and end are derived from nanoTime, so they give a duration rather than a
            // wall-clock time.
            LagLog log = new LagLog(startTimeMillis);
            log.setCompletePageName(Radar.getLastActivityCompleteName());

            Thread thread = Looper.getMainLooper().getThread();
            log.setThreadInfo(new ThreadInfo(thread.getName(), thread.getId(), new StackTraceProvider(countObject.stackTraceElement)));

            log.setPageName(Radar.getLastActivityName());
            log.setPagePath(Radar.getAllPagePath());
            log.setBlockEndTime(endTimeMillis);

            if (mLagListener != null) {
                mLagListener.onLag(log);
            }
            RadarDebugger.d("卡顿期间，一共记录下：" + stackTraceElements.size() + "个堆栈，出现次数最多的有： " + countObject.count + "次，耗时： " + log.blockTime());
            RadarDebugger.printStackTraces(countObject.stackTraceElement);
        }
    }

    public void println(String x) {
        if( !mStartedPrinting ){
            mStartTimeNanos = System.nanoTime();
            // A sample the sampler added after the previous message ended belongs to no message.
            stackTraceElements.clear();
            mStartedPrinting = true;
        } else {
            mStartedPrinting = false;
            final long currentNanoTime = System.nanoTime();
            final List<StackTraceElement[]> localElements = new ArrayList<>(stackTraceElements.size());
            stackTraceElements.drainTo(localElements);
            // A message with no samples is not reported, however long it took.
            if(localElements.isEmpty()) return;

            // The integer division truncates. For example, with dropTimeMills 240, a message of
            // 300,000,000 ns gives 300 and is reported, while 240.9 ms gives 240 and is not.
            if ( mStartTimeNanos  != 0 && (currentNanoTime  - mStartTimeNanos ) / 1000000 > dropTimeMills) {
                // Copied because the next message start overwrites mStartTimeNanos before the
                // task runs.
                final long localPreviousTime = mStartTimeNanos;
                RadarThreadUtil.run(new Runnable() {
                    @Override
                    public void run() {
                        reportLag(localElements, localPreviousTime/1000000, currentNanoTime/1000000);
                    }
                });
            }
        }
    }

    public interface LagListener {
        void onLag(LagLog lagLog);
    }

    /**
     * One entry per distinct stack text: a representative array, the number of samples that
     * matched it, and the app-frame flag.
     */
    private class CountObject {
        private StackTraceElement[] stackTraceElement;
        private int count;
        private boolean containPackageName;
    }
}
