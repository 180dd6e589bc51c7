/*
 * Decides which monitoring kinds (lag, page time, ANR, memory alert, memory leak) run on this
 * device by sampling server-supplied upload ratios, and keeps each decision in a private
 * preferences file. One lazily created instance holds two JSON objects: the server config, read
 * from preferences or fetched, and a local config that records per key whether it is open, the
 * rate used and when it was drawn. init must be called first; it loads both from preferences and
 * fills the set of open types read by isOpen, getOpenTypes and openKitCount. fetchServerConfig
 * later refreshes the server config, redraws decisions and persists them, so new draws only affect
 * the open set at a later init.
 */
package com.galravan.radar.core.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galravan.radar.core.Radar;
import com.galravan.radar.core.RadarConfig;
import com.galravan.radar.core.api.RadarAPI;
import com.galravan.radar.core.util.RadarDateUtil;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.core.util.RadarThreadUtil;
import com.galravan.radar.core.util.RadarUtil;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class loading makes
     * that creation happen once.
     */
    private static final class Holder{
        private static final ConfigManager INSTANCE = new ConfigManager();
    }

    private ConfigManager(){}

    public static ConfigManager getInstance(){
        return ConfigManager.Holder.INSTANCE;
    }

    /**
     * Preference keys under which the two JSON objects are stored as text.
     */
    private static final String KEY_LOCAL_CONFIG = "radar_local_config";
    private static final String KEY_SERVER_CONFIG = "radar_server_config";

    /**
     * Suffix appended to a ratio key to store when its on/off decision was last drawn; the other
     * suffixes used are _is_open and _rate.
     */
    private static final String KEY_PRE_TIME_MILLIS = "_previousCalculateTimeMillis";
    /**
     * Server keys holding the sampling ratio for each kind; each one also prefixes the per-key
     * entries in the local config.
     */
    private static final String KEY_MEMORY_LEAK = "memLeakUploadRatio";
    private static final String KEY_MEMORY_ALERT = "memPeakUploadRatio";
    private static final String KEY_LAG = "lagUploadRatio";
    private static final String KEY_ANR = "anrUploadRatio";
    private static final String KEY_PAGE_TIME = "slowUploadRatio";

    /**
     * Null until loading from preferences or a fetch succeeds; while null, readSwitchValue yields
     * 0.
     */
    private JSONObject mServerConfig;
    /**
     * Per-key decisions, created empty on first run when nothing is stored or the stored text
     * fails to parse; it must be non-null before isOpen(String) or tryUpdateConfig runs.
     */
    private volatile JSONObject mLocalConfigJson = null;
    /**
     * Set only when no local config existed and never reset, so it stays true for the life of this
     * instance.
     */
    private boolean mIsNewUser;

    /**
     * Kind codes 1 to 5 enabled by init calls; entries are only added, never removed.
     */
    private Set<Integer> openTypes = new HashSet<>();

    /**
     * Needs Radar's context to be available; every stored value lives in this one private
     * preferences file.
     */
    private SharedPreferences getSP(){
        Context context = Radar.getContext();
        return context.getSharedPreferences("radar_perform_sp", Context.MODE_PRIVATE);
    }

    public void init(Integer[] types){
        // Null or empty types leave all state unchanged.
        if(types == null || types.length == 0){
            return;
        }
        if (mLocalConfigJson == null) {
            SharedPreferences sp = getSP();
            String value = sp.getString(KEY_LOCAL_CONFIG, null);
            if (!TextUtils.isEmpty(value)) {
                try {
                    mLocalConfigJson = new JSONObject(value);
                } catch (Throwable thr) {
                    RadarDebugger.e(thr);
                }
            }
            // First run: start with an empty local config and return before any type is checked,
            // so this call opens nothing and fetches nothing; a later init on this instance sees
            // mIsNewUser true and can trigger a fetch.
            if (mLocalConfigJson == null) {
                mIsNewUser = true;
                mLocalConfigJson = new JSONObject();
                return;
            }
        }

        // The server config is only loaded here; the checks below use the local decisions already
        // drawn.
        if (mServerConfig == null) {
            SharedPreferences sp = getSP();
            String value = sp.getString(KEY_SERVER_CONFIG, null);
            if (!TextUtils.isEmpty(value)) {
                try {
                    mServerConfig = new JSONObject(value);
                } catch (Throwable thr) {
                    RadarDebugger.e(thr);
                }
            }
        }

        // 1: lag, 2: page time, 3: ANR, 4: memory alert, 5: memory leak
        for (Integer type : types) {
            // Unknown codes match no case and are ignored; because openTypes is a set, repeated
            // codes are harmless.
            switch (type.intValue()) {
                case 1:
                    if (enableLag()){
                        openTypes.add(1);
                    }
                    break;
                case 2:
                    if (enablePageTime()){
                        openTypes.add(2);
                    }
                    break;
                case 3:
                    if (enableANR()){
                        openTypes.add(3);
                    }
                    break;
                case 4:
                    if (enableMemoAlert()){
                        openTypes.add(4);
                    }
                    break;
                case 5:
                    if (enableMemoryLeak()){
                        openTypes.add(5);
                    }
                    break;
            }
        }
        RadarDebugger.d("openKits: " + openTypes.toString());

        // Fetch only when something is open; the callback passed does nothing.
        if (mIsNewUser && !openTypes.isEmpty()) {
            fetchServerConfig(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /**
     * Reflects only the kinds opened by init; a later fetch changes stored decisions but not this
     * set.
     */
    public boolean isOpen(int type){
        return openTypes.contains(type);
    }

    public Integer[] getOpenTypes(){
        // Returns a new array on each call, in the set's iteration order, which is not sorted.
        return openTypes.toArray(new Integer[]{});
    }

    public int openKitCount(){
        return openTypes.size();
    }

    /**
     * Skipped if init never created the local config; apply writes asynchronously.
     */
    private void saveLocalConfig() {
        if (mLocalConfigJson == null) {
            return;
        }
        RadarDebugger.d("save local config");
        SharedPreferences sp = getSP();
        sp.edit().putString(KEY_LOCAL_CONFIG, mLocalConfigJson.toString()).apply();
    }

    public void fetchServerConfig(final Runnable newUserCallback) {
        // The work goes through RadarThreadUtil and waits 10 seconds before the request; an
        // interrupted sleep is logged and the fetch still proceeds.
        RadarThreadUtil.run(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                try {
                    RadarDebugger.d("fetch server config");
                    JSONObject serverConfig = RadarAPI.getServerConfig();
                    // On failure the previous server config and decisions stay as they were.
                    if (serverConfig == null) {
                        RadarDebugger.d("fetch server config error");
                        return;
                    }

                    // Must be assigned before tryUpdateConfig, because readSwitchValue reads the
                    // rate from this field rather than from tryUpdateConfig's argument.
                    mServerConfig = serverConfig;
                    SharedPreferences sp = getSP();
                    sp.edit().putString(KEY_SERVER_CONFIG, serverConfig.toString()).apply();

                    // Each key may redraw its decision; all results are then persisted in one
                    // write.
                    tryUpdateConfig(KEY_MEMORY_LEAK, serverConfig);
                    tryUpdateConfig(KEY_MEMORY_ALERT, serverConfig);
                    tryUpdateConfig(KEY_LAG, serverConfig);
                    tryUpdateConfig(KEY_ANR, serverConfig);
                    tryUpdateConfig(KEY_PAGE_TIME, serverConfig);
                    saveLocalConfig();

                    // The callback runs on the main thread, and only for a new user.
                    if (newUserCallback != null && mIsNewUser) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                newUserCallback.run();
                            }
                        });
                    }

                } catch (Throwable e) {
                    // Any error while parsing, storing or updating is logged and swallowed.
                    RadarDebugger.printErrStackTrace(e);
                }
            }
        });
    }

    /**
     * Sample text listing server config keys with example values.
     */
    private static final String CONFIG_TEST = "{\n" +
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
     * Clamps the result to [0, 1]: a stored 1.5 gives 1 and -0.2 gives 0. With no server config
     * the result is 0, not defValue; defValue applies only when the key is missing. An empty key
     * gives 0.
     */
    private double readSwitchValue(String key, double defValue) {
        if (TextUtils.isEmpty(key)) {
            return 0;
        }

        double value = mServerConfig == null ? 0 : mServerConfig.optDouble(key, defValue);
        if (value < 0) {
            value = 0;
        }

        if (value > 1) {
            value = 1;
        }

        return value;
    }

    /**
     * Same rules without an upper bound: negatives become 0, and no server config gives 0.
     */
    private long readSwitchValue(String key, long defValue) {
        if (TextUtils.isEmpty(key)) {
            return 0;
        }

        long value = mServerConfig == null ? 0 : mServerConfig.optLong(key, defValue);
        if (value < 0) {
            value = 0;
        }

        return value;
    }

    /**
     * Draws on/off with probability percent, using as many decimal digits as Double.toString
     * prints. Example: 0.25 gives decimalCount 2, maxValue 100 and switchValue 25; nextInt(100)
     * opens when it is below 25, so about a quarter of calls return true. Values at or below 0
     * never open, and values at or above 1 always do.
     */
    private boolean isOpen(double percent) {
        if (percent <= 0) {
            return false;
        }

        if (percent >= 1) {
            return true;
        }



        String strValue = Double.toString(percent);
        int decimalCount = strValue.length() - strValue.indexOf('.') -1;
        int maxValue = (int) Math.pow(10, decimalCount);
        int switchValue = (int) (percent * maxValue);

        Random random = new Random();
        int randomValue = random.nextInt(maxValue);

        RadarDebugger.d("是否开启 switchValue=" + switchValue + "  randomValue=" + randomValue + "  percent=" + percent + "  decimalCount=" + decimalCount);

        return randomValue < switchValue;
    }

    /**
     * A force flag in RadarConfig overrides the stored decisions; otherwise the stored decision is
     * returned, or false when none is stored.
     */
    private boolean isOpen(String key) {
        RadarConfig config = Radar.getConfig();
        if (config != null && config.isForceTurnOn()) {
            return true;
        }
        return mLocalConfigJson.optBoolean(key + "_is_open");
    }

    /**
     * Redraws a key's decision only if the server has that key and either the last draw was on a
     * different day or the stored rate differs from the server's. Example: rate 0.5 stored today
     * with the server still at 0.5 keeps the old result; tomorrow, or after the server moves to
     * 0.3, a new draw replaces the result, time and rate.
     */
    private void tryUpdateConfig(String key, JSONObject serverConfigJson) {
        RadarDebugger.d("try update config, local config: %s", mLocalConfigJson.toString());
        boolean localOpen = mLocalConfigJson.optBoolean(key + "_is_open");
        boolean containServerRate = serverConfigJson != null && serverConfigJson.has(key);

        if (containServerRate) {
            long dateTimeMillis = mLocalConfigJson.optLong(key + KEY_PRE_TIME_MILLIS, 0);
            long currentTimeMillis = System.currentTimeMillis();
            double serverRate = readSwitchValue(key, 0.0);
            boolean isSameDate = RadarDateUtil.isSameDate(currentTimeMillis, dateTimeMillis);


            double localRate = mLocalConfigJson.optDouble(key + "_rate");
            RadarDebugger.d("key: %s, serverRate: %f, localRate: %f", key, serverRate, localRate);
            // A missing _rate entry forces a redraw, since optDouble then gives NaN.
            boolean isSameRate = mLocalConfigJson.has(key + "_rate") && RadarUtil.equal(localRate, serverRate);

            RadarDebugger.d(key + " isSameDate: " + isSameDate + " isSameRate: " + isSameRate);
            if (!isSameDate || !isSameRate) {
                boolean open = isOpen(serverRate);
                try {
                    RadarDebugger.d("update config for: " + key + ", from " + localOpen + " to: " + open);
                    mLocalConfigJson.put(key + "_is_open", open);
                    mLocalConfigJson.put(key + KEY_PRE_TIME_MILLIS, currentTimeMillis);
                    mLocalConfigJson.put(key + "_rate", serverRate);
                } catch (JSONException e) {
                    RadarDebugger.printErrStackTrace(e);
                }
            }
        }
    }

    /**
     * 是否开启内存泄露功能
     * @return true表示开启，false表示不开启
     */
    public boolean enableMemoryLeak() {
        return isOpen(KEY_MEMORY_LEAK);
    }

    /**
     * 是否开启内存预警功能
     * @return true表示开启，false表示不开启
     */
    public boolean enableMemoAlert() {
        return isOpen(KEY_MEMORY_ALERT);
    }

    /**
     * 是否开启卡顿检测功能
     * @return true表示开启，false表示不开启
     */
    public boolean enableLag() {
        return isOpen(KEY_LAG);
    }


    /**
     * 是否开启ANR检测功能
     * @return true表示开启，false表示不开启
     */
    public boolean enableANR() {
        boolean isOpenANR = false;
        RadarConfig config = Radar.getConfig();
        if (config != null && config.isForceTurnOnANR()) {
            isOpenANR = true;
        }
        // ANR has its own force flag in addition to the general one checked in isOpen(String).
        return isOpenANR || isOpen(KEY_ANR);
    }

    /**
     * 是否开启页面耗时检测功能
     * @return true表示开启，false表示不开启
     */
    public boolean enablePageTime() {
        return isOpen(KEY_PAGE_TIME);
    }

    /**
     * java memory Max Ratio
     * [0.4,0.9]
     * @return ratio clamped to [0.4,0.9]
     */
    public double JavaMemoryMaxRatio() {
        // Android 8.0 (API 26) and later read the _H key, earlier versions the _L key; with no
        // server config the value read is 0 and the clamp returns 0.4.
        double percent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            percent = readSwitchValue("memMaxRatioJava_L", 0.6);
        } else {
            percent = readSwitchValue("memMaxRatioJava_H", 0.4);
        }
        return Math.min(Math.max(0.4, percent), 0.9);
    }

    /**
     * native memory Max Ratio
     * [0.4,0.9]
     * @return ratio clamped to [0.4,0.9]
     */
    public double NativeMemoryMaxRatio() {
        double percent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            percent = readSwitchValue("memMaxRatioNative_L", 0.4);
        } else {
            percent = readSwitchValue("memMaxRatioNative_H", 0.6);
        }
        return Math.min(Math.max(0.4, percent), 0.9);
    }

    /**
     * lag time
     * @return at least 240
     */
    public long getLagTimeMillis() {
        // With no server config the read gives 0, so 240 is returned; larger server values pass
        // through unchanged.
        return Math.max(readSwitchValue("lag", 240L), 240L);
    }

    /**
     * page time
     * @return at least 200
     */
    public long getPageTimeMillis() {
        // Only the activity key is read, with the same floor behaviour as the lag time.
        return Math.max(readSwitchValue("activity", 200L), 200L);
    }


}
