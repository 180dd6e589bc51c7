/*
 * Watches destroyed activities, decides when to check them for leaks, dumps the heap and hands
 * analysis to LeakAnalyzerService, then reports confirmed leaks through the registered callback.
 * In background mode the check runs 10 s after onExitApp and is cancelled by onEnterApp; otherwise
 * each onActivityDestroyed reschedules it 5 s out. Scheduling and the watcher check run on the
 * radar_leak_thread handler, while heap dumping, the binder call and result handling run on the
 * leak_analyze handler. isExitApp is the shared state that both threads read so they can abort
 * when the app returns to the foreground.
 */
package com.galravan.radar.memory.leak;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.widget.Toast;

import com.galravan.radar.core.ILeakAnalyzeInterface;
import com.galravan.radar.core.Radar;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.core.util.RadarThreadUtil;
import com.galravan.radar.memory.leakcanary.LeakTrace;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * description: 内存泄露捕捉
 *
 */
public class LeakCaptor {

    private static final long ANALYZE_LEAK_DELAY_TIME = 10 * 1000;  //延时十秒再执行分析
    private final MMRefWatcher mRefWatcher;
    private final boolean mBackgroundAnalyze;
    /**
     * Starts true and is set by onExitApp and onEnterApp. It is atomic because both handler
     * threads read it.
     */
    private AtomicBoolean isExitApp;

    private static final String LEAK_ANALYZE_THREAD_NAME = "radar_leak_thread";
    private HandlerThread mHandlerThread;
    private HandlerThread mExecuteThread;

    private Handler mHandler;
    private Handler mExecuteHandler;
    private Handler mMainHandler;
    private AnalyzeLeakRunnable mAnalyzeLeakRunnable;
    private ILeakDetector.LeakCallback mLeakCallback;

    public LeakCaptor() {
        this(true);
    }

    public LeakCaptor(boolean backgroundAnalyze) {
        isExitApp = new AtomicBoolean(true);
        mRefWatcher = new MMRefWatcher();
        mHandlerThread = new HandlerThread(LEAK_ANALYZE_THREAD_NAME);
        mHandlerThread.start();

        mExecuteThread = new HandlerThread("leak_analyze");
        mExecuteThread.start();
        mExecuteHandler = new Handler(mExecuteThread.getLooper());
        mHandler = new Handler(mHandlerThread.getLooper());
        mAnalyzeLeakRunnable = new AnalyzeLeakRunnable();
        mBackgroundAnalyze = backgroundAnalyze;
        mMainHandler = new Handler(Looper.getMainLooper());
        deleteLocalData();
    }

    /**
     * Clears files left in the heap directory each time a captor is constructed; the work is
     * handed to RadarThreadUtil.run.
     */
    private void deleteLocalData() {
        RadarThreadUtil.run(new Runnable() {
            @Override
            public void run() {
                File memoryAnalyzeDir = LeakUtil.getLeakAnalyzeDir();
                if (memoryAnalyzeDir.isDirectory()) {
                    File[] files = memoryAnalyzeDir.listFiles();
                    if (files == null || files.length == 0) {
                        return;
                    }
                    for (File f : files) {
                        f.delete();
                    }
                }
            }
        });
    }

    /**
     * 标记app已退出，后台分析模式下延时执行泄露分析
     */
    public void onExitApp() {
        isExitApp.set(true);
        if (!mBackgroundAnalyze) {
            return;
        }
        RadarDebugger.d("app exit");
        // Removing first keeps at most one pending check, so repeated exits restart the 10 s delay
        // instead of queuing several runs.
        mHandler.removeCallbacks(mAnalyzeLeakRunnable);
        mHandler.postDelayed(mAnalyzeLeakRunnable, ANALYZE_LEAK_DELAY_TIME);
    }

    /**
     * 标记app进入前台，后台分析模式下取消待执行的泄露分析
     */
    public void onEnterApp() {
        isExitApp.set(false);
        if (!mBackgroundAnalyze) {
            return;
        }
        RadarDebugger.d("app enter");
        // Cancels only a check that is still waiting out its delay; a check that is already
        // running is stopped later by the isExitApp tests.
        mHandler.removeCallbacks(mAnalyzeLeakRunnable);
    }

    public void setLeakCallback(ILeakDetector.LeakCallback callback) {
        this.mLeakCallback = callback;
    }

    public void onActivityDestroyed(Activity activity, Serializable tag) {
        try {
            //把activity监控起来
            mRefWatcher.watch(activity, "", tag);
            // In foreground mode every destroy pushes the check back to 5 s (10000 >> 1 = 5000
            // ms), so a burst of destroys leads to one check 5 s after the last one.
            if (!mBackgroundAnalyze) {
                mHandler.removeCallbacks(mAnalyzeLeakRunnable);
                mHandler.postDelayed(mAnalyzeLeakRunnable, ANALYZE_LEAK_DELAY_TIME >> 1);
            }
        } catch (Throwable tr) {
            RadarDebugger.printErrStackTrace(tr);
        }
    }

    /**
     * Runs on radar_leak_thread. It asks the watcher for the references it reports and, if the app
     * state allows, starts heap analysis for them.
     */
    private class AnalyzeLeakRunnable implements Runnable {
        @Override
        public void run() {
            try {
                Set<TagWeakReference> objects = null;
                try {
                    objects = mRefWatcher.analysisWatched();
                } catch (Throwable t) {
                    RadarDebugger.printErrStackTrace(t);
                }
                RadarDebugger.d("泄露的activity: " + (objects == null ? "empty" : Arrays.toString(objects.toArray(new TagWeakReference[0]))));
                // A null set, including one caused by a watcher exception, ends the run; an empty
                // set still continues to analyzeLeak.
                if (objects == null) {
                    return;
                }
                // In background mode analysis runs only while the app is exited. The same test is
                // repeated on the execute thread, because the state can change between the two.
                if (mBackgroundAnalyze && !isExitApp.get()) {
                    RadarDebugger.d("isExitApp return");
                    return;
                }
                analyzeLeak(objects);
            } catch (Throwable t) {
                RadarDebugger.printErrStackTrace(t);
            }
        }

        @SuppressLint("NewThread")
        private void analyzeLeak(final Set<TagWeakReference> objects) {
            // Dumping and the binder work go to the separate leak_analyze thread, while
            // radar_leak_thread keeps only the scheduling.
            mExecuteHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Maps each watched key to its tag. The keys go to the service, and the
                        // map is kept to attach the tag to each reported leak. An empty set gives
                        // an empty map, which the service rejects with an error result after
                        // deleting the dump.
                        HashMap<String, Serializable> keys = new HashMap<>();
                        for (TagWeakReference weakReference : objects) {
                            Serializable tag = (Serializable) weakReference.getTag();
                            keys.put(weakReference.getKeyedWeakReference().key, tag);
                        }
                        if (mBackgroundAnalyze && !isExitApp.get()) {
                            RadarDebugger.d("app is foreground, stop analyze leak");
                            return;
                        }
                        File memoryAnalyzeDir = LeakUtil.getLeakAnalyzeDir();
                        if (!memoryAnalyzeDir.isDirectory()) {
                            RadarDebugger.d("创建内存堆栈存储文件失败，停止分析");
                            return;
                        }
                        RadarDebugger.d("开始导出堆栈文件");
                        // The toast shows only in foreground mode while the app is visible. The
                        // 500 ms sleep gives the main thread time to display it before the dump
                        // starts.
                        if (!mBackgroundAnalyze && !isExitApp.get()) {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Radar.getContext(), "发现内存泄露，导出Heap，请稍候...", Toast.LENGTH_LONG).show();
                                }
                            });
                            Thread.sleep(500);
                        }
                        long startTime = System.currentTimeMillis();
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
                        // The dump file is named after the start time down to milliseconds, with
                        // an .hprof suffix.
                        File heapDumpFile = new File(memoryAnalyzeDir, simpleDateFormat.format(new Date(startTime)) + ".hprof");
                        try {
                            Debug.dumpHprofData(heapDumpFile.getAbsolutePath());  // 导出Hprof文件到指定文件中
                        } catch (IOException e) {
                            RadarDebugger.printErrStackTrace(e);
                            // A failed dump ends this run; no service is bound and the keys are
                            // not analysed.
                            return;
                        }
                        long diff = System.currentTimeMillis() - startTime;
                        RadarDebugger.d("导出堆栈耗时: " + diff);
                        Thread.sleep(500);
                        Intent service = new Intent(Radar.getContext(), LeakAnalyzerService.class);
                        // Binding auto-creates the service. The connection carries the key map and
                        // the dump path, and its callback makes the analysis call.
                        Radar.getContext().bindService(service, new LeakServiceConnection(keys, heapDumpFile.getAbsolutePath()), Context.BIND_AUTO_CREATE);
                    } catch (Throwable t) {
                        RadarDebugger.printErrStackTrace(t);
                    }
                }
            });
        }
    }

    /**
     * Single-use connection for one dump: it sends the keys and path once connected, then unbinds
     * itself.
     */
    private class LeakServiceConnection implements ServiceConnection {
        private final HashMap<String, Serializable> keys;
        private final String heapFilePath;

        public LeakServiceConnection(HashMap<String, Serializable> keys, String heapFilePath){
            this.keys = keys;
            this.heapFilePath = heapFilePath;
        }

        /**
         * Copies the key set into a List, the type the binder analyze call takes.
         */
        private List<String> getKeys(){
            ArrayList<String> keysList = new ArrayList<>();
            for (String s : keys.keySet()) {
                keysList.add(s);
            }
            return keysList;
        }

        @Override
        public void onServiceConnected(ComponentName name, final IBinder service) {
            // Connection callbacks arrive on the main thread, so the blocking analyze call and the
            // result handling are moved to leak_analyze.
            mExecuteHandler.post(new Runnable() {
                @Override
                public void run() {
                    ILeakAnalyzeInterface analyzeAidl = ILeakAnalyzeInterface.Stub.asInterface(service);
                    try {
                        String filePath = analyzeAidl.analyze(getKeys(), heapFilePath);
                        handleResult(filePath, keys);
                    } catch (RemoteException e) {
                        RadarDebugger.printErrStackTrace(e);
                    }
                    // One connection serves one analysis.
                    Radar.getContext().unbindService(LeakServiceConnection.this);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    /**
     * 处理分析结果
     *
     * @param filePath 分析结果文件路径
     * @param keys 泄露key与对应tag
     */
    private void handleResult(String filePath, HashMap<String, Serializable> keys) {
        // Reads the serialized results. For each entry with a found leak and a non-empty trace
        // that is not marked excluded, it calls the callback with the tag stored for that entry's
        // key. Example: results [null, error result, leak with key k1] yield one callback carrying
        // keys.get(k1).
        try {
            AnalyzeResultArray analyzeResult = LeakUtil.getAnalyzeResult(filePath);
            if (analyzeResult == null) {
                RadarDebugger.e("获取分析结果出错");
                return;
            }
            LeakAnalyzeResult[] results = analyzeResult.getLeakAnalyzeResults();
            if (results == null || results.length == 0) {
                RadarDebugger.d("收到泄露分析结果: null");
                return;
            }
            for (LeakAnalyzeResult result : results) {
                if (result == null) {
                    continue;
                }
                LeakTrace leakTrace = result.leakTrace;
                // Error results from the service have leakFound false and are skipped here.
                if (!result.leakFound || leakTrace == null
                        || leakTrace.elements == null || leakTrace.elements.isEmpty()) {
                    continue;
                }
                if (result.excludedLeak) {
                    RadarDebugger.e("泄露为exclude类型，不上报");
                } else {
                    String jsonInfo = leakTrace.toString();
                    RadarDebugger.e("内存它漏...漏了！！！！！！");
                    RadarDebugger.e(jsonInfo);
                    // A key that is missing from the map gives a null tag.
                    if (mLeakCallback != null) {
                        mLeakCallback.onLeakDetected(leakTrace, keys.get(result.key));
                    }
                }
            }
        } catch (Throwable t) {
            RadarDebugger.printErrStackTrace(t);
        } finally {
            // The result file is deleted whatever the outcome, including when reading it failed.
            File file = new File(filePath);
            file.delete();
        }
    }
}
