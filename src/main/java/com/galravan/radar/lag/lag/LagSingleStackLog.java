/*
 * A lag log for one blocked interval, carrying the page name, page path and a single thread's
 * stack. toJson adds these to the base fields, with totalTime taken from blockTime. It also writes
 * the stack to a file in the stack directory and refers to that file by name under stackfile.
 */
package com.galravan.radar.lag.lag;

import android.text.TextUtils;

import com.galravan.radar.core.IRadarLog;
import com.galravan.radar.core.ThreadInfo;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.core.util.RadarFileConfig;
import com.galravan.radar.core.util.RadarIOUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LagSingleStackLog extends IRadarLog {
    private long blockStartTime;
    private long blockEndTime;
    private String pageName;
    private ThreadInfo threadInfo;
    private JSONArray pagePath;

    /**
     * The end time stays 0 until setBlockEndTime is called.
     */
    LagSingleStackLog(long blockStartTime) {
        this.blockStartTime = blockStartTime;
    }

    @Override
    public int getType() {
        return TYPE_LAG;
    }

    @Override
    public JSONObject toJson() {
        JSONObject lagJson = super.toJson();
        try {
            lagJson.put("pageName", pageName);
            lagJson.put("totalTime", blockTime());
            lagJson.put("pagePath", pagePath);
            // The stack file is written on every toJson call and reuses the same log-id name each
            // time. The stackfile key is left out when there is no thread info or the write
            // failed.
            String stackFileName = saveLogStackInfo();
            if (!TextUtils.isEmpty(stackFileName)) {
                lagJson.put("stackfile", stackFileName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return lagJson;
    }

    public void setThreadInfo(ThreadInfo threadInfo) {
        this.threadInfo = threadInfo;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public void setBlockStartTime(long blockStartTime) {
        this.blockStartTime = blockStartTime;
    }

    public void setBlockEndTime(long blockEndTime) {
        this.blockEndTime = blockEndTime;
    }

    public void setPagePath(JSONArray pagePath) {
        this.pagePath = pagePath;
    }

    /**
     * 将堆栈信息写入文件，返回文件名
     */
    private String saveLogStackInfo() {
        if (threadInfo == null) {
            return null;
        }

        JSONArray jsonArray = getStackJson();
        if (jsonArray == null || jsonArray.length() == 0) {
            RadarDebugger.e("LogWriterImpl--saveLogStackInfo empty stack-json-array");
            return null;
        }

        // Named by the log id so the JSON entry and its stack file can be matched; a failed write
        // deletes whatever was partly written and yields no file name.
        File saveFile = new File(RadarFileConfig.getStackDir(), getLogId());
        String fileName = null;
        if (RadarIOUtils.writeStr(saveFile, jsonArray.toString(), false)) {
            fileName = saveFile.getName();
        } else {
            saveFile.delete();
        }
        RadarDebugger.d("LogWriterImpl--saveLogStackInfo 保持堆栈 "+saveFile.getAbsolutePath()+" file-size:"+saveFile.length());
        return fileName;
    }


    public JSONArray getStackJson() {

        if (threadInfo == null) {
            return null;
        }
        JSONArray stackJsonArray = new JSONArray();
        stackJsonArray.put(threadInfo.toJson());
        return stackJsonArray;
    }

    long blockTime() {
        // Plain difference of the two stored times, in whatever unit the caller supplied. For
        // example, start 1000 and end 1350 give 350, and an end that was never set (0) gives a
        // negative value.
        return blockEndTime - blockStartTime;
    }
}
