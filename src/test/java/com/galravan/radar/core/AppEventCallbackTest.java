package com.galravan.radar.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galravan.radar.TestHost;
import com.galravan.radar.core.log.RadarLogManager;
import com.galravan.radar.core.util.RadarFileConfig;
import com.galravan.radar.core.util.RadarIOUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class AppEventCallbackTest {

    @Test
    public void goingToBackgroundUploadsTheLogFile() throws Exception {
        TestHost.start(TestHost.config().forceTurnOn(true).build());
        IRadarLog log = new IRadarLog() {
            @Override
            public int getType() {
                return TYPE_LAG;
            }
        };
        RadarLogManager.getInstance().add(log);
        TestHost.awaitLogs(1);
        AppEventCallback callback = new AppEventCallback();
        Radar.registerPageCallback(callback);

        // Radar's own background handler uploads as well, so the callback is called alone here
        callback.onAppBackground();

        // the upload zips and gzips the log file (the server here refuses it, so the package stays)
        File packed = new File(RadarFileConfig.getLogHomeDir().getParentFile(), "radar_log.zip.gz");
        for (int i = 0; i < 100 && !packed.exists(); i++) {
            Thread.sleep(50);
        }
        ZipInputStream zip = new ZipInputStream(new GZIPInputStream(new FileInputStream(packed)));
        assertEquals("log.json", new File(zip.getNextEntry().getName()).getName());
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = zip.read(buffer)) > 0; ) {
            content.write(buffer, 0, n);
        }
        zip.close();
        assertEquals(log.getLogId(), new JSONArray(content.toString("UTF-8")).getJSONObject(0).getString("logId"));
        assertFalse(RadarFileConfig.getLogStorageFile().exists());
    }
}
