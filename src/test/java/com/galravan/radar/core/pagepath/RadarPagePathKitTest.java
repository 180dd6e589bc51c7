/*
 * Checks the page-path kit through the Radar facade while Robolectric drives activity lifecycles.
 * The first test moves from MainActivity to DetailActivity and then to the background with two
 * PageCallbacks registered, checking the foreground state, the last activity names, the callback
 * counts, the ordered path events and that reading the activity records empties them. The second
 * test checks the cap of ten events.
 */
package com.galravan.radar.core.pagepath;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galravan.radar.TestHost;
import com.galravan.radar.core.Radar;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RadarPagePathKitTest {

    public static class MainActivity extends Activity {
    }

    public static class DetailActivity extends Activity {
    }

    @Test
    public void pagesPathsRecordsAndForegroundBackground() throws Exception {
        TestHost.start(TestHost.config().build());
        // Slot 0 counts the first callback's foreground events, slot 1 its background events, and
        // slot 2 the second callback's background events.
        final int[] calls = new int[3];
        Radar.registerPageCallback(new PageCallback() {
            @Override
            public void onAppForeground() {
                calls[0]++;
            }

            @Override
            public void onAppBackground() {
                calls[1]++;
                // a callback may unregister itself while it is notified
                Radar.unRegisterPageCallback(this);
            }
        });
        // Registered second, this callback must still hear the background event during which the
        // first one removes itself.
        Radar.registerPageCallback(new PageCallback() {
            @Override
            public void onAppForeground() {
            }

            @Override
            public void onAppBackground() {
                calls[2]++;
            }
        });

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Radar.isAppForeground());
        // Main is paused before DetailActivity starts and stopped only after, so the app counts as
        // coming to the foreground once, not twice.
        main.pause();
        ActivityController<DetailActivity> detail = Robolectric.buildActivity(DetailActivity.class).setup();
        main.stop();
        assertEquals("DetailActivity", Radar.getLastActivityName());
        assertEquals(DetailActivity.class.getName(), Radar.getLastActivityCompleteName());

        detail.pause().stop();
        assertEquals(1, calls[0]);
        assertEquals(1, calls[1]);
        assertEquals(1, calls[2]);
        assertTrue(!Radar.isAppForeground());

        // Each entry is an object whose first key joins the simple class name and the event; start
        // and stop are not among the recorded events.
        JSONArray paths = Radar.getAllPagePath();
        String[] keys = new String[paths.length()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = paths.getJSONObject(i).keys().next();
        }
        assertArrayEquals(new String[]{"MainActivity_create", "MainActivity_resume", "MainActivity_pause",
                "DetailActivity_create", "DetailActivity_resume", "DetailActivity_pause"}, keys);

        // Reading the records hands out both activities and clears them, so the next read is
        // empty.
        String[] records = Radar.getActivityRecords();
        assertEquals(2, records.length);
        assertEquals(0, Radar.getActivityRecords().length);
    }

    @Test
    public void pathKeepsTheTenNewestEvents() throws Exception {
        TestHost.start(TestHost.config().build());
        // Each round records create, resume, pause and destroy, 16 events in all; only the newest
        // 10 are kept, and the last of these is a destroy.
        for (int i = 0; i < 4; i++) {
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        }
        JSONArray paths = Radar.getAllPagePath();
        assertEquals(10, paths.length());
        assertEquals("MainActivity_destroy", paths.getJSONObject(9).keys().next());
    }
}
