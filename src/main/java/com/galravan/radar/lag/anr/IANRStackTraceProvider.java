package com.galravan.radar.lag.anr;

import com.galravan.radar.core.IStackTraceProvider;

import java.util.Map;

/**
 * ANR 时各线程的堆栈提供者
 */
public interface IANRStackTraceProvider {
    Map<SimpleThreadInfo, IStackTraceProvider> getStackTraceProviderMap();
}
