/*
 * Holds one leak as the UI shows it, with page name, paths, trace lines and time all kept as
 * strings. Setters return this, so calls can be chained after the empty constructor. As a
 * Parcelable, a record can travel in an Intent extra. writeToParcel and the Parcel constructor
 * must keep the same field order: pageName, paths, leakTrace, time. Otherwise values land in the
 * wrong fields.
 */
package com.galravan.radar.memory.leak.view;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * 堆栈信息。用于展示
 */
public class LeakInfo implements Parcelable {
    private String pageName;
    private String paths;
    private String[] leakTrace;
    private String time;

    /**
     * Leaves every field null until the chained setters fill them.
     */
    public LeakInfo() {

    }

    public LeakInfo(String pageName, String paths, String[] leakTrace, String time) {
        this.pageName = pageName;
        this.paths = paths;
        this.leakTrace = leakTrace;
        this.time = time;
    }

    public String getPageName() {
        return pageName;
    }

    public LeakInfo setPageName(String pageName) {
        this.pageName = pageName;
        return this;
    }

    public String getPaths() {
        return paths;
    }

    public LeakInfo setPaths(String paths) {
        this.paths = paths;
        return this;
    }

    public String[] getLeakTrace() {
        return leakTrace;
    }

    public LeakInfo setLeakTrace(String[] leakTrace) {
        this.leakTrace = leakTrace;
        return this;
    }

    public String getTime() {
        return time;
    }

    public LeakInfo setTime(String time) {
        this.time = time;
        return this;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.pageName);
        dest.writeString(this.paths);
        // A null array is written as a marker that createStringArray reads back as null, so a
        // missing trace survives the round trip.
        dest.writeStringArray(this.leakTrace);
        dest.writeString(this.time);
    }

    protected LeakInfo(Parcel in) {
        this.pageName = in.readString();
        this.paths = in.readString();
        // The reads must follow the order of writeToParcel.
        this.leakTrace = in.createStringArray();
        this.time = in.readString();
    }

    /**
     * Android finds this creator through the static field named CREATOR when it rebuilds a
     * LeakInfo from a parcel.
     */
    public static final Parcelable.Creator<LeakInfo> CREATOR = new Parcelable.Creator<LeakInfo>() {
        @Override
        public LeakInfo createFromParcel(Parcel source) {
            return new LeakInfo(source);
        }

        @Override
        public LeakInfo[] newArray(int size) {
            return new LeakInfo[size];
        }
    };

    @Override
    public String toString() {
        // Arrays.toString prints each trace line, or null when the array is missing.
        return "LeakInfo{" +
                "pageName='" + pageName + '\'' +
                ", paths='" + paths + '\'' +
                ", leakTrace=" + Arrays.toString(leakTrace) +
                ", time='" + time + '\'' +
                '}';
    }
}
