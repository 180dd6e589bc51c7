/*
 * Decides per monitoring feature whether it runs on this device, by a random draw against a
 * rollout rate from the server config, and reads numeric thresholds from that same config. Two
 * JSON objects are cached in volatile static fields and backed by one SharedPreferences file: the
 * server config as received, and a local record holding each key's last result, draw time and
 * rate. A key's result is kept until the calendar date or the server rate changes; then it is
 * redrawn and saved, but the call that redraws still returns the earlier result. Radar's context
 * must be set before any method is called, since every cache load goes through getSP.
 */
package com.galravan.radar.core.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.galravan.radar.core.Radar;
import com.galravan.radar.core.RadarConfig;
import com.galravan.radar.core.util.RadarDateUtil;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.core.util.RadarUtil;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 监控项开关类
 */
public class RadarSwitcher {
    //测试开关配置
    private final static String  CONFIG_TEST="{\n" +
            "\"lag\": 240, //卡顿耗时\n" +
            "\"activity\": 200, //activity打开耗时\n" +
            "\"fragment\": 120, //fragment加载耗时\n" +
            "\"controller\": 400, //controller打开耗时单位:ms\n" +
            "\"memMaxRatioJava_L\": 0.6, //java内存峰值百分比，8.0以下系统\n" +
            "\"memMaxRatioJava_H\": 0.4, //java内存峰值百分比，8.0以上系统\n" +
            "\"memMaxRatioNative_L\": 0.4, //native内存峰值阈值百分比，8.0以下系统\n" +
            "\"memMaxRatioNative_H\": 0.6, //native内存峰值阈值百分比，8.0以上系统\n" +
            "\"memMaxRatioiOS\": 0.4, //iOS内存峰值阈值百分比\n" +
            "\"memMaxChunk\": 50, //iOS大内存分配值阈值,单位:MB\n" +
            "\"lagUploadRatio\": 1, //卡顿/anr放量百分比\n" +
            "\"slowUploadRatio\": 1, //慢交互放量百分比\n" +
            "\"memPeakUploadRatio\": 1, //内存峰值放量百分比\n" +
            "\"memLeakUploadRatio\": 1, //内存泄露放量百分比\n" +
            "\"memChunkUploadRatio\": 1, //大内存放量百分比\n" +
            "\"anrUploadRatio\": 1 //大内存放量百分比\n" +
            "}";
    /**
     * All persisted state lives in this one private preferences file; a null Radar context throws
     * here.
     */
    private static SharedPreferences getSP() {
        Context context = Radar.getContext();
        return context.getSharedPreferences("radar_perform_sp", Context.MODE_PRIVATE);
    }

    private static final String KEY_SWITCH = "radar_all_configs";
    private static final String KEY_LOCAL_CONFIG = "radar_local_config";
    /**
     * Suffix added to a switch key for its draw timestamp; "_is_open" and "_rate" are the other
     * two per-key suffixes used in the local record.
     */
    private static final String KEY_PRE_TIME_MILLIS = "_previousCalculateTimeMillis";
    /**
     * Null means not loaded yet; the getters fill these lazily from preferences on first use.
     */
    private static volatile JSONObject serverConfigJson = null;
    private static volatile JSONObject localConfigJson = null;

    /**
     * 保存服务器配置
     */
    public static void saveServerConfig(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            // The new config replaces the cached one, so the refresh below draws with it. A parse
            // failure returns before anything is written.
            serverConfigJson = new JSONObject(json);
        } catch (JSONException e) {
            RadarDebugger.printStackTraces(e);
            return;
        }
        SharedPreferences sp = getSP();
        // The raw string is persisted so a later process start can rebuild the cache in
        // getServerConfigJson.
        sp.edit().putString(KEY_SWITCH, json).apply();
        // 刷新各项本地开关
        enableLag();
        enableANR();
        enableMemoAlert();
        enableMemoryLeak();
        enablePageTime();
    }

    /**
     * 保存本地开关配置
     */
    private static void saveLocalConfig(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            // The cache is replaced only when null; isOpen already edits the cached object in
            // place, so here only the preference string needs writing.
            if (localConfigJson == null) {
                localConfigJson = new JSONObject(json);
            }
        } catch (JSONException e) {
            RadarDebugger.printStackTraces(e);
            return;
        }
        SharedPreferences sp = getSP();
        sp.edit().putString(KEY_LOCAL_CONFIG, json).apply();
    }

    private static JSONObject getServerConfigJson() {
        // A missing or unparsable stored string leaves an empty object, so this never returns null
        // and lookups fall back to their defaults.
        if (serverConfigJson == null) {
            SharedPreferences sp = getSP();
            String str = sp.getString(KEY_SWITCH, null);
            if (!TextUtils.isEmpty(str)) {
                try {
                    serverConfigJson = new JSONObject(str);
                } catch (Throwable throwable) {
                    RadarDebugger.e(throwable);
                }
            }
            if (serverConfigJson == null) {
                serverConfigJson = new JSONObject();
            }
        }
        return serverConfigJson;
    }

    private static JSONObject getLocalConfigJson() {
        // Same lazy load as the server cache, for the per-key draw record.
        if (localConfigJson == null) {
            SharedPreferences sp = getSP();
            String str = sp.getString(KEY_LOCAL_CONFIG, null);
            if (!TextUtils.isEmpty(str)) {
                try {
                    localConfigJson = new JSONObject(str);
                } catch (Throwable throwable) {
                    RadarDebugger.e(throwable);
                }
            }
            if (localConfigJson == null) {
                localConfigJson = new JSONObject();
            }
        }
        return localConfigJson;
    }

    /**
     * Rates are clamped to [0, 1]: 1.5 becomes 1, -0.2 becomes 0, and a missing key gives the
     * default.
     */
    private static double readSwitchValue(String key, double defaultValue) {
        if (TextUtils.isEmpty(key)) {
            return 0;
        }

        double value = getServerConfigJson().optDouble(key, defaultValue);
        if (value < 0) {
            value = 0;
        }
        if (value > 1) {
            value = 1;
        }
        return value;
    }

    /**
     * Long values are only floored at 0; there is no upper bound.
     */
    private static long readSwitchValue(String key, long defaultValue) {
        if (TextUtils.isEmpty(key)) {
            return 0;
        }

        long value = getServerConfigJson().optLong(key, defaultValue);
        if (value < 0) {
            value = 0;
        }
        return value;
    }

    /**
     * 是否允许打开，根据百分比配置值及范围，取随机数
     *
     * @param totalPercent 【0 - 1】
     * @return true: 打开; false: 关闭
     */
    private static boolean isOpen(double totalPercent) {
        // Values at or beyond the ends are decided without a draw, so the digit counting below
        // handles only rates strictly between 0 and 1.
        if (totalPercent <= 0) {
            return false;
        }

        if (totalPercent >= 1) {
            return true;
        }

        // The precision of the draw follows the number of decimal digits in the printed value. For
        // 0.25 there are two digits, so maxRandomValue is 100 and designedValue is 25. random
        // falls in 0..99, and the < test passes for 25 of the 100 values.
        String desVal = Double.toString(totalPercent);
        int index = desVal.indexOf('.');
        int decimalCount = desVal.length() - index - 1;
        int maxRandomValue = (int) Math.pow(10, decimalCount);
        int designedValue = (int) Math.round(totalPercent * maxRandomValue);
        int random = new Random().nextInt(maxRandomValue);
        RadarDebugger.d("是否开启 switchValue=" + designedValue + "  randomValue=" + random +
                "  percent=" + totalPercent + "  decimalCount=" + decimalCount);
        return random < designedValue;
    }

    /**
     * 判断开关是否打开，根据上次计算日期和配置值是否一致，不同则重新计算开关并保存下来
     *
     * @param key 本地开关对应的 key
     * @return true:打开;false:关闭
     */
    private static boolean isOpen(String key) {
        // Forced-on config returns true without reading or writing any stored state.
        RadarConfig radarConfig = Radar.getConfig();
        if (radarConfig != null && radarConfig.isForceTurnOn()) {
            return true;
        }
        JSONObject localConfig = getLocalConfigJson();
        JSONObject serverConfig = getServerConfigJson();

        // A timestamp of 0 means this key has never been drawn on this device.
        long previousCalculateTimeMillis =
                localConfig.optLong(key + KEY_PRE_TIME_MILLIS, 0);
        long currentTimeMillis = System.currentTimeMillis();

        // containServerRate tells an absent key apart from an explicit 0; serverRate reads as 0 in
        // both cases.
        boolean containServerRate = serverConfig.has(key);
        double serverRate = readSwitchValue(key, 0.0);
        boolean isOpen = false;
        // 是否需要重新计算
        boolean recalculate = false;
        // The first query always returns false; a draw happens only if the server supplies the
        // key, otherwise the key stays undrawn and keeps returning false.
        if (previousCalculateTimeMillis == 0) {
            // 首次计算时本次返回关闭
            isOpen = false;
            recalculate = containServerRate;
            RadarDebugger.d("isOpen: new user return close");
        } else {
            isOpen = localConfig.optBoolean(key + "_is_open");
            RadarDebugger.d("isOpen: return local config: " + isOpen);
            // 日期不相同或是开关放量改变，则重新计算放量
            boolean sameDate = RadarDateUtil.isSameDate(currentTimeMillis,
                    previousCalculateTimeMillis);
            // sameRate is false when either side lacks the rate, so an earlier draw is redone on
            // each call while the server omits the key. Example: rate 0.5 drawn yesterday, still
            // 0.5 today, gives sameDate false and a redraw.
            boolean sameRate = localConfig.has(key + "_rate") && containServerRate
                    && RadarUtil.equal(localConfig.optDouble(key + "_rate"), serverRate);
            RadarDebugger.d(key + " isSameDate: " + sameDate + " isSameRate: " + sameRate);
            recalculate = !sameDate || !sameRate;
        }
        // The new result, time and rate are stored, but the earlier isOpen is returned. Example:
        // with server rate 1 the first call returns false and stores true; the next call returns
        // true.
        if (recalculate) {
            boolean open = isOpen(serverRate);
            try {
                RadarDebugger.d("update config for: " + key + ", from " + isOpen + " to: " + open);
                localConfig.put(key + "_is_open", open);
                localConfig.put(key + KEY_PRE_TIME_MILLIS, currentTimeMillis);
                localConfig.put(key + "_rate", serverRate);
                saveLocalConfig(localConfig.toString());
            } catch (JSONException e) {
                RadarDebugger.printErrStackTrace(e);
            }
        }
        return isOpen;
    }

    /**
     * 内存泄露是否开启配置
     *
     * @return bool值
     */
    public static boolean enableMemoryLeak() {
        // Each enable method maps a feature to its server rate key and defers to isOpen.
        return isOpen("memLeakUploadRatio");
    }

    /**
     * 内存峰值是否开启配置
     *
     * @return bool值
     */
    public static boolean enableMemoAlert() {
        return isOpen("memPeakUploadRatio");
    }

    /**
     * 启动卡顿监控是否开启配置
     *
     * @return bool值
     */
    public static boolean enableLag() {
        return isOpen("lagUploadRatio");
    }

    /**
     * ANR监控是否开启配置
     *
     * @return bool值
     */
    public static boolean enableANR() {
        return isOpen("anrUploadRatio");
    }

    /**
     * 启动页面/fragment加载时间监控是否开启配置
     *
     * @return bool值
     */
    public static boolean enablePageTime() {
        // Page load timing is governed by the "slowUploadRatio" key.
        return isOpen("slowUploadRatio");
    }

    /**
     * java内存阈值,从服务端配置读取
     *
     * @return [0.4 0.9]
     */
    public static double JavaMemoryMaxRatio() {
        double tmpRatio;
        // Below Android O (API 26) the _L key is read, otherwise the _H key. The [0, 1] value is
        // then held to [0.4, 0.9]: a server 0.95 gives 0.9, and a missing key on O or later gives
        // 0.4.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            tmpRatio = readSwitchValue("memMaxRatioJava_L", 0.6);
        } else {
            tmpRatio = readSwitchValue("memMaxRatioJava_H", 0.4);
        }

        return Math.min(Math.max(0.4, tmpRatio), 0.9);
    }

    /**
     * native内存阈值,从服务端配置读取
     *
     * @return [0.4 0.9]
     */
    public static double NativeMemoryMaxRatio() {
        double tmpRatio;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Same SDK split and [0.4, 0.9] bounds as the Java ratio, with defaults of 0.4 below O
            // and 0.6 from O on.
            tmpRatio = readSwitchValue("memMaxRatioNative_L", 0.4);
        } else {
            tmpRatio = readSwitchValue("memMaxRatioNative_H", 0.6);
        }

        return Math.min(Math.max(0.4, tmpRatio), 0.9);
    }

    /**
     * 卡顿阈值,从服务端配置读取
     *
     * @return 毫秒，不小于240ms
     */
    public static long getLagTimeMillis() {
        // Server values under 240 are raised: 100 gives 240, while 500 stays 500.
        return Math.max(readSwitchValue("lag", 240L), 240L);
    }


    /**
     * 页面加载时间阈值,从服务端配置读取
     *
     * @return 毫秒，不小于200ms
     */
    public static long getPageTimeMillis() {
        // The page threshold comes from the "activity" key only, with a floor of 200 ms.
        return Math.max(readSwitchValue("activity", 200L), 200L);
    }
}
