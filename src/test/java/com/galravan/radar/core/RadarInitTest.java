/*
 * Checks Radar.with's startup rules under Robolectric: kits start once when shouldOpen says so or
 * forceTurnOn is set, while a second call, a null config, a config built without kits(...) and a
 * start without the test pid are refused. It also checks how a blank user id and the user
 * attributes are kept. Each test resets the SDK's static state first, since it outlives a single
 * test.
 */
package com.galravan.radar.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galravan.radar.TestHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadarInitTest {

    /**
     * A kit whose switch is given by the test.
     */
    static class SwitchKit extends Kit {
        final boolean open;
        /**
         * Counts innerStart calls so a test can tell whether Radar started the kit and how often.
         */
        int starts;

        SwitchKit(boolean open) {
            this.open = open;
        }

        @Override
        public int getVersion() {
            return 1;
        }

        @Override
        public String getName() {
            return "SwitchKit";
        }

        @Override
        public boolean shouldOpen() {
            // Reads Radar.getConfig, so it only works once with has stored the config; forceTurnOn
            // opens even a kit built closed.
            return open || Radar.getConfig().isForceTurnOn();
        }

        @Override
        protected void innerStart() {
            starts++;
        }
    }

    @Before
    public void setUp() {
        // Radar keeps its state in statics, which would otherwise carry over from the previous
        // test.
        TestHost.reset();
    }

    @Test
    public void initOnceWithKitsStartedByTheirSwitch() {
        SwitchKit on = new SwitchKit(true);
        SwitchKit off = new SwitchKit(false);
        TestHost.start(TestHost.config(on, off).userId("u1").build());

        assertEquals("test-app", Radar.getAppId());
        assertEquals("u1", Radar.getConfig().getUserId());
        assertEquals(1, on.starts);
        assertEquals(0, off.starts);
        assertNotNull(Radar.getAllPagePath());

        // a second call is refused: the kits do not start again and the config stays
        RadarConfig second = TestHost.config(on).build();
        Radar.with(second);
        assertEquals(1, on.starts);
        // Identity check: the stored config is still the first one, not the one passed to the
        // refused call.
        assertTrue(Radar.getConfig() != second);
    }

    @Test
    public void forceTurnOnStartsAClosedKit() {
        SwitchKit off = new SwitchKit(false);
        TestHost.start(TestHost.config(off).forceTurnOn(true).build());
        assertEquals(1, off.starts);
    }

    @Test
    public void nullConfigAndConfigWithoutKitsAreRefused() {
        // start resets first, so the refused null config leaves getConfig null, not a config from
        // an earlier test.
        TestHost.start(null);
        assertNull(Radar.getConfig());
        TestHost.start(new RadarConfig.Builder(TestHost.app(), "a").build());
        assertNull(Radar.getConfig());
        assertNull(Radar.getAllPagePath());
    }

    @Test
    public void userIdAndUserAttributes() throws Exception {
        TestHost.start(TestHost.config().build());
        // A blank id is stored as "unknown".
        Radar.setUserId("  ");
        assertEquals("unknown", Radar.getConfig().getUserId());

        Radar.putUserKeyValue("k", "v");
        // The attributes come back as a copy: changing it leaves the stored value "v".
        JSONObject copy = Radar.getUserAttributes();
        copy.put("k", "changed");
        assertEquals("v", Radar.getUserAttributes().getString("k"));
    }

    @Test
    public void notTheMainProcessIsRefused() {
        TestHost.reset();
        // Unlike TestHost.start, no pid is set here, and the test expects with to refuse, leaving
        // getAllPagePath null.
        Radar.with(TestHost.config().build());
        assertFalse(Radar.getAllPagePath() != null);
    }
}
