/*
 * Base class for a monitoring plugin. start consults the subclass's shouldOpen, refuses a second
 * start while running, and only then calls innerStart; stop just clears the running flag.
 * Subclasses hand finished logs to the shared RadarLogManager through recordLog.
 */
package com.galravan.radar.core;

import com.galravan.radar.core.log.RadarLogManager;
import com.galravan.radar.core.util.RadarDebugger;

/**
 * 抽象监控类，表示一个监控项目 Kit 插件
 */
public abstract class Kit {

    /**
     * 一个 Kit 是否已经真正开启
     */
    private boolean isRunning = false;

    /**
     * 获取 Kit 版本
     */
    public abstract int getVersion();

    /**
     * 获取 Kit 名字
     */
    public abstract String getName();

    /**
     * 启动监控功能
     */
    public final void start() {
        // shouldOpen is checked on every start call, before the running check, so a kit that
        // declines is never marked running.
        if (!shouldOpen()) {
            RadarDebugger.e(getClass().getSimpleName() + " 不开启");
            return;
        }

        RadarDebugger.d(getClass().getSimpleName() + " 开启");
        if (isRunning) {
            RadarDebugger.e(getClass().getSimpleName() + " 已经开启，不要重复开启!!!");
            return;
        }
        // The flag is set before innerStart, so a start call made from inside innerStart is
        // refused as a repeat.
        isRunning = true;
        innerStart();
    }

    /**
     * 结束监控功能
     */
    public void stop() {
        isRunning = false;
    }

    /**
     * 是否开启该插件
     */
    public abstract boolean shouldOpen();

    /**
     * 各监控 Kit 真正的启动逻辑
     */
    protected abstract void innerStart();

    /**
     * 是否正在运行
     */
    public boolean isRunning() {
        return isRunning;
    }

    /**
     * 记录日志，交给 RadarLogManager 处理
     * 
     * @param log：需要记录的日志实体类型
     */
    protected final void recordLog(IRadarLog log) {
        RadarLogManager.getInstance().add(log);
    }

}
