/*
 * Handles a broadcast by logging it and handing the leak-count click to the shared
 * LeakNotificationManager instance.
 */
package com.galravan.radar.memory.leak.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galravan.radar.core.util.RadarDebugger;

public class LeakNotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RadarDebugger.d("LeakNotificationBroadcastReceiver on leak count notification clicked");
        // The intent's contents are ignored, so every received broadcast triggers the same
        // handler.
        LeakNotificationManager.getInstance().onLeakCountClick();

    }
}
