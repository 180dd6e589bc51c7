/*
 * Holds one main-thread lag event: its page, block start and end times, page path and the sampled
 * main-thread stack. toJson adds page name, total time and page path to the base JSON. It also
 * writes the stack to a file named by the log id in the stack directory, and adds that file name
 * only when the write succeeded.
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

public class LagLog extends IRadarLog {
    /**
     * While null, no stack JSON and no stack file are produced.
     */
    private ThreadInfo threadInfo;
    private String pageName;
    private long blockStartTime;
    private long blockEndTime;
    private JSONArray pagePath;

    /**
     * The end time is set separately through setBlockEndTime, and blockTime depends on it.
     */
    LagLog(long blockStartTime){
        this.blockStartTime = blockStartTime;
    }

    public int getType() {
        return TYPE_LAG;
    }

    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("pageName", pageName);
            json.put("totalTime", blockTime());
            json.put("pagePath", pagePath);

            // Runs the file write again on every toJson call.
            String fileName = saveLogStackInfo();
            if(!TextUtils.isEmpty(fileName)) {
                json.put("stackfile", fileName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public void setThreadInfo(ThreadInfo threadInfo){
        this.threadInfo = threadInfo;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getPageName() {
        return pageName;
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

    private String saveLogStackInfo() {
        if (threadInfo == null) return null;

        JSONArray stackJson = getStackJson();
        if(stackJson == null || stackJson.length() == 0) {
            RadarDebugger.e("LogWriterImpl--saveLogStackInfo empty stack-json-array");
            return null;
        } else {
            File saveFile = new File(RadarFileConfig.getStackDir(), this.getLogId());
            String fileName = null;
            // On a failed write the file is deleted and null is returned, so toJson adds no
            // stackfile key.
            if(RadarIOUtils.writeStr(saveFile, stackJson.toString(), false)) {
                fileName = saveFile.getName();
            } else {
                saveFile.delete();
            }

            RadarDebugger.d("LogWriterImpl--saveLogStackInfo 保持堆栈 " + saveFile.getAbsolutePath()
                    + " file-size:" + saveFile.length());
            return fileName;
        }
    }

    public JSONArray getStackJson(){
        if (threadInfo == null) return null;
        JSONArray jsonArray = new JSONArray();
        // The array always holds exactly one element, the thread info's JSON.
        jsonArray.put(threadInfo.toJson());
        return jsonArray;
    }

    /**
     * Both times are in milliseconds; for example, a start of 1000 and an end of 1300 give 300.
     */
    long blockTime(){
        return blockEndTime-blockStartTime;
    }
}
