/*
 * Log writer contract that adds one log at a time and inherits the hook that finishes the file
 * before upload.
 */
package com.galravan.radar.core.log;

import com.galravan.radar.core.IRadarLog;

interface ILogWriter<D extends IRadarLog> extends RadarLogManager.ILogProcess {
    void write(D log);
}
