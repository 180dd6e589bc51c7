/*
 * Timing record for one page launch in wall-clock milliseconds. startTime is set at onBeforeCreate
 * and createTime when the wrapper first attaches. Measure and layout durations accumulate, and the
 * draw duration and endTime come from onDrawFinished. totalTime subtracts startTime from endTime,
 * so it only holds a real value after onDrawFinished. toJson adds these values under fixed keys to
 * the base record.
 */
package com.galravan.radar.pagespeed;

import com.galravan.radar.core.IRadarLog;
import com.galravan.radar.core.util.RadarDebugger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageTimeLog extends IRadarLog {
    private String pageName;

    private long id;
    private JSONArray pagePath;
    private long startTime;
    private long endTime;
    private long createTime;
    /**
     * Sums every measure pass that happens before the first draw.
     */
    private long measureTime = 0;
    private long layoutTime = 0;
    private long drawTime = 0;


    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public int getType() {
        return TYPE_PAGE_SPEED;
    }

    /**
     * For example, startTime 1000 and endTime 1350 give 350.
     */
    public long totalTime() {
        return endTime - startTime;
    }


    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("pageName", pageName);
            json.put("totalTime", totalTime());
            json.put("pagePath", pagePath);
            json.put("create", createTime);
            json.put("measure", measureTime);
            json.put("layout", layoutTime);
            json.put("draw", drawTime);
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
        return json;
    }


    void setPageName(String name) {
        pageName = name;
    }

    void onBeforeCreate() {
        startTime = System.currentTimeMillis();
    }

    void onAfterResume() {
        // Stored as the time elapsed since startTime, not as a timestamp.
        createTime = System.currentTimeMillis() - startTime;
        RadarDebugger.d("PageLaunchTimeKit", "PageTimeLog-onAfterResume " + createTime);
    }

    public void setPagePath(JSONArray pagePath) {
        this.pagePath = pagePath;
    }

    public JSONArray getPagePath() {
        return pagePath;
    }

    void addMeasureTime(long costTime) {
        measureTime += costTime;
        RadarDebugger.d("PageLaunchTimeKit", "PageTimeLog-addMeasureTime " + costTime + "/" + measureTime);
    }


    void addLayoutTime(long costTime) {
        this.layoutTime += costTime;
        RadarDebugger.d("PageLaunchTimeKit", "PageTimeLog-onLayout " + layoutTime);
    }


    void onDrawFinished(long drawCostTime) {
        // Assigned rather than added, so only the latest call's draw duration is kept.
        this.drawTime = drawCostTime;
        this.endTime = System.currentTimeMillis();
        RadarDebugger.d("PageLaunchTimeKit", "PageTimeLog-onDraw " + drawCostTime + "  total=" + (endTime - startTime));
    }


}
