/*
 * Reports the device's current connection as one of six labels: wifi, 2g, 3g, 4g, 5g or unknown.
 * The first getNetwork call with a non-null context computes the label through getNetworkInternal
 * and registers a connectivity-change receiver on Radar's context. From then on the receiver
 * refreshes the cached sNetworkType on each broadcast, and getNetwork just returns that cached
 * value.
 */
package com.galravan.radar.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.galravan.radar.core.Radar;

import java.util.concurrent.atomic.AtomicBoolean;

public class NetworkUtil {
    private static final String NET_WIFI = "wifi";
    private static final String NET_2G = "2g";
    private static final String NET_3G = "3g";
    private static final String NET_4G = "4g";
    private static final String NET_5G = "5g";
    private static final String NET_UNKNOWN = "unknown";

    /**
     * Flips to true exactly once, on the first call with a non-null context, so only one receiver
     * is registered even if several threads call at once.
     */
    private static final AtomicBoolean isInit = new AtomicBoolean(false);
    /**
     * Cached label returned by getNetwork, set once at initialisation and then again on each
     * connectivity broadcast.
     */
    private static String sNetworkType = NET_UNKNOWN;

    public static String getNetwork(Context context) {
        // A null context returns unknown without initialising, so a later call with a real context
        // can still set up the cache.
        if (context == null) {
            return NET_UNKNOWN;
        }
        //只有首次调用时才会为true
        if (!isInit.getAndSet(true)) {
            //请尽可能使用动态注册
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            sNetworkType = getNetworkInternal(context);
            // The receiver is registered on Radar.getContext() rather than on the caller's
            // context, and later calls use their own context only for the null check.
            Radar.getContext().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    sNetworkType = getNetworkInternal(context);
                }
            }, filter);
        }
        return sNetworkType;
    }

    private static String getNetworkInternal(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        try {
            // getActiveNetworkInfo can throw, for example a SecurityException when the
            // network-state permission is missing; any such failure leaves networkInfo null and
            // the method reports unknown.
            networkInfo = manager.getActiveNetworkInfo();
        } catch (Exception e) {
            //按无可用网络处理
        }
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                //是WIFI网络
                return NET_WIFI;
            }
            //是移动网络，如2G、3G、4G
            switch (networkInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:               //1xRTT
                case TelephonyManager.NETWORK_TYPE_CDMA:                //CDMA
                case TelephonyManager.NETWORK_TYPE_EDGE:                //EDGE
                case TelephonyManager.NETWORK_TYPE_GPRS:                //GPRS
                case TelephonyManager.NETWORK_TYPE_IDEN:                //IDEN
                case TelephonyManager.NETWORK_TYPE_GSM:                 //GSM
                    return NET_2G;
                case TelephonyManager.NETWORK_TYPE_UMTS:                //UMTS
                case TelephonyManager.NETWORK_TYPE_HSDPA:               //HSDPA
                case TelephonyManager.NETWORK_TYPE_HSPA:                //HSPA
                case TelephonyManager.NETWORK_TYPE_HSUPA:               //HSUPA
                case TelephonyManager.NETWORK_TYPE_EVDO_0:              //EVDO version 0
                case TelephonyManager.NETWORK_TYPE_EVDO_A:              //EVDO version A
                case TelephonyManager.NETWORK_TYPE_EVDO_B:              //EVDO version B
                case TelephonyManager.NETWORK_TYPE_EHRPD:               //eHRPD
                case TelephonyManager.NETWORK_TYPE_HSPAP:               //HSPA+
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:    //TD-SCDMA
                    return NET_3G;
                case TelephonyManager.NETWORK_TYPE_LTE:                 //LTE
                case TelephonyManager.NETWORK_TYPE_IWLAN :      //IWLAN
                    return NET_4G;
                case TelephonyManager.NETWORK_TYPE_NR:                  //NR
                    return NET_5G;
                default:
                    return NET_UNKNOWN;
            }
        }
        return NET_UNKNOWN;
    }

}
