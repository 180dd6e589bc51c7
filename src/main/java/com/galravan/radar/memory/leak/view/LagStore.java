package com.galravan.radar.memory.leak.view;

import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.core.util.RadarFileConfig;
import com.galravan.radar.core.util.RadarIOUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps each lag as a JSON record file in the lag directory, for LagListActivity and
 * LagDetailActivity. A record's name starts with the time it was kept, so names sort by time.
 */
public class LagStore {

    /**
     * Guards the lag directory so that record writes, listing and clearing don't interleave.
     */
    private Lock mLock = new ReentrantLock();

    // 静态内部类单例模式
    private static final class Holder {
        static final LagStore instance = new LagStore();
    }

    private LagStore() {

    }

    public static LagStore getInstance() {
        return Holder.instance;
    }

    /**
     * 保存一次卡顿
     *
     * @param stackJson LagLog.getStackJson()：一个线程，其 "stackList" 最内层的帧在前
     */
    public void save(String pageName, long lagTime, JSONArray stackJson) {
        long time = System.currentTimeMillis();
        JSONObject record = new JSONObject();
        try {
            // 最外层的帧为根，每一帧是调用它那一帧的唯一子结点
            JSONArray treeArray = new JSONArray();
            JSONObject parent = null;
            JSONArray stackList = stackJson.getJSONObject(0).getJSONArray("stackList");
            for (int i = stackList.length() - 1; i >= 0; i--) {
                JSONObject node = new JSONObject();
                node.put("name", stackList.getJSONObject(i).getString("line"));
                node.put("percent", 1);
                if (parent == null) {
                    treeArray.put(node);
                } else {
                    parent.put("childArray", new JSONArray().put(node));
                }
                parent = node;
            }
            record.put("pageName", pageName);
            record.put("lagTime", lagTime);
            record.put("time", time);
            record.put("treeArray", treeArray);
        } catch (JSONException e) {
            RadarDebugger.e(e);
            return;
        }
        File file = new File(RadarFileConfig.getLagDir(), time + "_" + UUID.randomUUID());
        try {
            mLock.lock();
            RadarIOUtils.writeStr(file, record.toString(), false);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Every readable record, newest first; null when the directory lists nothing.
     */
    public LagInfo[] getLags() {
        File[] recordFiles;
        try {
            mLock.lock();
            recordFiles = RadarFileConfig.getLagDir().listFiles();
        } finally {
            mLock.unlock();
        }
        if (recordFiles == null || recordFiles.length == 0) {
            return null;
        }
        Arrays.sort(recordFiles, Collections.reverseOrder());
        List<LagInfo> list = new ArrayList<>(recordFiles.length);
        for (File recordFile : recordFiles) {
            LagInfo lagInfo = load(recordFile);
            if (lagInfo != null) {
                list.add(lagInfo);
            }
        }
        return list.toArray(new LagInfo[0]);
    }

    public void clear() {
        try {
            mLock.lock();
            RadarIOUtils.deleteDir(RadarFileConfig.getLagDir());
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Turns one record file into a LagInfo. Returns null on malformed JSON or a read error. No CPU
     * usage is recorded, so it is -1.
     */
    static LagInfo load(File recordFile) {
        try {
            JSONObject record = new JSONObject(RadarIOUtils.readStr(recordFile));
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(record.optLong("time")));
            return new LagInfo(record.optString("pageName"), record.optLong("lagTime"), time, -1,
                    record.getJSONArray("treeArray"));
        } catch (JSONException e) {
            RadarDebugger.e(e);
        } catch (IOException e) {
            RadarDebugger.e(e);
        }
        return null;
    }
}
