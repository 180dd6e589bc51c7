/*
 * Contract for packing and sending a log directory, with a hook that finishes the log file first.
 */
package com.galravan.radar.core.log;

import java.io.File;

interface ILogUploader {
    void startUpload(File logDir, RadarLogManager.ILogProcess logProcess);
}
