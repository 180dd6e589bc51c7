/*
 * Bound service that exposes one binder call. Given the watched keys and a heap dump path, it runs
 * the Java leak analyzer, deletes the dump, serializes the results to a file and returns that
 * file's path. Failures, including invalid input, become a single error result that is saved the
 * same way, so they reach the caller as a result path rather than as an exception.
 */
package com.galravan.radar.memory.leak;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.galravan.radar.core.ILeakAnalyzeInterface;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.memory.leakcanary.JavaMemoryLeakAnalyzerImpl;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * description: 内存分析服务
 */
public class LeakAnalyzerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        RadarDebugger.d("LeakAnalyzerService onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    private IBinder mBinder = new ILeakAnalyzeInterface.Stub(){
        @Override
        public String analyze(List<String> keyList, String filePath) {
            String resultFilePath;
            // The IllegalArgumentExceptions thrown below are caught by the outer catch, which
            // saves them as an error result. The heap file is deleted before throwing, so a
            // rejected dump does not stay on disk.
            try {
                if (keyList == null || keyList.size() == 0) {
                    RadarDebugger.d("dumpHeap empty return");
                    deleteHeapFile(filePath);
                    throw new IllegalArgumentException("keys isEmpty");
                }
                if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
                    RadarDebugger.d("heap file not exit");
                    deleteHeapFile(filePath);
                    throw new IllegalArgumentException("heapFilePath isEmpty");
                }
                RadarDebugger.d("start analyzer leak");
                long startTime = System.currentTimeMillis();
                LeakAnalyzeResult[] analyzeResults;
                // This inner catch covers the analysis itself. The dump is deleted on success and
                // on failure, and in both cases before the result file is written.
                try {
                    IJavaMemoryLeakAnalyzer javaMemoryLeakAnalyzer = new JavaMemoryLeakAnalyzerImpl();
                    analyzeResults = javaMemoryLeakAnalyzer.analyzeLeak(new File(filePath), keyList.toArray(new String[0]));
                    RadarDebugger.d("leak info: " + Arrays.toString(analyzeResults));
                    RadarDebugger.d("analyze heap use time: " + (System.currentTimeMillis() - startTime));
                    deleteHeapFile(filePath);
                    resultFilePath = LeakUtil.saveAnalyzeResult(analyzeResults);
                } catch (Throwable t) {
                    RadarDebugger.printErrStackTrace(t);
                    deleteHeapFile(filePath);
                    // Error result with leakFound false and excludedLeak true, so
                    // LeakCaptor.handleResult skips it without reporting.
                    LeakAnalyzeResult errResult = new LeakAnalyzeResult(false, "", null,
                            Log.getStackTraceString(t), -1, true, null);
                    resultFilePath = LeakUtil.saveAnalyzeResult(errResult);
                }
            } catch (Throwable t) {
                RadarDebugger.printErrStackTrace(t);
                LeakAnalyzeResult errResult = new LeakAnalyzeResult(false, "", null,
                        Log.getStackTraceString(t), -1, true, null);
                resultFilePath = LeakUtil.saveAnalyzeResult(errResult);
            }
            return resultFilePath;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        RadarDebugger.d("LeakAnalyzerService onBind");
        return mBinder;
    }

    /**
     * Removes the dump only if the path names an existing regular file. An empty path, a missing
     * file or a directory is ignored, and an exception from delete is only logged.
     */
    private void deleteHeapFile(String dumpHeapFile) {
        if (TextUtils.isEmpty(dumpHeapFile)) {
            return;
        }
        File heapFile = new File(dumpHeapFile);
        if (!heapFile.exists() || heapFile.isDirectory()) {
            return;
        }
        try {
            heapFile.delete();
        } catch (Throwable t) {
            RadarDebugger.printErrStackTrace(t);
        }
    }
}
