/*
 * Checks ANR detection under Robolectric, where the test thread is the main thread.
 * ErrorStateShadow replaces ActivityManager's list of processes in error state, which
 * notResponding fills, and mainThreadFor keeps the main thread either answering or blocked. The
 * first test lets watchdogs see a blocked main thread and checks the uploaded ANR log: its CPU
 * rates parsed from the system message, the main thread's stack and the saved message. The other
 * tests check stopping the observers when /data/anr cannot be watched, that ConfirmANR takes only
 * this process, and that a traces file yields only this process's threads.
 */
package com.galravan.radar.lag.anr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.os.FileObserver;
import android.os.Looper;

import com.galravan.radar.TestHost;
import com.galravan.radar.core.IStackTraceProvider;
import com.galravan.radar.core.util.RadarIOUtils;
import com.galravan.radar.lag.anr.fileobserver.FileANRStackTraceProvider;

import com.galravan.radar.lag.anr.anrwatchdog.ANRWatchDog;
import com.galravan.radar.lag.anr.anrwatchdog.ANRWatchDogProxy;
import com.galravan.radar.lag.anr.fileobserver.ANRFileObserver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ANRKitTest.ErrorStateShadow.class)
public class ANRKitTest {

    /**
     * The system's part: the processes in error state, as the test sets them.
     */
    @Implements(ActivityManager.class)
    public static class ErrorStateShadow extends ShadowActivityManager {
        /**
         * Filled by notResponding before the code under test queries it, and returned as it is; it
         * stays null until a test sets it.
         */
        static List<ActivityManager.ProcessErrorStateInfo> states;

        @Implementation
        protected List<ActivityManager.ProcessErrorStateInfo> getProcessesInErrorState() {
            return states;
        }
    }

    /**
     * The system's part: /data/anr cannot be watched.
     */
    @Implements(FileObserver.class)
    public static class UnwatchableShadow {
        /**
         * Makes every FileObserver fail to start watching, which is the path where ANRFileObserver
         * falls back to a watchdog thread.
         */
        @Implementation
        protected void startWatching() {
            throw new IllegalStateException("/data/anr/ cannot be watched");
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Replaces the error list with a single NOT_RESPONDING entry for pid, carrying longMsg as the
     * system's text.
     */
    private static void notResponding(int pid, String longMsg) {
        ActivityManager.ProcessErrorStateInfo info = new ActivityManager.ProcessErrorStateInfo();
        info.condition = ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING;
        info.pid = pid;
        info.longMsg = longMsg;
        ErrorStateShadow.states = Collections.singletonList(info);
    }

    /**
     * Under Robolectric the test thread is the main thread: idling the looper is the main thread
     * answering, sleeping without idling is the main thread blocked.
     */
    private static void mainThreadFor(long millis, boolean answering) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (answering) {
                // Runs the queued main-looper work, so a watchdog's posted check is answered;
                // without it the check stays pending, as if the thread were blocked.
                ShadowLooper.idleMainLooper();
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void blockedMainThreadIsLoggedAsANR() throws Exception {
        // This is the pid/package form the CPU lines use, so this process's rows can be told from
        // those of other processes.
        String proc = TestHost.PID + "/" + TestHost.app().getPackageName();
        // The message holds two CPU blocks, one "ago" and one "later", with this process at 45.2%
        // and then 98%; the expected 0.452 and 0.98 show the rates are these percentages divided
        // by 100, with the system_server rows ignored.
        String message = "ANR in " + TestHost.app().getPackageName() + "\nPID: " + TestHost.PID
                + "\nReason: Input dispatching timed out\nLoad: 7.5 / 6.9 / 6.1\n"
                + "CPU usage from 71078ms to 0ms ago (2024-05-01 10:00:00.000 to 2024-05-01 10:01:11.078):\n"
                + "  45.2% " + proc + ": 40% user + 5.2% kernel / faults: 1200 minor\n"
                + "  10% 1000/system_server: 6% user + 4% kernel\n"
                + "CPU usage from 19ms to 323ms later (2024-05-01 10:01:11.097 to 2024-05-01 10:01:11.401):\n"
                + "  98% " + proc + ": 90% user + 8% kernel\n"
                + "  3% 1000/system_server: 2% user + 1% kernel\n";
        // Set before start so that the kit's confirmation finds this process not responding.
        notResponding(TestHost.PID, message);
        ANRKit kit = new ANRKit();
        TestHost.start(TestHost.config(kit).forceTurnOn(true).build());
        // A second watchdog beside the kit's counts its reports over the same main thread.
        final AtomicInteger reports = new AtomicInteger();
        // The listener only counts its calls; its return value is passed back to the watchdog.
        ANRWatchDog watchDog = new ANRWatchDog().setANRListener(new ANRWatchDog.ANRListener() {
            @Override
            public boolean onAppNotResponding() {
                reports.incrementAndGet();
                return true;
            }
        });
        watchDog.start();

        // The first check (5 s) finds the main thread answering: no report.
        mainThreadFor(5500, true);
        assertEquals(0, reports.get());
        // Blocked over two checks (10 s, 15 s): one report.
        mainThreadFor(10000, false);
        // Both watchdogs are stopped so the report count and the logged ANR stay fixed while the
        // test waits for the upload.
        watchDog.interrupt();
        kit.stop();
        assertEquals(1, reports.get());

        // Maps the names of the uploaded entries to their text; the log array and the stack files
        // are read from this map.
        Map<String, String> sent = TestHost.awaitUploadedLogs(5);
        JSONArray logs = new JSONArray(sent.get("log.json"));
        assertEquals(1, logs.length());
        JSONObject log = logs.getJSONObject(0);
        assertEquals(3, log.getInt("logType"));
        assertEquals(0.452, log.getDouble("cpuRateBefore"), 1e-9);
        assertEquals(0.98, log.getDouble("cpuRateAfter"), 1e-9);
        // stackfile names the stacks/ entry holding the thread dumps, and the first thread in it
        // must be the main thread.
        JSONObject main = new JSONArray(sent.get("stacks/" + log.getString("stackfile"))).getJSONObject(0);
        assertEquals(Looper.getMainLooper().getThread().getId(), main.getLong("threadId"));
        JSONArray stack = main.getJSONArray("stackList");
        // The first stack line is a priority and state header; the frames follow and must include
        // the sleep that blocked the main thread.
        assertTrue(stack.getJSONObject(0).getString("line").startsWith("priority: "));
        assertTrue(stack.toString().contains("java.lang.Thread.sleep"));
        // anrMessageText names a second stacks/ entry, which must hold the system message
        // unchanged.
        assertEquals(message, sent.get("stacks/" + log.getString("anrMessageText")));
    }

    /**
     * The watchdog threads alive once their number is the expected one, or after 2 s.
     */
    private static int watchDogs(int expected) throws InterruptedException {
        // The initial -1 only forces the first pass; the loop polls up to 40 times at 50 ms.
        int count = -1;
        for (int i = 0; i < 40 && count != expected; i++) {
            Thread.sleep(50);
            count = 0;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Any other live ANRWatchDog thread in the JVM is counted too.
                count += thread instanceof ANRWatchDog && thread.isAlive() ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    @Config(shadows = UnwatchableShadow.class)
    public void watchersStopCleanlyAlsoBeforeTheirStartAndAfterTheFallbackToTheWatchDog() throws Exception {
        TestHost.start(TestHost.config().build());
        // Stopping a proxy that was never started must not throw.
        new ANRWatchDogProxy().stop();

        ANRFileObserver observer = new ANRFileObserver();
        // With watching shadowed to fail, start ends in a watchdog once its delayed open task runs
        // on the main looper.
        observer.start();
        // Advances the main looper by 10 ms, which lets the delayed open task run.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        assertEquals(1, watchDogs(1));
        observer.stop();
        // started again and stopped before its delayed open task has run: nothing is left running
        observer.start();
        observer.stop();
        // Idling after stop lets any delayed task fire, so a task that had not been cancelled
        // would start a watchdog and fail the check.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        assertEquals(0, watchDogs(0));
    }

    @Test
    public void confirmANRTakesOnlyThisProcessAndReadsNoRatesWithoutCpuLines() {
        TestHost.start(TestHost.config().build());
        // An entry for another pid must not confirm, even though its message has a CPU line.
        notResponding(TestHost.PID + 1, "ANR in other.app\nCPU usage from 0ms to 500ms later:\n");
        assertFalse(ANRUtil.ConfirmANR(TestHost.app()).isAvailable());

        // This pid but no CPU usage lines: the ANR is confirmed, with both rates left at 0.
        notResponding(TestHost.PID, "ANR in " + TestHost.app().getPackageName()
                + "\nReason: Input dispatching timed out\n");
        ANR anr = ANRUtil.ConfirmANR(TestHost.app());
        assertTrue(anr.isAvailable());
        assertEquals(0, anr.getCpuRateBefore(), 0);
        assertEquals(0, anr.getCpuRateAfter(), 0);
    }

    @Test
    public void traceFileGivesThisProcessThreads() throws Exception {
        // The trace parser picks its section by this process's pid, so the shadowed pid must match
        // the one written into the file.
        ShadowProcess.setPid(TestHost.PID);
        File traces = tmp.newFile("traces.txt");
        // Two sections: one for pid 99, which must be skipped, and one for this pid with a main
        // thread and a worker thread.
        RadarIOUtils.writeStr(traces, "----- pid 99 at 2024-05-01 10:01:11 -----\nCmd line: other.app\n\n"
                + "\"main\" prio=5 tid=1 Native\n  at other.Main.run(Main.java:1)\n\n----- end 99 -----\n\n"
                + "----- pid " + TestHost.PID + " at 2024-05-01 10:01:11 -----\nCmd line: radar\n\n"
                + "\"main\" prio=5 tid=1 Sleeping\n  | group=\"main\" sCount=1\n"
                + "  at java.lang.Thread.sleep(Native method)\n\n"
                + "\"worker\" daemon prio=4 tid=12 Waiting\n  at java.lang.Object.wait(Native method)\n\n"
                + "----- end " + TestHost.PID + " -----\n", false);

        Map<SimpleThreadInfo, IStackTraceProvider> map = new FileANRStackTraceProvider(traces).getStackTraceProviderMap();
        // Only this pid's two threads are parsed.
        assertEquals(2, map.size());
        for (Map.Entry<SimpleThreadInfo, IStackTraceProvider> entry : map.entrySet()) {
            // Each thread's lines start with a "priority: N state: S" header built from its prio
            // and state, followed by its detail lines and its frames, trimmed and with the leading
            // "at " removed.
            String[] lines = entry.getValue().getStackTraces();
            // The tid gives the id: 1 for main and 12 for worker.
            if (entry.getKey().getId() == 1) {
                assertEquals("main", entry.getKey().getName());
                assertEquals("[priority: 5 state: Sleeping, | group=\"main\" sCount=1, "
                        + "java.lang.Thread.sleep(Native method)]", Arrays.toString(lines));
            } else {
                assertEquals("worker", entry.getKey().getName());
                assertEquals(12, entry.getKey().getId());
                assertEquals("[priority: 4 state: Waiting, java.lang.Object.wait(Native method)]",
                        Arrays.toString(lines));
            }
        }
    }
}
