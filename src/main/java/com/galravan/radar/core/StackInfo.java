/*
 * Serializes one thread's name, id and stack frames to JSON: toJson writes the thread fields, then
 * numbers each frame and has buildStackJson render it as one text line. JSON errors are printed
 * and the partly filled object is still returned.
 */
package com.galravan.radar.core;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StackInfo implements IJson {

    private String threadName;
    private long threadId;
    StackTraceElement[] stackTraces;

    public StackInfo(final String threadName, final long threadId, final StackTraceElement[] stackTraces) {
        this.threadName = threadName;
        this.threadId = threadId;
        this.stackTraces = stackTraces;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("threadName", threadName);
            json.put("threadId", threadId);

            // Numbering starts at 1, so the top frame gets lineId 1.
            int lineId = 1;
            JSONArray stackJsons = new JSONArray();
            for (StackTraceElement element : stackTraces) {
                stackJsons.put(buildStackJson(element, lineId++));
            }
            json.put("stackList", stackJsons);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Renders the class, then .method if non-empty, then (file:line) if a file name exists, e.g.
     * a.B.run(B.java:42).
     */
    private static JSONObject buildStackJson(StackTraceElement element, int lineId) {
        // A null frame yields null instead of an object.
        if (element == null) return null;
        JSONObject json = new JSONObject();
        try {
            StringBuilder line = new StringBuilder();
            line.append(element.getClassName());
            String methodName = element.getMethodName();
            if (!TextUtils.isEmpty(methodName)) {
                line.append(".").append(methodName);
            }
            String fileName = element.getFileName();
            if (!TextUtils.isEmpty(fileName)) {
                line.append("(").append(fileName);
                // Line numbers of zero or below mark unknown or native frames and are dropped,
                // giving e.g. (B.java).
                if (element.getLineNumber() > 0) {
                    line.append(":").append(element.getLineNumber());
                }
                line.append(")");
            }

            json.put("lineId", lineId);
            json.put("line", line.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

}
