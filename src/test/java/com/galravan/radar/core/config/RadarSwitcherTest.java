package com.galravan.radar.core.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galravan.radar.PerfServerRule;
import com.galravan.radar.TestHost;
import com.galravan.radar.core.util.RadarIOUtils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Radar.with fetches the switch config from the performance-server stand-in, RadarSwitcher
 * rolls each monitor out by its ratio.
 */
@RunWith(RobolectricTestRunner.class)
public class RadarSwitcherTest {
    @Rule
    public PerfServerRule perf = new PerfServerRule();

    private void serve(String config) {
        RadarIOUtils.writeStr(new File(perf.data, "client-config.json"), config, false);
    }

    /**
     * (Re)starts the SDK and waits for its config fetch, the n-th the stand-in receives.
     */
    private JSONObject start(boolean forceTurnOn, int fetch) throws Exception {
        TestHost.start(TestHost.config().forceTurnOn(forceTurnOn).build());
        File request = new File(perf.data, "config-requests/" + fetch + ".json");
        TestHost.awaitFile(request);
        return new JSONObject(RadarIOUtils.readStr(request));
    }

    @Test
    public void servedConfigOpensByRatioAndSetsClampedThresholds() throws Exception {
        serve("{\"lagUploadRatio\":1,\"anrUploadRatio\":0,\"slowUploadRatio\":1,\"memPeakUploadRatio\":0,"
                + "\"memLeakUploadRatio\":1,\"lag\":100,\"activity\":350,"
                + "\"memMaxRatioJava_H\":0.95,\"memMaxRatioNative_H\":0.2}");
        JSONObject request = start(false, 1);
        assertEquals("test-app", request.getString("appId"));
        assertEquals("0", request.getString("lagStart"));

        assertTrue(RadarSwitcher.enableLag());
        assertFalse(RadarSwitcher.enableANR());
        assertTrue(RadarSwitcher.enablePageTime());
        assertFalse(RadarSwitcher.enableMemoAlert());
        assertTrue(RadarSwitcher.enableMemoryLeak());
        assertEquals(240, RadarSwitcher.getLagTimeMillis());
        assertEquals(350, RadarSwitcher.getPageTimeMillis());
        assertEquals(0.9, RadarSwitcher.JavaMemoryMaxRatio(), 1e-9);
        assertEquals(0.4, RadarSwitcher.NativeMemoryMaxRatio(), 1e-9);
    }

    @Test
    public void switchIsClosedOnFirstUseThenReadBackUntilANewDayOrAChangedRatio() throws Exception {
        serve("{\"lagUploadRatio\":1}");
        start(false, 1);
        // a switch never drawn is closed on its first use, which draws it
        ReflectionHelpers.setStaticField(RadarSwitcher.class, "localConfigJson", new JSONObject());
        assertFalse(RadarSwitcher.enableLag());
        assertTrue(RadarSwitcher.enableLag());

        // the same day and ratio read the stored draw back; a new day draws again for the next use
        JSONObject local = ReflectionHelpers.getStaticField(RadarSwitcher.class, "localConfigJson");
        local.put("lagUploadRatio_is_open", false);
        assertFalse(RadarSwitcher.enableLag());
        local.put("lagUploadRatio_previousCalculateTimeMillis", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        assertFalse(RadarSwitcher.enableLag());
        assertTrue(RadarSwitcher.enableLag());

        // the next start reads the stored draw back, and the changed ratio it fetches draws again
        serve("{\"lagUploadRatio\":0}");
        assertEquals("1", start(false, 2).getString("lagStart"));
        assertFalse(RadarSwitcher.enableLag());
    }

    @Test
    public void fractionalRatioOpensThatShareOfUsers() throws Exception {
        serve("{\"lagUploadRatio\":0.1}");
        start(false, 1);
        int open = 0;
        for (int user = 0; user < 2000; user++) {
            // a new user: the first use draws, the second reads the draw back
            ReflectionHelpers.setStaticField(RadarSwitcher.class, "localConfigJson", new JSONObject());
            RadarSwitcher.enableLag();
            open += RadarSwitcher.enableLag() ? 1 : 0;
        }
        // 10% is 200 of 2000 (three standard deviations: 40)
        assertTrue(String.valueOf(open), open > 140 && open < 260);
    }

    @Test
    public void failedFetchKeepsTheSavedConfig() throws Exception {
        serve("{\"lagUploadRatio\":1,\"lag\":500}");
        start(false, 1);
        // the stand-in has no config to serve and refuses the next fetch
        new File(perf.data, "client-config.json").delete();
        start(false, 2);
        assertTrue(RadarSwitcher.enableLag());
        assertEquals(500, RadarSwitcher.getLagTimeMillis());
    }

    @Test
    public void forceTurnOnOpensEveryMonitor() throws Exception {
        serve("{\"lagUploadRatio\":0,\"anrUploadRatio\":0,\"slowUploadRatio\":0,\"memPeakUploadRatio\":0,"
                + "\"memLeakUploadRatio\":0}");
        start(true, 1);
        assertTrue(RadarSwitcher.enableLag());
        assertTrue(RadarSwitcher.enableANR());
        assertTrue(RadarSwitcher.enablePageTime());
        assertTrue(RadarSwitcher.enableMemoAlert());
        assertTrue(RadarSwitcher.enableMemoryLeak());
    }
}
