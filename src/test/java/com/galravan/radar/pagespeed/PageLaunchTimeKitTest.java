package com.galravan.radar.pagespeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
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
            SystemClock.sleep(300);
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
    private static void launch(Class<? extends Activity> activityClass) {
        Activity activity = Robolectric.buildActivity(activityClass).setup().get();
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void slowLaunchRecordsPageTimeOfThatActivity() throws Exception {
        TestHost.start(TestHost.config(new PageLaunchTimeKit()).forceTurnOn(true).build());

        // at or under the 200 ms threshold: nothing is recorded
        launch(FastActivity.class);
        launch(SlowActivity.class);

        JSONArray logs = TestHost.awaitLogs(1);
        assertEquals(1, logs.length());
        JSONObject page = logs.getJSONObject(0);
        assertEquals(2, page.getInt("logType"));
        assertEquals("SlowActivity", page.getString("pageName"));
        assertEquals(SlowActivity.class.getName(), page.getString("completePageName"));
        assertTrue(page.getLong("totalTime") >= 300);
        assertTrue(page.getLong("create") >= 300);
        assertTrue(page.has("measure") && page.has("layout") && page.has("draw"));
        assertTrue(page.getJSONArray("pagePath").length() > 0);
    }
}
