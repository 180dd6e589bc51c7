/*
 * Passes every log through unchanged except NativeANRLog instances, whose info it first rewrites
 * from their saved basic.json.
 */
package com.galravan.radar.lag.anr.arthacker;

import com.galravan.radar.core.IRadarLog;
import com.galravan.radar.core.log.ILogInterceptor;

public class NativeLogInterceptor implements ILogInterceptor<IRadarLog> {
    @Override
    public IRadarLog process(IRadarLog source) {
        if (!(source instanceof NativeANRLog)) {
            return source;
        }
        NativeANRLog nativeANRLog = (NativeANRLog) source;
        nativeANRLog.rewriteInfo();
        return nativeANRLog;
    }
}
