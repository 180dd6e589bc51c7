/*
 * Turns on leak detection when the memory-leak switch is on, and records each reported leak as a
 * log. innerStart builds one RadarLeakCanaryDetector on its first call. It registers the private
 * callback on it, adds the notification manager when foreground analysis is configured, then
 * starts it. Each reported trace goes through leakCallback into generateLeakLog, which builds a
 * RadarMemoLeakLog and hands it to recordLog. That log carries the trace, the tag parsed as a JSON
 * page path, and the leaking page name.
 */
package com.galravan.radar.memory.leak;

import com.galravan.radar.core.Kit;
import com.galravan.radar.core.Radar;
import com.galravan.radar.core.annotations.Nullable;
import com.galravan.radar.core.config.RadarSwitcher;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.memory.leak.view.LeakNotificationManager;
import com.galravan.radar.memory.leakcanary.LeakTrace;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 内存泄漏检测----外部调用类
 */
public class MemoryLeakKit extends Kit {
    public final static String TAG = MemoryLeakKit.class.getSimpleName();
    @Nullable
    private ILeakDetector detector;

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getName() {
        return "MemoryLeakKit";
    }

    @Override
    public boolean shouldOpen() {
        return RadarSwitcher.enableMemoryLeak();
    }

    @Override
    protected void innerStart() {
        // The detector is created only once, so a start after stop reuses the same detector and
        // does not register its callbacks a second time.
        if (detector == null) {
            detector = new RadarLeakCanaryDetector();
            detector.registerLeakCallback(leakCallback);
            if (Radar.getConfig().isAnalyzeLeakForeground()) {
                detector.registerLeakCallback(LeakNotificationManager.getInstance());
            }
        }
        detector.start();
    }

    @Override
    public void stop() {
        super.stop();
        if (detector != null) {
            // stop can run before any start, so the detector may still be null here.
            detector.stop();
        }
    }

    private ILeakDetector.LeakCallback leakCallback = new ILeakDetector.LeakCallback() {
        @Override
        public void onLeakDetected(LeakTrace leaks, Serializable tag) {
            generateLeakLog(leaks, tag);
        }
    };

    // 监听到leak，产生radar日志，并记录
    private void generateLeakLog(LeakTrace leakTrace, Serializable tag) {

            // An empty or missing trace produces no log at all.
            if (leakTrace == null || leakTrace.elements == null || leakTrace.elements.isEmpty()) {
                return;
            }

        RadarMemoLeakLog log = new RadarMemoLeakLog();
            log.setLeakTrace(leakTrace);

            try {
                // The tag must be the page path as a JSON array string; when parsing fails, the
                // exception is only printed and the log is recorded without a page path.
                log.setPagePath(new JSONArray((String) tag));
            } catch (JSONException e) {
                RadarDebugger.printStackTraces(e);
            }
            log.setCompletePageName(LeakUtil.getLeakPageName(leakTrace));

            recordLog(log);
    }
}
