package com.galravan.radar.core.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galravan.radar.PerfServerRule;
import com.galravan.radar.TestHost;
import com.galravan.radar.core.DataSyncHelper;
import com.galravan.radar.core.util.RadarFileConfig;
import com.galravan.radar.core.util.RadarIOUtils;
import com.galravan.radar.pagespeed.PageTimeLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Logs and page records reach the performance-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RadarLogUploadTest {
    public static class PageA extends Activity {
    }

    public static class PageB extends Activity {
    }

    @Rule
    public PerfServerRule perf = new PerfServerRule();

    private void start(boolean debug) throws Exception {
        TestHost.start(TestHost.config().forceTurnOn(true).printDebugLog(debug).build());
        TestHost.awaitFile(new File(perf.data, "config-requests/1.json"));
    }

    /**
     * The compressed archive built for upload sits beside the log home dir and is named from
     * LOG_COMPRESS_DIR plus .zip.gz.
     */
    private static File gzip() {
        return new File(RadarFileConfig.getLogHomeDir().getParentFile(), RadarLogManager.LOG_COMPRESS_DIR + ".zip.gz");
    }

    /**
     * Returns the ids in insertion order, which is matched against the order of the uploaded
     * array; awaiting the logs ensures a following upload includes them.
     */
    private static String[] record(int count) throws Exception {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            PageTimeLog log = new PageTimeLog();
            RadarLogManager.getInstance().add(log);
            ids[i] = log.getLogId();
        }
        TestHost.awaitLogs(count);
        return ids;
    }

    @Test
    public void uploadSendsTheClosedLogArrayAndDeletesTheGzip() throws Exception {
        start(false);
        String[] ids = record(3);
        RadarLogManager.getInstance().upload();
        TestHost.awaitFile(new File(perf.data, "uploads/1/fields.json"));

        assertEquals(1, perf.server.getUploads().size());
        File upload = perf.server.getUploads().get(0);
        assertEquals("test-app", new JSONObject(RadarIOUtils.readStr(new File(upload, "fields.json"))).getString("appId"));
        JSONArray logs = new JSONArray(RadarIOUtils.readStr(new File(upload, "log.json")));
        assertEquals(ids.length, logs.length());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], logs.getJSONObject(i).getString("logId"));
        }
        assertFalse(gzip().exists());
    }

    @Test
    public void openArrayLeftByAnEarlierRunIsClosedWhenUploadedBeforeAnyWrite() throws Exception {
        start(false);
        // An array without its ] and no write yet in this run: log.json must still parse, so
        // upload closes the array itself.
        RadarIOUtils.writeStr(RadarFileConfig.getLogStorageFile(), "[{\"logId\":\"old\"}", false);
        RadarLogManager.getInstance().upload();
        TestHost.awaitFile(new File(perf.data, "uploads/1/fields.json"));
        JSONArray logs = new JSONArray(RadarIOUtils.readStr(new File(perf.server.getUploads().get(0), "log.json")));
        assertEquals("old", logs.getJSONObject(0).getString("logId"));
    }

    @Test
    public void failedUploadKeepsTheGzip() throws Exception {
        start(false);
        record(1);
        // With the server stopped the upload request fails; upload returns before the archive
        // exists, hence the wait below.
        perf.server.stop();
        RadarLogManager.getInstance().upload();
        TestHost.awaitFile(gzip());
        assertTrue(gzip().exists());
    }

    @Test
    public void uploadCalledWhileOneRunsIsSkipped() throws Exception {
        start(true);
        RadarLogManager manager = RadarLogManager.getInstance();
        Robolectric.buildActivity(PageA.class).create();
        // the upload runs until the test lets go of the log files
        synchronized (DataSyncHelper.get()) {
            manager.upload();
            // Polls the private uploadingFlag, up to 100 times at 20 ms, so the second call comes
            // while the first upload is marked as running.
            for (int i = 0; i < 100 && !(Boolean) ReflectionHelpers.getField(manager, "uploadingFlag"); i++) {
                Thread.sleep(20);
            }
            ShadowLooper.idleMainLooper();
            Robolectric.buildActivity(PageB.class).create();
            // This second call comes while uploadingFlag is set; only one page report may result
            // from both calls.
            manager.upload();
            ShadowLooper.idleMainLooper();
        }
        // Leaving the synchronized block lets the first upload finish and send its page report.
        TestHost.awaitFile(new File(perf.data, "page-reports/1.json"));
        // PageB is not reported: the second call did nothing
        assertEquals(1, perf.server.getPageReports().size());
    }

    @Test
    public void pagesOpenedSinceTheLastReportAreReportedWhenTheAppGoesToTheBackground() throws Exception {
        start(true);
        // Pausing and stopping the only activity sends the app to the background, which sends a
        // report of the pages opened since the last report.
        Robolectric.buildActivity(PageA.class).setup().pause().stop();
        TestHost.awaitFile(new File(perf.data, "page-reports/1.json"));
        Robolectric.buildActivity(PageB.class).setup().pause().stop();
        // The second report must hold only PageB, which shows the first report emptied the list.
        TestHost.awaitFile(new File(perf.data, "page-reports/2.json"));

        assertEquals(new JSONArray().put(PageA.class.getName()).toString(), reportedPages(0));
        assertEquals(new JSONArray().put(PageB.class.getName()).toString(), reportedPages(1));
    }

    private String reportedPages(int report) throws Exception {
        return new JSONObject(RadarIOUtils.readStr(perf.server.getPageReports().get(report))).getString("completePageNameArray");
    }
}
