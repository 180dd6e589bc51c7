/*
 * Runs the leak path end to end: an activity is destroyed while a static field still holds it. The
 * test checks that a leak log is uploaded with a stack file naming the activity class and that a
 * notification is posted. It also checks that the leak list shows the page and that the analysis
 * directory is left empty. Heap dumps come from ShadowHeapDumpDebug, and the analyzer service is
 * bound in-process so the kit's bind reaches a real LeakAnalyzerService. The later checks poll
 * with short sleeps and main-looper idles, each bounded to about five seconds.
 */
package com.galravan.radar.memory.leak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.galravan.radar.TestHost;
import com.galravan.radar.core.R;
import com.galravan.radar.memory.leak.view.LeakInfo;
import com.galravan.radar.memory.leak.view.LeakListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHeapDumpDebug.class)
public class MemoryLeakKitTest {

    public static class LeakyActivity extends Activity {
    }

    static Activity leaked;

    @Test
    public void destroyedActivityKeptByAStaticFieldIsReported() throws Exception {
        // the host's part: the analyzer service is bound in-process
        Intent intent = new Intent(TestHost.app(), LeakAnalyzerService.class);
        // Registers the binder returned for bindService with this intent, so binding the analyzer
        // needs no separate process.
        shadowOf(TestHost.app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(TestHost.app(), LeakAnalyzerService.class),
                Robolectric.setupService(LeakAnalyzerService.class).onBind(intent));
        // analyzeLeakForeground(true) keeps the leak list screen open later; without it the leak
        // screens finish at once, as LeakScreensTest shows.
        TestHost.start(TestHost.config(new MemoryLeakKit()).forceTurnOn(true).analyzeLeakForeground(true).build());

        ActivityController<LeakyActivity> controller = Robolectric.buildActivity(LeakyActivity.class).setup();
        // The static field keeps the activity reachable after destroy, which is what makes it a
        // leak.
        leaked = controller.get();
        controller.pause().stop().destroy();
        // LeakCaptor analyzes 5 s after the last destroyed activity
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        // a leak log is uploaded as soon as it is written: the log directory goes into radar_log.zip.gz
        Map<String, String> uploaded = TestHost.awaitUploadedLogs(120);
        // Entries are keyed by their path inside the archive. log.json holds an array of logs, and
        // a leak log has logType 5.
        JSONObject log = new JSONArray(uploaded.get("log.json")).getJSONObject(0);
        assertEquals(5, log.getInt("logType"));
        // The leak trace is stored under stacks/ by the name the log gives, and it must mention
        // the leaking class.
        String leakedFile = uploaded.get("stacks/" + log.getString("leakedFile"));
        assertTrue(leakedFile, leakedFile.contains(LeakyActivity.class.getName()));

        NotificationManager nm = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 50 times at 100 ms, idling the main looper so the notification post can run.
        for (int i = 0; i < 50 && shadowOf(nm).size() == 0; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, shadowOf(nm).size());

        // The list fills its adapter after loading, so it may still be null right after setup.
        LeakListActivity list = Robolectric.buildActivity(LeakListActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.list);
        for (int i = 0; i < 50 && listView.getAdapter() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals(LeakyActivity.class.getName(), ((LeakInfo) listView.getAdapter().getItem(0)).getPageName());
        // neither the heap dump nor the result file is left behind
        assertEquals(0, LeakUtil.getLeakAnalyzeDir().listFiles().length);
    }
}
