package com.galravan.radar.memory.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.galravan.radar.TestHost;
import com.galravan.radar.core.util.RadarFileConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MemoryAlertKitTest.ShadowProcessMemory.class)
public class MemoryAlertKitTest {

    private static final long MB = 1024 * 1024;
    // over 2 GB in use, as on a device with several GB available
    private static final long NATIVE_MAX = 4096 * MB;

    /**
     * The host's part: this process's Java and native PSS in KB, as the test sets them.
     */
    @Implements(ActivityManager.class)
    public static class ShadowProcessMemory extends ShadowActivityManager {
        static volatile long javaBytes;
        static volatile long nativeBytes;

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                if (pids[i] == Process.myPid()) {
                    infos[i].dalvikPss = (int) (javaBytes / 1024);
                    infos[i].nativePss = (int) (nativeBytes / 1024);
                }
            }
            return infos;
        }
    }

    private ShadowLooper detector;

    /**
     * Sets this process's use as a share of each max and lets the kit's 5 s poll run once.
     */
    private void use(double java, double nativeShare) {
        ShadowProcessMemory.javaBytes = (long) (Runtime.getRuntime().maxMemory() * java);
        ShadowProcessMemory.nativeBytes = (long) (NATIVE_MAX * nativeShare);
        detector.idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void peakOverRatioIsRecordedWhenUseFallsOrAppGoesBackground() throws Exception {
        MemoryAlertKit kit = new MemoryAlertKit();
        TestHost.start(TestHost.config(kit).forceTurnOn(true).build());
        // the system's available memory, which the kit takes as the native max
        ActivityManager.MemoryInfo system = new ActivityManager.MemoryInfo();
        system.availMem = NATIVE_MAX;
        ActivityManager am = (ActivityManager) TestHost.app().getSystemService(Context.ACTIVITY_SERVICE);
        ((ShadowActivityManager) Shadow.extract(am)).setMemoryInfo(system);
        detector = Shadow.extract(((HandlerThread) ReflectionHelpers.getField(kit, "thread")).getLooper());
        // the first activity brings the app to the foreground, which starts the polling
        ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();

        // Java over its 0.4 ratio: the highest reading is held, then recorded once use falls back
        use(0.5, 0.7);
        use(0.8, 0.7);
        use(0.6, 0.7);
        use(0.1, 0.7);
        JSONObject javaPeak = TestHost.awaitLogs(1).getJSONObject(0);
        assertEquals(4, javaPeak.getInt("logType"));
        assertEquals(1, javaPeak.getInt("memoryType"));
        assertEquals((long) (Runtime.getRuntime().maxMemory() * 0.8) / MB, javaPeak.getLong("currentRam"));
        assertEquals("Activity", javaPeak.getString("pageName"));

        // native still over its 0.6 ratio: going to the background records it. The background
        // upload takes the log file first; the kit's thread waits until it has.
        final CountDownLatch uploaded = new CountDownLatch(1);
        ((Handler) ReflectionHelpers.getField(kit, "handler")).post(new Runnable() {
            @Override
            public void run() {
                try {
                    uploaded.await();
                } catch (InterruptedException ignored) {
                }
            }
        });
        page.pause().stop();
        File upload = new File(RadarFileConfig.getLogHomeDir().getParentFile(), "radar_log.zip.gz");
        for (int i = 0; i < 100 && !upload.exists(); i++) {
            Thread.sleep(50);
        }
        uploaded.countDown();
        JSONObject nativePeak = TestHost.awaitLogs(1).getJSONObject(0);
        assertEquals(4, nativePeak.getInt("logType"));
        assertEquals(2, nativePeak.getInt("memoryType"));
        assertEquals(NATIVE_MAX * 7 / 10 / MB, nativePeak.getLong("currentRam"));
        assertTrue(nativePeak.getJSONArray("pagePath").length() > 0);
    }
}
