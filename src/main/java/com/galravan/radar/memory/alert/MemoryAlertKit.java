/*
 * Samples this process's Java (Dalvik PSS) and native PSS memory every five seconds on a dedicated
 * handler thread, and raises an alert when either one passes a configured fraction of its ceiling.
 * innerStart builds the thread and handler, then registers page callbacks. Going to foreground
 * clears any queued sample and restarts the loop; going to background stamps the time and flushes
 * held peaks. While usage stays over the threshold, detectMemory keeps only the highest-reading
 * log per memory type and hands it to recordLog once usage drops back or the app goes to
 * background. The loop stops rescheduling itself after three minutes in background.
 */
package com.galravan.radar.memory.alert;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.galravan.radar.core.Kit;
import com.galravan.radar.core.Radar;
import com.galravan.radar.core.config.RadarSwitcher;
import com.galravan.radar.core.pagepath.PageCallback;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.core.util.RadarUtil;

public class MemoryAlertKit extends Kit {

    /**
     * How long detection keeps rescheduling after a background switch: 3 × 60 × 1000 = 180000 ms.
     */
    private static final long MAX_BACKGROUND_DETECT_DURATION = 3 * 60 * 1000L;

    private static final int MSG_DETECT = 257;

    /**
     * Native ceiling in bytes, taken once from the device's available memory on the first
     * getMemoryInfo call; 0 means not yet captured.
     */
    private static long sMaxNativeMemory = 0;
    /**
     * Java ceiling in bytes, the VM's maximum heap size as reported by Runtime.
     */
    private static final long sMaxJavaMemory = Runtime.getRuntime().maxMemory();

    /**
     * Thread and handler that run every detection pass; both stay null if creation in innerStart
     * throws, and sendToDetect then queues nothing.
     */
    private HandlerThread thread;

    private Handler handler;

    /**
     * Wall-clock time of the last background switch, compared against
     * MAX_BACKGROUND_DETECT_DURATION in sendToDetect while isGotoBackground is true.
     */
    private long gotoBackgroundTimeMills = 0;
    private boolean isGotoBackground = false;

    private static final long DETECT_DELAY = 5 * 1000L;
    /**
     * Holds only this process's pid, built on first use for getProcessMemoryInfo.
     */
    private static int[] sPidArray = null;

    /**
     * Alert thresholds as fractions of the ceilings; -1 marks not yet loaded, see the lazy getters
     * below.
     */
    private double javaMemoryMaxRatio = -1;
    private double nativeMemoryMaxRatio = -1;

    /**
     * Highest-reading alert of the current over-threshold stretch for each type, read and written
     * on the handler thread.
     */
    private RadarMemoAlertLog mPreviousJavaAlertLog;
    private RadarMemoAlertLog mPreviousNativeAlertLog;

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getName() {
        return "MemoryAlertKit";
    }

    @Override
    public boolean shouldOpen() {
        return RadarSwitcher.enableMemoAlert();
    }

    @Override
    protected void innerStart() {

        try {
            thread = new HandlerThread("radar-mem-alert-thread");
            thread.start();
            // Each MSG_DETECT runs one sample and then queues the next, so the loop lasts as long
            // as sendToDetect keeps scheduling.
            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == MSG_DETECT) {
                        detectMemory();
                        sendToDetect();
                    }

                }
            };
        } catch (Throwable thr) {
            thr.printStackTrace();
        }


        Radar.registerPageCallback(new PageCallback() {
            @Override
            public void onAppForeground() {
                RadarDebugger.d("MemAlert 进入前台开始统计内存");
                isGotoBackground = false;
                // Removing any queued MSG_DETECT first keeps a single loop running; without it
                // each foreground switch would start another five-second chain.
                handler.removeMessages(MSG_DETECT);
                sendToDetect();
            }

            @Override
            public void onAppBackground() {
                RadarDebugger.d("MemAlert 进入后台");
                isGotoBackground = true;
                gotoBackgroundTimeMills = System.currentTimeMillis();
                // Flushing is posted to the handler thread, where detectMemory also runs, so it
                // never interleaves with a detection pass.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Copy then clear, so the next detection pass starts new peaks instead of
                        // extending logs already handed to recordLog.
                        RadarMemoAlertLog javaLog = mPreviousJavaAlertLog;
                        RadarMemoAlertLog nativeLog = mPreviousNativeAlertLog;
                        mPreviousJavaAlertLog = null;
                        mPreviousNativeAlertLog = null;
                        if (javaLog != null) {
                            RadarDebugger.d("切后台导出Java峰值");
                            recordLog(javaLog);
                        }
                        if (nativeLog != null) {
                            RadarDebugger.d("切后台导出Native峰值");
                            recordLog(nativeLog);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void stop() {
        // Quitting the looper drops queued messages, which ends the detection loop.
        super.stop();
        try {
            if (thread != null) {
                thread.quit();
            }
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    private void sendToDetect() {
        //后台3分钟之内检测一次，否则不检测
        if (isGotoBackground && System.currentTimeMillis() - gotoBackgroundTimeMills > MAX_BACKGROUND_DETECT_DURATION) {
            RadarDebugger.e("进入后台超过3分钟，停止检测内存");
            return;
        }

        if (handler != null && thread != null) {
            handler.sendEmptyMessageDelayed(MSG_DETECT, DETECT_DELAY);
        }
    }

    private double getJavaMemoryMaxRatio() {
        // Loaded from RadarSwitcher on first use and cached; a negative configured value is
        // re-read on every call.
        if (javaMemoryMaxRatio < 0) {
            javaMemoryMaxRatio = RadarSwitcher.JavaMemoryMaxRatio();
        }
        return javaMemoryMaxRatio;
    }

    private double getNativeMemoryMaxRatio() {
        if (nativeMemoryMaxRatio < 0) {
            nativeMemoryMaxRatio = RadarSwitcher.NativeMemoryMaxRatio();
        }
        return nativeMemoryMaxRatio;
    }

    private void detectMemory() {

        MemoryInfo memoryInfo = getMemoryInfo();

        double javaMemoryMaxRatio = getJavaMemoryMaxRatio();
        double nativeMemoryMaxRatio = getNativeMemoryMaxRatio();

        //java 内存
        if (memoryInfo.getMaxJavaMemory() > 0
                && memoryInfo.getJavaMemory() < memoryInfo.getMaxJavaMemory()
                && (memoryInfo.getJavaMemory() * 1.0 / memoryInfo.getMaxJavaMemory()) > javaMemoryMaxRatio) {

            RadarDebugger.d("java 内存报警！！！" + (memoryInfo.getJavaMemory() / (1024 * 1024)) + "  percent: " + (memoryInfo.getJavaMemory() * 100 / memoryInfo.getMaxJavaMemory()));

            RadarMemoAlertLog alertLog = new RadarMemoAlertLog(Radar.getLastActivityName(),
                    (memoryInfo.getMaxJavaMemory() / (1024 * 1024)), (memoryInfo.getJavaMemory() / (1024 * 1024)),
                    RadarMemoAlertLog.TYPE_JAVA,
                    Radar.getAllPagePath());
            alertLog.setCompletePageName(Radar.getLastActivityCompleteName());
            // Keeps the log with the higher currentRam; on a tie the earlier log stays.
            if (mPreviousJavaAlertLog == null) {
                mPreviousJavaAlertLog = alertLog;
            } else {
                if (alertLog.getCurrentRam() > mPreviousJavaAlertLog.getCurrentRam()) {
                    mPreviousJavaAlertLog = alertLog;
                }
            }
        }else{
            // Back below threshold: the stretch's peak is recorded once and cleared, so the next
            // crossing starts fresh.
            if(mPreviousJavaAlertLog != null){
                recordLog(mPreviousJavaAlertLog);
                mPreviousJavaAlertLog = null;
                RadarDebugger.d("写入Java峰值数据");
            }
        }

        //native 内存
        if (memoryInfo.getMaxNativeMemory() > 0
                && memoryInfo.getNativeMemory() < memoryInfo.getMaxNativeMemory()
                && (memoryInfo.getNativeMemory() * 1.0 / memoryInfo.getMaxNativeMemory()) > nativeMemoryMaxRatio) {

            RadarDebugger.d("native 内存报警！！！" + (memoryInfo.getNativeMemory() / (1024 * 1024)) + "  percent: " + (memoryInfo.getNativeMemory() * 100 / memoryInfo.getMaxNativeMemory()));

            RadarMemoAlertLog alertLog = new RadarMemoAlertLog(Radar.getLastActivityName(),
                    (memoryInfo.getMaxNativeMemory() / (1024 * 1024)), (memoryInfo.getNativeMemory() / (1024 * 1024)),
                    RadarMemoAlertLog.TYPE_NATIVE,
                    Radar.getAllPagePath());
            alertLog.setCompletePageName(Radar.getLastActivityCompleteName());
            if(mPreviousNativeAlertLog == null){
                mPreviousNativeAlertLog = alertLog;
            }else{
                if(alertLog.getCurrentRam() > mPreviousNativeAlertLog.getCurrentRam()){
                    mPreviousNativeAlertLog = alertLog;
                }
            }
        }else{
            if(mPreviousNativeAlertLog != null){
                recordLog(mPreviousNativeAlertLog);
                mPreviousNativeAlertLog = null;
                RadarDebugger.d("写入Native峰值数据");
            }
        }
    }

    public static MemoryInfo getMemoryInfo() {
        Context context = Radar.getContext().getApplicationContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo aMi = new ActivityManager.MemoryInfo();
        // The native ceiling is measured only once; if the system call leaves availMem at zero or
        // below, RadarUtil supplies the value.
        if (sMaxNativeMemory == 0) {
            if (activityManager != null) {
                activityManager.getMemoryInfo(aMi);
            }
            if (aMi.availMem <= 0) {
                aMi.availMem = RadarUtil.getAvailableRamInBytes();
            }
            sMaxNativeMemory = aMi.availMem;
        }

        Debug.MemoryInfo mi = null;
        if (activityManager != null) {
            if (sPidArray == null) {
                sPidArray = new int[]{android.os.Process.myPid()};
            }
            Debug.MemoryInfo[] mis = activityManager.getProcessMemoryInfo(sPidArray);
            // When the ActivityManager path yields nothing, Debug.getMemoryInfo fills a snapshot
            // for the current process instead.
            mi = mis != null && mis.length != 0 ? mis[0] : null;
        }

        if (mi == null) {
            mi = new Debug.MemoryInfo();
            Debug.getMemoryInfo(mi);
        }

        // nativePss is in kilobytes, so the native heap's allocated bytes are divided by 1024 to
        // match.
        if (mi.nativePss <= 0) {
            mi.nativePss = (int) (Debug.getNativeHeapAllocatedSize() / 1024);
        }

        // PSS fields are in kilobytes; multiplying by 1024L converts them to bytes in long
        // arithmetic, so large values do not overflow int.
        return new MemoryInfo()
                .setJavaMemory(mi.dalvikPss * 1024L)
                .setMaxJavaMemory(sMaxJavaMemory)
                .setNativeMemory(mi.nativePss * 1024L)
                .setMaxNativeMemory(sMaxNativeMemory);
    }
}
