/*
 * Serializes one thread's name, id and Java stack into JSON. toJson asks the IStackTraceProvider
 * for the stack at call time and turns each frame string into an entry in stackList, numbered from
 * 1.
 */
package com.galravan.radar.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 存储线程信息的类，包括线程名字，id，以及线程当时运行的 Java 堆栈
 */
public class ThreadInfo implements IJson {

    /**
     * 线程名字
     */
    private String threadName;

    /**
     * 线程 Id
     */
    private long threadId;

    /**
     * Java 堆栈提供者接口
     */
    private IStackTraceProvider stackTracesProvider;

    /**
     * 构造函数
     * 
     * @param threadName：线程名字
     * @param threadId：线程 Id
     * @param stackTracesProvider：Java 堆栈提供者接口
     */
    public ThreadInfo(String threadName, long threadId,
            IStackTraceProvider stackTracesProvider) {
        this.threadName = threadName;
        this.threadId = threadId;
        this.stackTracesProvider = stackTracesProvider;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jb = new JSONObject();

        try {
            jb.put("threadName", threadName);
            jb.put("threadId", threadId);

            // Numbers start at 1 and advance for every array slot, null ones included, so frames
            // ["a", null, "b"] get lineIds 1 and 3, with a null entry between them.
            int lineId = 1;
            JSONArray jbStack = new JSONArray();

            String[] stackTraces = stackTracesProvider.getStackTraces();
            // A null array from the provider still produces stackList, as an empty array.
            if (stackTraces != null) {
                for (String trace : stackTraces) {
                    jbStack.put(buildStackJson(trace, lineId++));
                }
            }
            jb.put("stackList", jbStack);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jb;
    }

    /**
     * 进行栈的 Json 结构的填充
     */
    private static JSONObject buildStackJson(String stack, int lineId) {
        // Returning null makes the caller append a null entry rather than skip the frame.
        if (stack == null) {
            return null;
        }

        JSONObject jb = new JSONObject();
        try {
            jb.put("lineId", lineId);
            jb.put("line", stack);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jb;
    }
}
