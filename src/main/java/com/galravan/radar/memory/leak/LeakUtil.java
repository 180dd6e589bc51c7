/*
 * Helpers for the leak pipeline: they turn a leak trace into a JSON list of reference elements and
 * then into display lines, and they store results as Java-serialized files in a heap_files cache
 * directory. saveAnalyzeResult and getAnalyzeResult are the two ends of the file handoff between
 * LeakAnalyzerService and LeakCaptor, which share only the returned path. getLeakAnalyzeDir picks
 * the directory that holds both the dumps and the result files.
 */
package com.galravan.radar.memory.leak;

import android.text.TextUtils;

import com.galravan.radar.core.Radar;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.memory.leakcanary.LeakReference;
import com.galravan.radar.memory.leakcanary.LeakTrace;
import com.galravan.radar.memory.leakcanary.LeakTraceElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeakUtil {

    /**
     * Builds one JSON object per trace element, in order. Each element writes its own className
     * into the previous object's referenceClassName, so every object names the class it refers to.
     * A JSONException ends the loop, and the elements built so far are returned.
     */
    public static JSONArray buildJsonInfo(LeakTrace leakTrace) {
        JSONArray leakList = new JSONArray();
        try {
            JSONObject previousElementJsonObject = null;
            for (LeakTraceElement element : leakTrace.elements) {
                JSONObject elementJsonObject = new JSONObject();
                elementJsonObject.put("className", element.className);
                LeakReference leakReference = element.reference;
                if (leakReference != null) {
                    elementJsonObject.put("referenceName", leakReference.getDisplayName());
                }
                String referenceType = "";
                if (leakReference != null
                && leakReference.type == LeakTraceElement.Type.STATIC_FIELD) {
                    referenceType = "static";
                }
                // Array and thread holders override the static label; for example, a static field
                // reference whose holder is THREAD gets referenceType thread. Locale.US keeps the
                // lowercase name independent of the device locale.
                if (element.holder == LeakTraceElement.Holder.ARRAY
                || element.holder == LeakTraceElement.Holder.THREAD) {
                    referenceType = element.holder.name().toLowerCase(Locale.US);
                }
                elementJsonObject.put("referenceType", referenceType);
                if (element.extra != null) {
                    elementJsonObject.put("extra", element.extra);
                }
                if (element.exclusion != null) {
                    elementJsonObject.put("exclusion", " , matching exclusion " + element.exclusion.matching);
                }
                if (previousElementJsonObject != null) {
                    previousElementJsonObject.put("referenceClassName", element.className);
                }
                List<String> classHierarchyList = element.classHierarchy;
                if (classHierarchyList != null && !classHierarchyList.isEmpty()) {
                    JSONArray classHierarchyArray = new JSONArray();
                    for (String classHierarchy : classHierarchyList) {
                        classHierarchyArray.put(classHierarchy);
                    }
                    elementJsonObject.put("superClassesArray", classHierarchyArray);
                }
                previousElementJsonObject = elementJsonObject;
                leakList.put(elementJsonObject);
            }
        } catch (JSONException e){
            RadarDebugger.printStackTraces(e);
        }
        return leakList;
    }

    /**
     * Reverses the order: entry i goes to index length-1-i, so with three entries 2 goes to 0, 1
     * to 1, and 0 to 2.
     */
    public static String[] buildTrace(JSONArray leakList){
        int length = leakList.length();
        String[] trace = new String[length];
        for (int i = length - 1; i >= 0; i--) {
            JSONObject leakInfo = leakList.optJSONObject(i);
            String leakElement = buildLeakElement(leakInfo);
            trace[length - i - 1] = leakElement;
        }
        return trace;
    }

    /**
     * Joins the non-empty parts as referenceType, two spaces, className, a dot and referenceName,
     * two spaces and extra, then exclusion. For example, static, Foo and sInstance give "static
     * Foo.sInstance".
     */
    private static String buildLeakElement(JSONObject leakInfo){
        StringBuilder sb = new StringBuilder();
        String referenceType = leakInfo.optString("referenceType");
        if (!TextUtils.isEmpty(referenceType)) {
            sb.append(referenceType);
        }
        String className = leakInfo.optString("className");
        if (!TextUtils.isEmpty(className)) {
            if (sb.length() != 0) {
                sb.append("  ");
            }
            sb.append(className);
        }
        String referenceName = leakInfo.optString("referenceName");
        if (!TextUtils.isEmpty(referenceName)) {
            sb.append(".").append(referenceName);
        }
        String extra = leakInfo.optString("extra");
        if (!TextUtils.isEmpty(extra)) {
            sb.append("  ").append(extra);
        }
        String exclusion = leakInfo.optString("exclusion");
        if (!TextUtils.isEmpty(exclusion)) {
            // The stored value already begins with " , matching exclusion ".
            sb.append(exclusion);
        }
        return sb.toString();
    }

    public static String getLeakPageName(LeakTrace leakTrace){
        // Returns the class name of the last trace element, or an empty string when there is no
        // trace or it has no elements.
        if (leakTrace == null || leakTrace.elements == null || leakTrace.elements.isEmpty()){
            return "";
        }
        return leakTrace.elements.get(leakTrace.elements.size() - 1).className;
    }

    /**
     * 将对象序列化写入文件
     *
     * @param file 目标文件
     * @param obj 要写入的对象
     */
    public static void writeSerializable(File file, Object obj) {
        ObjectOutputStream oos = null;
        try {
            // IOExceptions are logged rather than thrown, and the stream is closed whenever it was
            // opened.
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(obj);
        } catch (IOException e) {
            RadarDebugger.printErrStackTrace(e);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    RadarDebugger.printErrStackTrace(e);
                }
            }
        }
    }

    /**
     * 将分析结果写入文件
     *
     * @param analyzeResult 分析结果
     * @return 结果文件路径
     */
    public static String saveAnalyzeResult(LeakAnalyzeResult... analyzeResult) {
        File file = getLeakAnalyzeDir();
        // A random UUID name keeps result files from different runs apart in the shared directory.
        // The path is returned even if the write failed; getAnalyzeResult then returns null for
        // it.
        File resultFile = new File(file, UUID.randomUUID().toString());
        writeSerializable(resultFile, new AnalyzeResultArray(analyzeResult));
        return resultFile.getAbsolutePath();
    }

    /**
     * 获取内存泄露分析结果
     *
     * @param resultFilePath 结果文件路径
     * @return 分析结果，读取失败时为null
     */
    public static AnalyzeResultArray getAnalyzeResult(String resultFilePath) {
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(new File(resultFilePath)));
            // Any exception, such as a missing file or a class mismatch, is logged and gives null.
            return (AnalyzeResultArray) ois.readObject();
        } catch (Exception e) {
            RadarDebugger.printErrStackTrace(e);
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (IOException e) {
                RadarDebugger.printErrStackTrace(e);
            }
        }
        return null;
    }

    public static File getLeakAnalyzeDir() {
        // Tries the external cache first and falls back to the internal cache when the external
        // one cannot be made a directory. The returned file may still not be a directory, and
        // LeakCaptor checks isDirectory before using it.
        File memoryAnalyzeDir = new File(Radar.getContext().getExternalCacheDir(), "heap_files");
        if (!memoryAnalyzeDir.isDirectory()) {
            memoryAnalyzeDir.mkdirs();
        }
        if (!memoryAnalyzeDir.isDirectory()) {
            memoryAnalyzeDir = new File(Radar.getContext().getCacheDir(), "heap_files");
        }
        if (!memoryAnalyzeDir.isDirectory()) {
            memoryAnalyzeDir.mkdirs();
        }
        return memoryAnalyzeDir;
    }
}
