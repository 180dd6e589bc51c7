package com.galravan.radar.example;

import android.app.Application;

import com.galravan.radar.core.Radar;
import com.galravan.radar.core.RadarConfig;

/**
 * A host app: it starts Radar in its onCreate, as an app that ships the SDK does.
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Radar.with(new RadarConfig.Builder(this, "radar-example")
                .appVersionName("1.0")
                .appVersionCode(1)
                .kits()
                .forceTurnOn(true)
                .printDebugLog(true)
                .analyzeLeakForeground(true)
                .build());
    }
}
