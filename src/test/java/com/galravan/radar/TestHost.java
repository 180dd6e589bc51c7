package com.galravan.radar;

import android.app.Application;

import com.galravan.radar.core.Kit;
import com.galravan.radar.core.Radar;
import com.galravan.radar.core.RadarConfig;
import com.galravan.radar.core.config.RadarSwitcher;
import com.galravan.radar.core.log.RadarLogManager;
import com.galravan.radar.core.util.RadarFileConfig;
import com.galravan.radar.core.util.RadarIOUtils;
import com.galravan.radar.core.util.RadarThreadUtil;
import com.galravan.radar.core.util.RadarUtil;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The host app's part in the tests: a pid for the process, Radar.with as an app calls it, and a
 * fresh SDK state for each test (Radar keeps its state in statics).
 */
public class TestHost {

    public static final int PID = 4242;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static RadarConfig.Builder config(Kit... kits) {
        return new RadarConfig.Builder(app(), "test-app").kits(kits).printDebugLog(true);
    }

    /**
     * Resets the SDK's statics, gives the process a pid and starts Radar with the config.
     */
    public static void start(RadarConfig config) {
        reset();
        ShadowProcess.setPid(PID);
        Radar.with(config);
    }

    public static void reset() {
        // No test reaches the real server's host: without a stand-in, calls fail fast on loopback.
        if (System.getProperty("radar.api.base") == null) {
            System.setProperty("radar.api.base", "http://127.0.0.1:9");
        }
        ReflectionHelpers.setStaticField(Radar.class, "inited", false);
        ReflectionHelpers.setStaticField(Radar.class, "mConfig", null);
        ReflectionHelpers.setStaticField(Radar.class, "pagePathKit", null);
        ReflectionHelpers.<List<?>>getStaticField(Radar.class, "pageCallbacks").clear();
        ReflectionHelpers.setStaticField(Radar.class, "userAttributes", new org.json.JSONObject());
        ReflectionHelpers.setStaticField(RadarUtil.class, "currentProcessName", null);
        ReflectionHelpers.setStaticField(RadarUtil.class, "deviceId", null);
        ReflectionHelpers.setStaticField(RadarLogManager.class, "instance", null);
        ReflectionHelpers.setStaticField(RadarSwitcher.class, "serverConfigJson", null);
        ReflectionHelpers.setStaticField(RadarSwitcher.class, "localConfigJson", null);
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    /**
     * Idles the main looper until the condition is met (at most 5 s); returns whether it was.
     */
    public static boolean waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.met()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Waits until the log file holds at least count entries and returns them.
     */
    public static JSONArray awaitLogs(int count) throws Exception {
        File file = RadarFileConfig.getLogStorageFile();
        JSONArray logs = new JSONArray();
        for (int i = 0; i < 100 && logs.length() < count; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            if (file.length() > 1) {
                String text = RadarIOUtils.readStr(file);
                logs = new JSONArray(text.endsWith("]") ? text : text + "]");
            }
        }
        return logs;
    }

    /**
     * Waits until the file exists (e.g. one the SDK's worker or the server stand-in writes), then
     * until the SDK's worker threads (RadarThreadUtil) have been idle twice in a row.
     */
    public static void awaitFile(File file) throws Exception {
        for (int i = 0; i < 200 && !file.exists(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(RadarThreadUtil.class, "threadPoolExecutor");
        for (int i = 0, idle = 0; i < 250 && idle < 2; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? idle + 1 : 0;
        }
    }

    /**
     * An upload packs the log directory into radar_log.zip.gz, which stays when no server takes it.
     * Waits (at most the given seconds) until it is complete (the temp dir is gone) and returns its
     * entries by name.
     */
    public static Map<String, String> awaitUploadedLogs(int seconds) throws Exception {
        File dataDir = RadarFileConfig.getLogHomeDir().getParentFile();
        File gz = new File(dataDir, "radar_log.zip.gz");
        for (int i = 0; i < seconds * 20 && !(gz.isFile() && !Arrays.toString(dataDir.list()).contains("_tmp")); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        Map<String, String> entries = new HashMap<>();
        ZipInputStream zip = new ZipInputStream(new GZIPInputStream(new FileInputStream(gz)));
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int len; (len = zip.read(buffer)) != -1; ) {
                out.write(buffer, 0, len);
            }
            entries.put(entry.getName(), out.toString("UTF-8"));
        }
        zip.close();
        return entries;
    }
}
