package com.galravan.radar.core;

/**
 * 自定义日志输出，由接入方通过 RadarConfig.Builder.logImpl 传入
 */
public interface ILog {
    void d(String tag, String message);

    void w(String tag, String message);

    void e(String tag, String message);

    void printError(String tag, Throwable throwable);
}
