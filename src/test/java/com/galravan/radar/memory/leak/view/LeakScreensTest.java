/*
 * Exercises the leak record screens and the leak notification, using leaks fed straight to
 * LeakNotificationManager with no heap analysis. recordLeaks reports a given number of two-element
 * traces, each a static field holding an instance of a different class. It then waits until that
 * many files sit in the leak directory. listed waits for a list adapter with a given count. The
 * tests cover one notification for several leaks, navigation from list to detail and back, and
 * clearing. They also cover opening a record by file name, the notification receiver, and both
 * screens finishing when foreground analysis is off.
 */
package com.galravan.radar.memory.leak.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.galravan.radar.TestHost;
import com.galravan.radar.core.R;
import com.galravan.radar.core.util.RadarFileConfig;
import com.galravan.radar.memory.leakcanary.LeakReference;
import com.galravan.radar.memory.leakcanary.LeakTrace;
import com.galravan.radar.memory.leakcanary.LeakTraceElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LeakScreensTest {

    /**
     * Two elements: the static field sActivity on com.example.Cache, held by its class, points to
     * an instance of leakingClass. The nulls are left for the constructor's remaining arguments.
     */
    private static LeakTrace trace(String leakingClass) {
        return new LeakTrace(Arrays.asList(
                new LeakTraceElement("com.example.Cache", new LeakReference(LeakTraceElement.Type.STATIC_FIELD, "sActivity"),
                        LeakTraceElement.Holder.CLASS, null, null, null),
                new LeakTraceElement(leakingClass, null, LeakTraceElement.Holder.OBJECT, null, null, null)));
    }

    private static void recordLeaks(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // The second argument is the page-path JSON stored with each leak, the same for every
            // call.
            LeakNotificationManager.getInstance().onLeakDetected(trace("com.example.Leaked" + i),
                    "[{\"MainActivity_create\":1700000000000}]");
        }
        final int expected = count;
        assertTrue(TestHost.waitFor(new TestHost.Condition() {
            @Override
            public boolean met() {
                // Each leak gets its own file, so reaching the expected count shows all were
                // written. waitFor's result goes to assertTrue, so a timeout fails the test.
                return RadarFileConfig.getLeakDir().list().length == expected;
            }
        }));
    }

    private static boolean listed(final ListView list, final int count) throws Exception {
        return TestHost.waitFor(new TestHost.Condition() {
            @Override
            public boolean met() {
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
    }

    @Test
    public void leakRecordsListDetailClearAndNotification() throws Exception {
        TestHost.start(TestHost.config().analyzeLeakForeground(true).build());
        recordLeaks(2);
        NotificationManager nm = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Two recorded leaks still give a single notification.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        LeakListActivity listActivity = Robolectric.buildActivity(LeakListActivity.class).setup().get();
        ListView list = (ListView) listActivity.findViewById(R.id.list);
        assertTrue(listed(list, 2));

        // Clicking position 0 with its row view opens the detail for the first record.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent detailIntent = shadowOf(listActivity).getNextStartedActivity();
        LeakDetailActivity detail = Robolectric.buildActivity(LeakDetailActivity.class, detailIntent).setup().get();
        ListView rows = (ListView) detail.findViewById(R.id.list_view);
        // There is one row per trace element, and row 1 shows the holding static field as class
        // name plus field name.
        assertEquals(2, rows.getAdapter().getCount());
        assertTrue(((String) rows.getAdapter().getItem(1)).contains("com.example.Cache.sActivity"));

        // The more button finishes the detail and starts the list screen.
        detail.findViewById(R.id.more).performClick();
        assertTrue(detail.isFinishing());
        assertEquals(LeakListActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // Clearing empties the list, shows the empty tip and deletes every record file.
        listActivity.findViewById(R.id.clear).performClick();
        assertTrue(listed(list, 0));
        assertEquals(View.VISIBLE, listActivity.findViewById(R.id.empty_tip).getVisibility());
        assertEquals(0, RadarFileConfig.getLeakDir().list().length);
    }

    @Test
    public void fileExtraOpensARecordAndReceiverOpensTheList() throws Exception {
        TestHost.start(TestHost.config().analyzeLeakForeground(true).build());
        recordLeaks(1);
        String name = RadarFileConfig.getLeakDir().list()[0];

        Intent intent = new Intent(TestHost.app(), LeakDetailActivity.class).putExtra("file", name);
        LeakDetailActivity detail = Robolectric.buildActivity(LeakDetailActivity.class, intent).setup().get();
        // The record opened by file name shows the same two rows as one opened from the list.
        assertTrue(listed((ListView) detail.findViewById(R.id.list_view), 2));

        // The receiver has no activity context, so the list must be started with
        // FLAG_ACTIVITY_NEW_TASK, as Android requires.
        new LeakNotificationBroadcastReceiver().onReceive(TestHost.app(), new Intent());
        Intent started = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(LeakListActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void screensFinishWithoutForegroundAnalysis() {
        TestHost.start(TestHost.config().build());
        // create() is enough, since both screens are already finishing after onCreate when
        // foreground analysis is off.
        Activity list = Robolectric.buildActivity(LeakListActivity.class).create().get();
        Activity detail = Robolectric.buildActivity(LeakDetailActivity.class).create().get();
        assertTrue(list.isFinishing() && detail.isFinishing());
    }
}
