/*
 * A queued ANR log that restores information saved in a basic.json file at capture time:
 * rewriteInfo reads the file as JSON and hands it to the inherited rewriteInfo, only logging the
 * error if reading or parsing fails.
 */
package com.galravan.radar.lag.anr.arthacker;

import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.core.util.RadarIOUtils;
import com.galravan.radar.lag.anr.ANRLog;

import java.io.File;

import org.json.JSONObject;

public class NativeANRLog extends ANRLog {
    private final File mBasicInfoFile;

    public NativeANRLog(final File basicInfoFile) {
        mBasicInfoFile = basicInfoFile;
    }

    public void rewriteInfo() {
        try {
            final String basicInfo = RadarIOUtils.readStr(mBasicInfoFile);
            JSONObject jsonObject = new JSONObject(basicInfo);
            rewriteInfo(jsonObject);
        } catch (Exception e) {
            RadarDebugger.printErrStackTrace(e);
        }
    }
}
