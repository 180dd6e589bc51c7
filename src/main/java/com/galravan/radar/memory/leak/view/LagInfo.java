package com.galravan.radar.memory.leak.view;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 卡顿信息。用于展示
 */
public class LagInfo implements Parcelable {
    private String pageName;
    /**
     * 卡顿时长，毫秒
     */
    private long lagTime;
    /**
     * 发生时间，已格式化为文本
     */
    private String time;
    /**
     * CPU 使用率，负数表示没有记录
     */
    private float cpuUsage;
    /**
     * 堆栈树：每个结点为 {name, percent, childArray}
     */
    private JSONArray treeArray;

    public LagInfo(String pageName, long lagTime, String time, float cpuUsage, JSONArray treeArray) {
        this.pageName = pageName;
        this.lagTime = lagTime;
        this.time = time;
        this.cpuUsage = cpuUsage;
        this.treeArray = treeArray;
    }

    public String getPageName() {
        return pageName;
    }

    public long getLagTime() {
        return lagTime;
    }

    public String getTime() {
        return time;
    }

    public float getCpuUsage() {
        return cpuUsage;
    }

    public JSONArray getTreeArray() {
        return treeArray;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.pageName);
        dest.writeLong(this.lagTime);
        dest.writeString(this.time);
        dest.writeFloat(this.cpuUsage);
        // The tree goes through the parcel as its JSON text.
        dest.writeString(this.treeArray.toString());
    }

    protected LagInfo(Parcel in) {
        this.pageName = in.readString();
        this.lagTime = in.readLong();
        this.time = in.readString();
        this.cpuUsage = in.readFloat();
        try {
            this.treeArray = new JSONArray(in.readString());
        } catch (JSONException e) {
            this.treeArray = new JSONArray();
        }
    }

    /**
     * Required for getParcelableExtra("info") in LagDetailActivity to rebuild instances.
     */
    public static final Parcelable.Creator<LagInfo> CREATOR = new Parcelable.Creator<LagInfo>() {
        @Override
        public LagInfo createFromParcel(Parcel source) {
            return new LagInfo(source);
        }

        @Override
        public LagInfo[] newArray(int size) {
            return new LagInfo[size];
        }
    };
}
