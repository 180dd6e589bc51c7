package com.galravan.radar.pagespeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.widget.TextView;

import com.galravan.radar.TestHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PageLaunchTimeKitTest {

    public static class FastActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new TextView(this));
        }
    }

    public static class SlowActivity extends FastActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                Thread.sleep(1600);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private Instrumentation robolectricInstrumentation;

    @Before
    public void setUp() {
        robolectricInstrumentation = ReflectionHelpers.getField(RuntimeEnvironment.getActivityThread(), "mInstrumentation");
    }

    @After
    public void tearDown() {
        // Robolectric's teardown finishes its own instrumentation, not the kit's wrapper
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mInstrumentation", robolectricInstrumentation);
    }

    /**
     * Launches the activity; the host's part is drawing its decor view once.
     */
    private static Activity launch(Class<? extends Activity> activityClass) {
        Activity activity = Robolectric.buildActivity(activityClass).setup().get();
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        return activity;
    }

    /**
     * The stage that Robolectric's own instrumentation (androidx.test's lifecycle monitor) saw.
     */
    private static String stageSeenByTheHost(Activity activity) throws Exception {
        Object monitor = Class.forName("androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry")
                .getMethod("getInstance").invoke(null);
        return String.valueOf(monitor.getClass().getMethod("getLifecycleStageOf", Activity.class).invoke(monitor, activity));
    }

    @Test
    public void slowLaunchRecordsPageTimeOfThatActivity() throws Exception {
        // a launch here takes Robolectric up to about a second: the server's threshold (as an
        // earlier run saved it) is 1500 ms, and the first launch in a JVM comes before the kit
        launch(FastActivity.class);
        TestHost.app().getSharedPreferences("radar_perform_sp", Context.MODE_PRIVATE).edit()
                .putString("radar_all_configs", "{\"activity\": 1500}").commit();
        TestHost.start(TestHost.config(new PageLaunchTimeKit()).forceTurnOn(true).build());

        // at or under the threshold: nothing is recorded
        launch(FastActivity.class);
        // the kit's wrapper hands each callback on to the instrumentation it replaced
        assertEquals("RESUMED", stageSeenByTheHost(launch(SlowActivity.class)));

        JSONArray logs = TestHost.awaitLogs(1);
        assertEquals(1, logs.length());
        JSONObject page = logs.getJSONObject(0);
        assertEquals(2, page.getInt("logType"));
        // the launched activity, not the page before it
        assertEquals("SlowActivity", page.getString("pageName"));
        assertEquals(SlowActivity.class.getName(), page.getString("completePageName"));
        assertTrue(page.getLong("totalTime") >= 1600);
        assertTrue(page.getLong("create") >= 1600);
        assertTrue(page.has("measure") && page.has("layout") && page.has("draw"));
        assertTrue(page.getJSONArray("pagePath").length() > 0);
    }
}
