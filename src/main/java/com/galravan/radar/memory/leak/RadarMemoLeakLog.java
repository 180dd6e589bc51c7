/*
 * Log record for one memory leak. toJson adds the page path to the base JSON. It also writes the
 * leak trace as JSON to a file named after the log id in the stack directory. The file name goes
 * in as leakedFile only when that write succeeds. The file is written again each time toJson runs.
 */
package com.galravan.radar.memory.leak;

import android.text.TextUtils;

import com.galravan.radar.core.IRadarLog;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.core.util.RadarFileConfig;
import com.galravan.radar.core.util.RadarIOUtils;
import com.galravan.radar.memory.leakcanary.LeakTrace;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 内存泄漏保存类
 */
class RadarMemoLeakLog extends IRadarLog {

    private JSONArray pagePath;
    private LeakTrace leakTrace;

    @Override
    public int getType() {
        return TYPE_MEMORY_LEAK;
    }

    @Override
    public JSONObject toJson() {
        final JSONObject jsonObject = super.toJson();
        try {
            // With org.json on Android, putting a null pagePath removes the key instead of storing
            // a null.
            jsonObject.put("pagePath", pagePath);
            // A JSON error thrown while writing the trace is caught below, and the object is
            // returned with whatever was already added.
            String fileName = serializeLeakData();
            if (!TextUtils.isEmpty(fileName)) {
                jsonObject.put("leakedFile", fileName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    // 将泄漏的堆栈信息保存到file中
    private String serializeLeakData() throws JSONException {
        // Without a trace no file is written, and toJson adds no leakedFile key.
        if (leakTrace == null) {
            return null;
        }

        // The saved content is an array with one object whose leakList holds the trace built by
        // LeakUtil.
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("leakList", LeakUtil.buildJsonInfo(leakTrace));
        jsonArray.put(jsonObject);

        RadarDebugger.e("泄漏啦！！！");
        RadarDebugger.e(jsonArray.toString());

        String savedStr = null;
        File saveFile = new File(RadarFileConfig.getStackDir(), getLogId());
        if (RadarIOUtils.writeStr(saveFile, jsonArray.toString(), false)) {
            // Only the bare file name is returned, not its full path.
            savedStr = saveFile.getName();
        } else {
            // A failed write deletes the file and returns null, so no file name is reported for a
            // partial write.
            saveFile.delete();
        }
        // After a failed write the file no longer exists, so the logged size is 0.
        RadarDebugger.d("LogWriterImpl--saveLogStackInfo " + "保持堆栈 " + saveFile.getAbsolutePath() + " file-size:" + saveFile.length());
        return savedStr;
    }

    public void setLeakTrace(LeakTrace leakTrace) {
        this.leakTrace = leakTrace;
    }

    public void setPagePath(JSONArray pagePath) {
        this.pagePath = pagePath;
    }
}
