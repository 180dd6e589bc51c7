/*
 * Alert record for one memory type, written as JSON on top of the object IRadarLog's toJson
 * returns. MemoryAlertKit creates it with megabyte figures and compares currentRam to keep the
 * peak.
 */
package com.galravan.radar.memory.alert;

import com.galravan.radar.core.IRadarLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RadarMemoAlertLog extends IRadarLog {

    /**
     * Bit values 1 and 2, stored in memoryType to tell Java alerts from native ones.
     */
    public static final int TYPE_JAVA = 1;
    public static final int TYPE_NATIVE = 1 << 1;

    private String pageName;
    // 总共的内存容量(MB)
    private long totalRam;
    // 当前APP占用的内存数(MB)
    private long currentRam;
    //用户路径
    private JSONArray pagePath;
    //当前内存类型
    private int memoryType;

    /**
     * Sizes arrive in megabytes; pagePath keeps the array reference it is given.
     */
    RadarMemoAlertLog(String pageName, long totalRam, long currentRam, int memoryType, JSONArray pagePath) {
        super();
        this.pageName = pageName;
        this.totalRam = totalRam;
        this.currentRam = currentRam;
        this.memoryType = memoryType;
        this.pagePath = pagePath;
    }

    public long getCurrentRam() {
        return currentRam;
    }

    @Override
    public int getType() {
        return TYPE_MEMORY_ALERT;
    }

    public int getMemoryType() {
        return memoryType;
    }

    @Override
    public JSONObject toJson() {
        // Adds this alert's fields to the base object; on JSONException the stack trace is printed
        // and the partly filled object is still returned.
        JSONObject json = super.toJson();
        try {
            json.put("pageName", pageName);
            json.put("totalRam", totalRam);
            json.put("currentRam", currentRam);
            json.put("pagePath", pagePath);
            json.put("memoryType", memoryType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
