/*
 * Application that ExampleRun's Robolectric config boots; its onCreate starts Radar with all five
 * kits.
 */
package com.galravan.radar.example;

import android.app.Application;

import com.galravan.radar.core.Radar;
import com.galravan.radar.core.RadarConfig;
import com.galravan.radar.lag.anr.ANRKit;
import com.galravan.radar.lag.lag.LagKit;
import com.galravan.radar.memory.alert.MemoryAlertKit;
import com.galravan.radar.memory.leak.MemoryLeakKit;
import com.galravan.radar.pagespeed.PageLaunchTimeKit;

/**
 * A host app: it starts Radar in its onCreate, as an app that ships the SDK does.
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // forceTurnOn opens every kit whatever ratios the server serves; the builder also sets the
        // version, debug logging and foreground leak analysis.
        Radar.with(new RadarConfig.Builder(this, "radar-example")
                .appVersionName("1.0")
                .appVersionCode(1)
                .kits(new LagKit(), new PageLaunchTimeKit(), new MemoryAlertKit(), new ANRKit(),
                        new MemoryLeakKit())
                .forceTurnOn(true)
                .printDebugLog(true)
                .analyzeLeakForeground(true)
                .build());
    }
}
