package com.galravan.radar.example;

import com.galravan.radar.core.Radar;
import com.galravan.radar.core.util.RadarFileConfig;
import com.galravan.radar.core.util.RadarIOUtils;
import com.galravan.radar.memory.leak.view.RadarActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

/**
 * The example (the start, not a test): boots ExampleApplication with Robolectric as its host,
 * opens RadarActivity, sends the app to the background and prints what Radar wrote.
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

    @Test
    public void run() throws Exception {
        System.out.println("Radar started for app " + Radar.getAppId());
        Robolectric.buildActivity(RadarActivity.class).setup().pause().stop().destroy();
        System.out.println("Page path: " + Radar.getAllPagePath());

        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        File log = RadarFileConfig.getLogStorageFile();
        System.out.println("Log file " + log + ":");
        System.out.println(log.exists() ? RadarIOUtils.readStr(log) : "(empty: uploaded or nothing recorded)");
    }
}
