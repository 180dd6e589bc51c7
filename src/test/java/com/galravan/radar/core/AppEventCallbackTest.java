package com.galravan.radar.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galravan.radar.TestHost;
import com.galravan.radar.core.log.RadarLogManager;
import com.galravan.radar.core.util.RadarFileConfig;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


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
        String uploaded = TestHost.awaitUploadedLogs(5).get("log.json");
        assertEquals(log.getLogId(), new JSONArray(uploaded).getJSONObject(0).getString("logId"));
        assertFalse(RadarFileConfig.getLogStorageFile().exists());
    }
}
