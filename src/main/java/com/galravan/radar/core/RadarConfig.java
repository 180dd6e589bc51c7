/*
 * Holds the settings passed to Radar.with, built through the nested Builder. The Builder collects
 * values with chained setters, and build copies them into a new RadarConfig. After that only
 * userId can change, through a package-private setter used by Radar.setUserId; every other field
 * is read-only through getters.
 */
package com.galravan.radar.core;

import android.content.Context;

/**
 * 初始化时的配置类
 */
public class RadarConfig {

    /**
     * Context 实例
     */
    private Context context;

    /**
     * 应用id
     */
    private String appId;

    /**
     * 用户ID
     */
    private String userId;

    /**
     * 渠道号
     */
    private String channel;

    /**
     * 应用版本的数字表示
     */
    private long appVersionCode;

    /**
     * 应用的版本名称
     */
    private String appVersionName;

    /**
     * 监控的项目实例
     */
    private Kit[] kits;

    /**
     * 页面名称提供者
     */
    private IPageNameProvider pageNameProvider;

    /**
     * log
     */
    private ILog logImpl;

    /**
     * 强制开启
     */
    private boolean forceTurnOn;

    /**
     * 是否打印Debug 日志
     */
    private boolean printDebugLog;

    /**
     * 是否在前台分析 Leak
     */
    private boolean analyzeLeakForeground;

    /**
     * 是否在前台分析 Lag
     */
    private boolean analyzeLagForeground;

    /**
     * Copies each Builder field at build time, so later Builder calls don't change a config
     * already built; the kits array itself is shared, not copied.
     */
    private RadarConfig(Builder builder) {
        context = builder.context;
        appId = builder.appId;
        userId = builder.userId;
        channel = builder.channel;
        appVersionCode = builder.appVersionCode;
        appVersionName = builder.appVersionName;
        kits = builder.kits;
        pageNameProvider = builder.pageNameProvider;
        logImpl = builder.logImpl;
        forceTurnOn = builder.forceTurnOn;
        printDebugLog = builder.printDebugLog;
        analyzeLeakForeground = builder.analyzeLeakForeground;
        analyzeLagForeground = builder.analyzeLagForeground;
    }

    /**
     * Package-private, so only code in this package, such as Radar.setUserId, can change the user
     * id after build.
     */
    void setUserId(String userId) {
        this.userId = userId;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public String getUserId() {
        return userId;
    }

    public String getChannel() {
        return channel;
    }

    public long getAppVersionCode() {
        return appVersionCode;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    /**
     * Null if the Builder's kits method was never called, which makes Radar.with reject the
     * config.
     */
    public Kit[] getKits() {
        return kits;
    }

    public IPageNameProvider getPageNameProvider() {
        return pageNameProvider;
    }

    public ILog getLogImpl() {
        return logImpl;
    }

    public boolean isForceTurnOn() {
        return forceTurnOn;
    }

    public boolean isPrintDebugLog() {
        return printDebugLog;
    }

    public boolean isAnalyzeLeakForeground() {
        return analyzeLeakForeground;
    }

    public boolean isAnalyzeLagForeground() {
        return analyzeLagForeground;
    }

    /**
     * RadarConfig 的创建类，使用 Builder 的方式构造
     */
    public static final class Builder {

        /**
         * Context 实例
         */
        private Context context;

        /**
         * 应用id
         */
        private String appId;

        /**
         * 用户ID
         */
        private String userId;

        /**
         * 渠道号
         */
        private String channel;

        /**
         * 应用版本的数字表示
         */
        private long appVersionCode = -1;

        /**
         * 应用的版本名称
         */
        private String appVersionName;

        /**
         * 监控的项目实例
         */
        private Kit[] kits;

        /**
         * 页面名称提供者
         */
        private IPageNameProvider pageNameProvider;

        /**
         * log
         */
        private ILog logImpl;

        /**
         * 强制开启
         */
        private boolean forceTurnOn;

        /**
         * 是否打印Debug 日志
         */
        private boolean printDebugLog;

        // 是否前台分析 Leak
        private boolean analyzeLeakForeground;

        // 是否前台分析 Lag
        private boolean analyzeLagForeground;

        /**
         * 构造器
         */
        public Builder(Context context, String appId) {
            // The application context is kept instead of the given one, so passing an Activity
            // does not keep that Activity referenced; a null context throws NullPointerException
            // here.
            this.context = context.getApplicationContext();
            this.appId = appId;
        }

        /**
         * 设置用户 ID
         */
        public Builder userId(String val) {
            userId = val;
            return this;
        }

        /**
         * 设置当前渠道号
         */
        public Builder channel(String val) {
            channel = val;
            return this;
        }

        /**
         * 设置应用 VersionCode
         */
        public Builder appVersionCode(long val) {
            // If this is never called, the version code stays at the field default of -1, not 0.
            appVersionCode = val;
            return this;
        }

        /**
         * 设置应用 VersionName
         */
        public Builder appVersionName(String val) {
            appVersionName = val;
            return this;
        }

        /**
         * 设置各类 Kit 实例
         */
        public Builder kits(Kit... kits) {
            // Calling kits() with no arguments yields an empty array, which passes Radar.with's
            // null check but starts no Kit; the varargs array is stored as given.
            this.kits = kits;
            return this;
        }

        /**
         * 设置页面名称提供者
         */
        public Builder pageNameProvider(IPageNameProvider val) {
            pageNameProvider = val;
            return this;
        }

        /**
         * 设置自定义 ILog 实现类
         */
        public Builder logImpl(ILog val) {
            logImpl = val;
            return this;
        }

        /**
         * 是否强制开启
         */
        public Builder forceTurnOn(boolean forceTurnOn) {
            this.forceTurnOn = forceTurnOn;
            return this;
        }

        /**
         * 是否打印相关debug 日志
         */
        public Builder printDebugLog(boolean val) {
            // Radar.with reads this flag to turn RadarDebugger output on or off.
            printDebugLog = val;
            return this;
        }

        /**
         * 是否在前台分析 Leak
         */
        public Builder analyzeLeakForeground(boolean val) {
            // Radar's init reads this flag to enable or disable the leak list and detail screens.
            this.analyzeLeakForeground = val;
            return this;
        }

        /**
         * 是否在前台分析 Lag
         */
        public Builder analyzeLagForeground(boolean val) {
            // Decides whether lags are kept for the lag list and detail activities.
            this.analyzeLagForeground = val;
            return this;
        }
        
        /**
         * 构造 RadarConfig 实例
         */
        public RadarConfig build() {
            // Each call returns a new config from the Builder's current values, so one Builder can
            // produce several configs.
            return new RadarConfig(this);
        }
    }
}
