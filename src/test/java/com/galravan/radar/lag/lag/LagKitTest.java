/*
 * Checks that LagKit turns one slow main-thread message into a single lag log with a stack file.
 * The test starts the host with the kit forced on and opens an activity so a page name is known.
 * It then takes the printer installed on the main Looper and calls it by hand around two fake
 * messages, a short one and a long one. It reads the one log back, then reads the stack file the
 * log names. It checks that the main thread's stack was kept and that the frame sampled most, the
 * sleep in dispatch, won over warmUp's.
 */
package com.galravan.radar.lag.lag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.util.Printer;

import com.galravan.radar.TestHost;
import com.galravan.radar.core.util.RadarFileConfig;
import com.galravan.radar.core.util.RadarIOUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LagKitTest {

    /**
     * The Looper's part: the installed printer is called before and after a message that runs
     * on the main thread, first briefly in warmUp, then for the given time here.
     */
    private static void dispatch(Printer printer, long millis) throws InterruptedException {
        // These strings mimic the lines Looper.loop prints before and after each message, so the
        // printer sees one message lasting about 110 + millis ms.
        printer.println(">>>>> Dispatching to main");
        warmUp();
        Thread.sleep(millis);
        printer.println("<<<<< Finished to main");
    }

    /**
     * Its 110 ms runs under a different frame than dispatch's own sleep. With millis of 500, about
     * 110 ms of samples show warmUp and about 500 ms show dispatch, so only dispatch's stack
     * should be kept.
     */
    private static void warmUp() throws InterruptedException {
        Thread.sleep(110);
    }

    @Test
    public void slowMainMessageRecordsLagWithItsStack() throws Exception {
        TestHost.start(TestHost.config(new LagKit()).forceTurnOn(true).build());
        Robolectric.buildActivity(Activity.class).setup();
        // mLogging holds the printer installed on the main Looper, which the test drives directly
        // in place of posting real slow messages.
        Printer printer = ReflectionHelpers.getField(Looper.getMainLooper(), "mLogging");

        // under the 240 ms threshold: nothing is recorded
        dispatch(printer, 10);
        // 10 + 110 = 120 ms stays under the threshold, while 500 + 110 = 610 ms is over it, which
        // is why totalTime must be at least 610 below.
        dispatch(printer, 500);

        JSONArray logs = TestHost.awaitLogs(1);
        assertEquals(1, logs.length());
        JSONObject lag = logs.getJSONObject(0);
        assertEquals(1, lag.getInt("logType"));
        assertEquals("Activity", lag.getString("pageName"));
        assertTrue(lag.getLong("totalTime") >= 610);
        assertTrue(lag.getJSONArray("pagePath").length() > 0);

        // The log carries only the stack file's name, which is resolved against the stack
        // directory.
        File stackFile = new File(RadarFileConfig.getStackDir(), lag.getString("stackfile"));
        JSONObject thread = new JSONArray(RadarIOUtils.readStr(stackFile)).getJSONObject(0);
        assertEquals(Looper.getMainLooper().getThread().getName(), thread.getString("threadName"));
        // the most frequent stack is the one kept
        String stack = thread.getJSONArray("stackList").toString();
        assertTrue(stack.contains("LagKitTest.dispatch"));
        assertFalse(stack.contains("LagKitTest.warmUp"));
    }
}
