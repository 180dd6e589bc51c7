/*
 * Static entry point for Radar. with validates a RadarConfig and stores it; in the main process it
 * then runs init once. init starts page tracking, the battery reader and every configured Kit,
 * fetches server config on a background thread and enables or disables the leak screens. Page
 * tracking drives the foreground state and passes app foreground and background events on to
 * registered PageCallbacks, uploading logs on each background switch. The other methods read this
 * shared static state, and setUserId and the user key-value calls do nothing until init has
 * finished.
 */
package com.galravan.radar.core;

import android.content.Context;
import android.text.TextUtils;

import com.galravan.radar.core.api.RadarAPI;
import com.galravan.radar.core.config.RadarSwitcher;
import com.galravan.radar.core.log.RadarLogManager;
import com.galravan.radar.core.pagepath.PageCallback;
import com.galravan.radar.core.pagepath.RadarPagePathKit;
import com.galravan.radar.core.util.RadarBattery;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.core.util.RadarThreadUtil;
import com.galravan.radar.core.util.RadarUtil;
import com.galravan.radar.memory.leak.view.LeakDetailActivity;
import com.galravan.radar.memory.leak.view.LeakListActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Radar 的入口类，负责初始化，和其他业务类调用
 */
public class Radar {

    /**
     * 是否已经初始化
     */
    private static volatile boolean inited = false;

    /**
     * 初始化时的配置类，使用 Builder 的模式构建
     */
    private static RadarConfig mConfig;

    /**
     * Activity 页面管理器
     */
    private static RadarPagePathKit pagePathKit;

    /**
     * 业务方注册的应用前后台切换回调
     */
    private static List<PageCallback> pageCallbacks = new CopyOnWriteArrayList<>();

    /**
     * False until page tracking reports the first foreground switch; only the callback created in
     * init changes it.
     */
    private static boolean appForeground;

    /**
     * 应用启动时间，在 Radar 初始化时记录
     */
    private static long appStartTimeMills;

    /**
     * 存放用户自定义键值对
     */
    private static JSONObject userAttributes = new JSONObject();

    /**
     * 初始化 Radar
     * 
     * @param config：初始化需要的配置信息，包括各种监控的类，比如 Leak 等
     */
    public static void with(RadarConfig config) {
        // The log sink and debug flag are applied before validation, so the error below is printed
        // through the caller's logger; a null config clears the sink and turns debug output off.
        RadarDebugger.sLogImpl = config == null ? null : config.getLogImpl();
        RadarDebugger.setDebuggable(config == null ? false : config.isPrintDebugLog());
        if (config == null || config.getKits() == null) {
            RadarDebugger.e("Radar config error!");
            return;
        }

        // inited is set only after a full init, so a config rejected above or stopped by the
        // process check below can be followed by another with call.
        if (inited) {
            RadarDebugger.e("Can not init Radar again");
            return;
        }

        RadarDebugger.e("当前进程名字 " + RadarUtil.getCurrentProcessName(config.getContext()));
        // The config is stored before the process check, so getConfig, getContext and getAppId
        // work in secondary processes even though nothing is started there.
        mConfig = config;
        if (!RadarUtil.isInMainProcess(config.getContext())) {
            RadarDebugger.e("非主进程不能开启 Radar ");
            return;
        }

        long start = System.currentTimeMillis();
        RadarDebugger.e("Radar init start");
        init();
        // Set only after init returns, so setUserId and putUserKeyValue ignore calls made while
        // init is still running.
        inited = true;
        RadarDebugger.e("Radar init finished time cost=" + (System.currentTimeMillis() - start));
    }

    /**
     * 初始化 Radar 组件
     */
    @SuppressWarnings("ConstantConditions")
    private static void init() {
        // The start time is taken when init runs, not when the process starts;
        // getAppStartTimeMills returns this value.
        appStartTimeMills = System.currentTimeMillis();

        pagePathKit = new RadarPagePathKit(new PageCallback() {

            /**
             * App 回到前台时调用
             */
            @Override
            public void onAppForeground() {
                RadarDebugger.d("App goto foreground");

                appForeground = true;

                // pageCallbacks is a CopyOnWriteArrayList, so a callback that registers or
                // unregisters during this loop does not break it; the loop walks the list as it
                // was when the loop began.
                for (PageCallback callback : pageCallbacks) {
                    if (callback != null) {
                        callback.onAppForeground();
                    }
                }
            }

            /**
             * App 进入 后台时调用
             */
            @Override
            public void onAppBackground() {
                appForeground = false;

                RadarDebugger.d("App goto background");

                // 进入后台时上传日志
                RadarLogManager.getInstance().upload();

                // Pending logs are uploaded before registered callbacks hear of the background
                // switch.
                for (PageCallback callback : pageCallbacks) {
                    if (callback != null) {
                        callback.onAppBackground();
                    }
                }
            }
        });
        pagePathKit.start();

        // 初始化电量信息
        RadarBattery.get();

        // Kits start synchronously on the calling thread, in the order given to the Builder; null
        // entries are skipped, and each Kit still applies its own shouldOpen check.
        for (Kit kit : mConfig.getKits()) {
            if (kit != null) {
                kit.start();
            }
        }

        // The server config fetch runs off the calling thread, so with returns before it finishes;
        // a null response means nothing is saved.
        RadarThreadUtil.run(new Runnable() {

            @Override
            public void run() {
                RadarDebugger.d("开始拉取配置");
                JSONObject object = RadarAPI.getServerConfig();
                if (object != null) {
                    RadarSwitcher.saveServerConfig(object.toString());
                }
            }
        });

        // 根据配置启用或禁用 Leak 展示页面
        if (mConfig.isAnalyzeLeakForeground()) {
            // Both leak screens are set on every init from the config flag, enabled when
            // analyzeLeakForeground is true and disabled otherwise.
            RadarUtil.setEnabledBlocking(mConfig.getContext(), LeakListActivity.class, true);
            RadarUtil.setEnabledBlocking(mConfig.getContext(), LeakDetailActivity.class, true);
        } else {
            RadarUtil.setEnabledBlocking(mConfig.getContext(), LeakListActivity.class, false);
            RadarUtil.setEnabledBlocking(mConfig.getContext(), LeakDetailActivity.class, false);
        }
    }


    /**
     * 设置用户 Id
     */
    public static void setUserId(String userId) {
        // Ignored before init. A null or blank id such as "  " is stored as "unknown", and the
        // value goes into the stored config through its package-private setter.
        if (!inited) {
            return;
        }

        if (userId == null || TextUtils.isEmpty(userId.trim())) {
            userId = "unknown";
        }

        getConfig().setUserId(userId);
    }


    /**
     * 获取配置信息
     */
    public static RadarConfig getConfig() {
        return mConfig;
    }

    /**
     * 获取上一个 Activity 的名字
     */
    public static String getLastActivityName() {
        // Like the three getters below, this returns null before init or in a non-main process,
        // where pagePathKit is never created.
        return pagePathKit != null ? pagePathKit.getLastActivityName() : null;
    }

    /**
     * 获取上一个完整的 Activity 名字
     */
    public static String getLastActivityCompleteName() {
        return pagePathKit != null ? pagePathKit.getLastActivityCompleteName() : null;
    }

    /**
     * 获取所有页面列表
     */
    public static JSONArray getAllPagePath() {
        return pagePathKit != null ? pagePathKit.getAllPaths() : null;
    }

    /**
     * 获取 Activity 生命周期对应的记录
     */
    public static String[] getActivityRecords() {
        return pagePathKit != null ? pagePathKit.getActivityRecords() : null;
    }

    /**
     * 判断当前应用是否处于前台
     */
    public static boolean isAppForeground() {
        return appForeground;
    }

    /**
     * 获取应用启动时间
     */
    public static long getAppStartTimeMills() {
        return appStartTimeMills;
    }

    /**
     * 获取 Context 实例
     */
    public static Context getContext() {
        // Reads the stored config without a null check, so with must already have been given a
        // non-null config; that holds in non-main processes too.
        return mConfig.getContext();
    }

    /**
     * 获取 AppId
     */
    public static String getAppId() {
        return mConfig.getAppId();
    }

    /**
     * 添加页面生命周期感知，通过 PageCallback 接口回调
     */
    public synchronized static void registerPageCallback(PageCallback callback) {
        // Synchronized so the contains check and the add cannot interleave with another
        // registration; null callbacks and ones already registered (compared by equals) are
        // ignored.
        if (callback == null) {
            return;
        }

        if (!pageCallbacks.contains(callback)) {
            pageCallbacks.add(callback);
        }
    }

    /**
     * 取消页面生命周期感知
     */
    public synchronized static void unRegisterPageCallback(PageCallback callback) {
        pageCallbacks.remove(callback);
    }

    /**
     * 添加用户自定义键值对
     *
     * @param key：键
     * @param value：值
     */
    public synchronized static void putUserKeyValue(String key, String value) {
        // Dropped before init. org.json replaces the value of an existing key, and a null value
        // removes the key.
        if (!inited) {
            RadarDebugger.d("putUserKeyValue error, crash collector do not initialized");
            return;
        }

        try {
            userAttributes.put(key, value);
        } catch (JSONException e) {
            RadarDebugger.printStackTraces(e);
        }
    }

    /**
     * 添加用户自定义键值对
     *
     * @param key：键
     * @param value：值
     */
    public synchronized static void putUserKeyValue(String key, Number value) {
        // Same rules as the String version; in addition, a NaN or infinite value makes put throw,
        // and the exception is logged and the pair dropped.
        if (!inited) {
            RadarDebugger.d("putUserKeyValue error, crash collector do not initialized");
            return;
        }

        try {
            userAttributes.put(key, value);
        } catch (JSONException e) {
            RadarDebugger.printStackTraces(e);
        }
    }

    /**
     * 获取用户自定义属性，用 Json 形式返回回去
     */
    public synchronized static JSONObject getUserAttributes() {
        JSONObject jsonObject;

        try {
            // Round-trips through a string so the caller gets a separate copy that cannot change
            // the stored attributes. The method shares the lock of the put methods, so a copy
            // never sees a half-applied put.
            jsonObject = new JSONObject(userAttributes.toString());
        } catch (JSONException e) {
            // 解析失败时返回空对象
            jsonObject = new JSONObject();
        }

        return jsonObject;
    }


}
