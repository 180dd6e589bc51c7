/*
 * Follows a log from a kit into the storage file: a Kit subclass hands a log to recordLog, and
 * TestHost.awaitLogs reads back what the writer stored. The tests check the fields stamped from
 * the host config and device, how an existing closed or open JSON array is extended, and that
 * toggling the append writer's observation leaves exactly one extra consumer thread alive.
 */
package com.galravan.radar.core.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galravan.radar.TestHost;
import com.galravan.radar.core.IRadarLog;
import com.galravan.radar.core.Kit;
import com.galravan.radar.core.util.RadarFileConfig;
import com.galravan.radar.core.util.RadarIOUtils;
import com.mm.mdata.MData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RadarLogManagerTest {

    static class TestLog extends IRadarLog {
        @Override
        public int getType() {
            return 1;
        }
    }

    /**
     * Always opens and starts nothing, so logs appear only when the test calls record.
     */
    static class RecordingKit extends Kit {
        @Override
        public int getVersion() {
            return 1;
        }

        @Override
        public String getName() {
            return "RecordingKit";
        }

        @Override
        public boolean shouldOpen() {
            return true;
        }

        @Override
        protected void innerStart() {
        }

        void record() {
            recordLog(new TestLog());
        }
    }

    @Test
    public void kitLogIsStampedAndWritten() throws Exception {
        RecordingKit kit = new RecordingKit();
        // The userId and channel set here must reappear unchanged on the stored log.
        TestHost.start(TestHost.config(kit).userId("u7").channel("c1").build());
        kit.record();

        JSONArray logs = TestHost.awaitLogs(1);
        assertEquals(1, logs.length());
        JSONObject log = logs.getJSONObject(0);
        assertEquals(1, log.getInt("logType"));
        assertEquals(MData.getMmuid(TestHost.app()), log.getString("deviceId"));
        assertEquals("u7", log.getString("userId"));
        assertEquals("c1", log.getString("channel"));
        assertEquals(TestHost.app().getPackageName(), log.getString("packageName"));
        assertTrue(log.has("rom") && log.has("network") && log.getLong("logTimeMillis") > 0);
    }

    @Test
    public void closedArrayIsRewrittenWholeAndOpenOneAppended() throws Exception {
        RecordingKit kit = new RecordingKit();
        TestHost.start(TestHost.config(kit).build());
        File file = RadarFileConfig.getLogStorageFile();

        // Closed array: after one more log the file must still end with ] and hold both the old
        // and the new entry, so the writer rewrote the array whole.
        RadarIOUtils.writeStr(file, "[{\"logId\":\"old\"}]", false);
        kit.record();
        TestHost.awaitLogs(2);
        String closed = RadarIOUtils.readStr(file);
        assertTrue(closed.endsWith("]"));
        assertEquals(2, new JSONArray(closed).length());

        // Resets the host so the next start meets the reseeded file as if an earlier run had left
        // it.
        TestHost.reset();
        // Open array, missing its ]: the new log must follow after a comma and the file must stay
        // open.
        RadarIOUtils.writeStr(file, "[{\"logId\":\"old\"}", false);
        TestHost.start(TestHost.config(kit).build());
        kit.record();
        TestHost.awaitLogs(2);
        String open = RadarIOUtils.readStr(file);
        assertTrue(open.startsWith("[{\"logId\":\"old\"},{"));
        assertTrue(!open.endsWith("]"));
    }

    /**
     * Counts every live thread in the JVM that carries the append consumer's name, so callers
     * compare against a baseline rather than an absolute number.
     */
    private static int consumerThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            count += thread.isAlive() && thread.getName().equals("Radar-LogWriterImplAppend-Thread") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void writerSwitchedOffAndOnAgainKeepsOneConsumerThread() throws Exception {
        TestHost.start(TestHost.config().build());
        int before = consumerThreads();
        LogWriterImplAppend writer = new LogWriterImplAppend(RadarFileConfig.getLogStorageFile());
        // the consumer waits for the first log, then is switched off and at once on again
        Thread.sleep(100);
        // The assertion below requires that after this off-on toggle only one consumer belonging
        // to this writer is alive.
        writer.setObservable(false);
        writer.setObservable(true);
        // Polls up to 40 times at 50 ms, about 2 s, because threads start and end asynchronously.
        for (int i = 0; i < 40 && consumerThreads() != before + 1; i++) {
            Thread.sleep(50);
        }
        assertEquals(before + 1, consumerThreads());
    }
}
