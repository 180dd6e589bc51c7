/*
 * Runs a HeapAnalyzer over a heap dump file for the given keys and converts each AnalysisResult
 * into the module's LeakAnalyzeResult. The analyzer is built fresh on every call. It starts from
 * the app default excluded references and adds several system and device-specific instance and
 * static fields, so reference paths through those fields count as known platform issues rather
 * than app leaks. Analyzer progress steps are only written to logcat under TAG.
 */
package com.galravan.radar.memory.leakcanary;

import android.util.Log;

import androidx.annotation.NonNull;

import com.galravan.radar.memory.leak.IJavaMemoryLeakAnalyzer;
import com.galravan.radar.memory.leak.LeakAnalyzeResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JavaMemoryLeakAnalyzerImpl implements IJavaMemoryLeakAnalyzer {

    private static final String TAG = "JavaMemoryLeakAnalyze";

    @Override
    public LeakAnalyzeResult[] analyzeLeak(File heapDumpFile, String... keys) {
        HeapAnalyzer heapAnalyzer = new HeapAnalyzer(
                AndroidExcludedRefs.createAppDefaults()
                        .instanceField("com.android.internal.policy.HwPhoneWindow$1", "this$0")
                        .reason("华为手机搞毛线: https://www.jianshu.com/p/286efcbb81fc")
                        .instanceField("android.app.assist.AssistStructure$SendChannel", "mAssistStructure")
                        .reason("Google系统bug："
                                + "https://github.com/square/leakcanary/issues/776")
                        .staticField("android.app.HwChangeButtonWindowCtrl", "mInstanceMap")
                        .reason("fuck 华为："
                                + "https://club.huawei.com/thread-15330504-1-1.html")
                        .staticField("android.view.HwNsdImpl", "sInstance")
                        .reason("fuck 华为："
                                + "https://github.com/square/leakcanary/issues/990")
                        .instanceField("android.view.inputmethod.InputMethodManager", "mLastSrvView")
                        .reason(
                                "android SDK问题，https://github.com/square/leakcanary/issues/572")
                        .instanceField("cn.teddymobile.free.anteater.resources.RuleResources$RulesObserver", "mContext")
                        .reason("一加手机 android SDK问题")
                        .instanceField("com.vivo.contentcatcher.ContentCatcherManager", "b")
                        .reason("VIVO手机问题")
                        .instanceField("com.android.internal.policy.CatcherGestureDetector", "mContextActivity")
                        .reason("Android 系统bug")
                        .build(), new AnalyzerProgressListener() {
            @Override
            public void onProgressUpdate(@NonNull Step step) {
                Log.i(TAG, "onProgressUpdate: " + step);
            }
        }, Collections.<Class>emptyList());
        AnalysisResult[] results = heapAnalyzer.checkForLeak(heapDumpFile, false, keys);
        if (results == null || results.length == 0) {
            return null;
        }
        List<LeakAnalyzeResult> leakAnalyzeResult = new ArrayList<>();
        for (int i = 0; i < results.length; i++) {
            AnalysisResult analysisResult = results[i];
            // Log.getStackTraceString returns an empty string for a null failure, so successful
            // analyses carry "" rather than null.
            LeakAnalyzeResult result = new LeakAnalyzeResult(analysisResult.leakFound,
                    analysisResult.className,
                    analysisResult.leakTrace,
                    Log.getStackTraceString(analysisResult.failure),
                    analysisResult.analysisDurationMs,
                    analysisResult.excludedLeak,
                    analysisResult.key);
            leakAnalyzeResult.add(result);
        }
        return leakAnalyzeResult.toArray(new LeakAnalyzeResult[leakAnalyzeResult.size()]);
    }


    private String[] parseLeakTrace(LeakTrace leakTrace) {
        return leakTrace.parseToStringArray();
    }

}
