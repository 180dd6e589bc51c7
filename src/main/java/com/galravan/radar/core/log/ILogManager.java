/*
 * Contract for taking in logs one at a time and starting their upload.
 */
package com.galravan.radar.core.log;

import com.galravan.radar.core.IRadarLog;

interface ILogManager<T extends IRadarLog> {
    boolean add(T log);

    void upload();
}
