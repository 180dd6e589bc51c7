/*
 * Reports the battery level from a singleton created on the first call to get. Below Lollipop it
 * registers for battery-changed broadcasts and caches the level they carry. From Lollipop on it
 * asks BatteryManager for the capacity on every call.
 */
package com.galravan.radar.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.galravan.radar.core.Radar;

public class RadarBattery {
    private static class Holder {
        private static RadarBattery battery = new RadarBattery();
    }

    public static RadarBattery get() {
        return Holder.battery;
    }

    /**
     * Raw EXTRA_LEVEL from the last broadcast, or 0 when that extra is missing or before any
     * broadcast has arrived.
     */
    private int battery;

    private RadarBattery() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            IntentFilter batteryIntentFilter = new IntentFilter();
            batteryIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

            BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    battery = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    RadarDebugger.d("battery update: " + battery);
                }
            };
            // Battery-changed is a sticky broadcast, so registering delivers the current level
            // soon after, without waiting for a change.
            Radar.getContext().registerReceiver(broadcastReceiver, batteryIntentFilter);
        }
    }

    /**
     * @return 电池电量
     */
    public int getBattery() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return battery;
        }

        BatteryManager manager = (BatteryManager) Radar.getContext().getSystemService(Context.BATTERY_SERVICE);
        // BATTERY_PROPERTY_CAPACITY is the remaining charge as a whole percentage, fetched anew on
        // each call.
        return manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }


}
