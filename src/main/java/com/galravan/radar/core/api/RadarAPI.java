/*
 * Sends the monitoring SDK's three network calls: uploading a log file, fetching the server switch
 * configuration, and reporting page names. The first two start from a fresh map of common
 * parameters holding the app id, a time-based signKey and platform "1". reportPageRecords builds
 * its own JSON body instead and sends it as the single form field "requestDataSecret". Both
 * getServerConfig and reportPageRecords read the RadarSwitcher enable flags, and each of those
 * reads may redraw and persist that switch's local state.
 */
package com.galravan.radar.core.api;

import android.text.TextUtils;

import com.galravan.radar.core.IRadarLog;
import com.galravan.radar.core.Radar;
import com.galravan.radar.core.config.RadarSwitcher;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.core.util.RadarUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络层 api 接口
 */
public class RadarAPI {
    private static final String UPLOAD_FILE_URL = "https://perf-api.example/uploadPerformance";
    private static final String UPLOAD_FILE_URL_TEST = "https://perf-api.example/api-test/uploadPerformance";
    private final static String GET_CONFIG_URL = "https://perf-api.example/performance/getClientConfig";
    private static final String GET_CONFIG_URL_TEST = "https://perf-api.example/api-test/performance/getClientConfig";
    private static final String REPORT_PAGES_URL_TEST = "https://perf-api.example/api-test/performance/performanceEnterBusinessNotice";
    private static final String REPORT_PAGES_URL="https://perf-api.example/performance/performanceEnterBusinessNotice";

    /**
     * 上传日志
     */
    public static boolean uploadFile(File file) {
        // Sends only the common parameters with the file and returns HttpUtil's result unchanged.
        return HttpUtil.uploadFile(UPLOAD_FILE_URL, getCommonParams(), file);
    }

    /**
     * 获取服务器开关配置
     */
    public static JSONObject getServerConfig() {
        Map<String, Object> params = getCommonParams();
        // Each monitor's current local on/off state is sent as 1 or 0, so the server sees what
        // this device is running.
        params.put("deviceId", RadarUtil.getDeviceId(Radar.getContext()));
        params.put("lagStart", RadarSwitcher.enableLag() ? 1 : 0);
        params.put("anrStart", RadarSwitcher.enableANR() ? 1 : 0);
        params.put("slowStart", RadarSwitcher.enablePageTime() ? 1 : 0);
        params.put("memLeakStart", RadarSwitcher.enableMemoryLeak() ? 1 : 0);
        params.put("memPeakStart", RadarSwitcher.enableMemoAlert() ? 1 : 0);
        params.put("appVersion", RadarUtil.getVersionName(Radar.getContext()));
        // An empty userId is sent when Radar has no config.
        params.put("userId", Radar.getConfig() == null ? "" : Radar.getConfig().getUserId());
        String result = HttpUtil.sendRequest(GET_CONFIG_URL, params, null);
        RadarDebugger.d("request response: " + result);
        // A null or empty response body ends the call with null before any parsing.
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (JSONException e) {
            RadarDebugger.printStackTraces(e);
        }
        // Only code 10000 counts as success, so a parse failure (resultJson null) or a missing
        // code (optLong gives 0) returns null; on success the "data" object is returned, which is
        // itself null if absent.
        if (resultJson != null && resultJson.optLong("code") == 10000) {
            return resultJson.optJSONObject("data");
        }
        return null;
    }

    /**
     * 通用参数
     */
    private static Map<String, Object> getCommonParams() {
        // A new map is built per call, so callers can add keys without leaking them into other
        // requests.
        Map<String, Object> params = new HashMap<>();
        params.put("appId", Radar.getAppId());
        // signKey is the current time in milliseconds as a decimal string, so it differs on each
        // call.
        params.put("signKey", System.currentTimeMillis() + "");
        params.put("platform", "1");
        return params;
    }

    /**
     * 上报页面路径
     */
    public  static void reportPageRecords(String[] pages){
        RadarDebugger.d( "reportPageRecords");
        // The body is assembled as JSON and then flattened into one string parameter at the end.
        JSONObject object=new JSONObject();
        try {

            object.put("appid",Radar.getAppId());
            object.put("platform",1);
            JSONArray array=new JSONArray();
            //本地配置的上报类型
            if(RadarSwitcher.enableANR()){
                array.put(IRadarLog.TYPE_ANR);
            }
            if (RadarSwitcher.enableLag()){
                array.put(IRadarLog.TYPE_LAG);
            }
            if (RadarSwitcher.enableMemoAlert()){
                array.put(IRadarLog.TYPE_MEMORY_ALERT);
            }
            if (RadarSwitcher.enableMemoryLeak()){
                array.put(IRadarLog.TYPE_MEMORY_LEAK);
            }
            if (RadarSwitcher.enablePageTime()){
                array.put(IRadarLog.TYPE_PAGE_SPEED);
            }
            // The type list is stored as its JSON text, not as a nested array; with ANR and lag
            // enabled the value is a string such as "[a,b]" built from the two type constants.
            object.put("logTypeArray",array.toString());

            object.put("appVersion",RadarUtil.getVersionName(Radar.getContext()));
            object.put("deviceId",RadarUtil.getDeviceId(Radar.getContext()));
            array=new JSONArray();
            // pages must not be null; the loop would throw NullPointerException, which the
            // JSONException handler below does not catch.
            for (String item:pages){
                array.put(item);
            }
            object.put("completePageNameArray",array.toString());
            Map<String,Object> params=new HashMap<>();
            params.put("requestDataSecret",object.toString());

            // The response is ignored, so the caller cannot tell whether the report arrived.
            HttpUtil.sendRequest(REPORT_PAGES_URL,params,null);
        }catch (JSONException e){
            RadarDebugger.printErrStackTrace(e);
        }
    }
}
