/*
 * Logs each switch to foreground or background, and on going to background asks the shared log
 * manager to upload the logs it has collected.
 */
package com.galravan.radar.core;

import com.galravan.radar.core.log.RadarLogManager;
import com.galravan.radar.core.pagepath.PageCallback;
import com.galravan.radar.core.util.RadarDebugger;

public class AppEventCallback implements PageCallback {
    @Override
    public void onAppForeground() {
        RadarDebugger.d("App goto foreground");
    }

    @Override
    public void onAppBackground() {
        RadarDebugger.d("App goto background");
        RadarLogManager.getInstance().upload();
    }
}
