package com.galravan.radar.core.log;

/**
 * Processes a log before it is written and returns the log to write.
 */
public interface ILogInterceptor<T> {
    T process(T source);
}
