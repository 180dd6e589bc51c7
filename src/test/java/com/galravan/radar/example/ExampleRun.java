package com.galravan.radar.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.galravan.radar.core.Radar;
import com.galravan.radar.core.api.HttpUtil;
import com.galravan.radar.core.util.RadarFileConfig;
import com.galravan.radar.core.util.RadarIOUtils;
import com.galravan.radar.memory.leak.view.RadarActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import perfserver.PerfServer;

/**
 * The example (the start, not a test): starts the performance-server stand-in, boots
 * ExampleApplication with Robolectric as its host, opens RadarActivity, sends the app to the
 * background and prints what Radar wrote and what the server received.
 * Run it with: mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class, shadows = ExampleRun.HostProcess.class)
public class ExampleRun {

    /**
     * The host's part: a real process has a pid, Robolectric's has 0 until told otherwise.
     */
    @Implements(android.os.Process.class)
    public static class HostProcess extends ShadowProcess {
        @Implementation
        protected static int myPid() {
            return 4242;
        }
    }

    private static PerfServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = PerfServer.start(0, Files.createTempDirectory("perf-data").toFile());
        System.setProperty(HttpUtil.API_BASE_PROPERTY, server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void run() throws Exception {
        System.out.println("Radar started for app " + Radar.getAppId() + ", server " + server.getBaseUrl());
        ActivityController<RadarActivity> home = Robolectric.buildActivity(RadarActivity.class).setup();
        // the host draws the first frame, which ends the page launch PageLaunchTimeKit measures
        Activity activity = home.get();
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        waitMillis(1000);
        File log = RadarFileConfig.getLogStorageFile();
        System.out.println("Log file " + log + ":");
        System.out.println(log.exists() ? RadarIOUtils.readStr(log) : "(nothing recorded)");

        System.out.println("Page path: " + Radar.getAllPagePath());
        home.pause().stop();
        System.out.println("App in background: " + !Radar.isAppForeground());
        waitMillis(3000);
        System.out.println("The server received:");
        System.out.println(server.received());

        home.destroy();
        // Robolectric finishes its own instrumentation at teardown, not PageLaunchTimeKit's wrapper
        Object hooked = ReflectionHelpers.getField(RuntimeEnvironment.getActivityThread(), "mInstrumentation");
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mInstrumentation",
                ReflectionHelpers.getField(hooked, "mBase"));
    }

    private static void waitMillis(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}
