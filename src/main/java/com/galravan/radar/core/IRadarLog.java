/*
 * Base class for every Radar log entry. Each instance gets a random UUID as its id, and subclasses
 * supply the kind of log through getType. Callers fill in device, app and page details through
 * chained setters that return this. toJson flattens all fields into one JSONObject, while equals
 * and hashCode key on the id, so two entries match only when they share type and id.
 */
package com.galravan.radar.core;

import android.text.TextUtils;

import com.galravan.radar.core.annotations.IntRange;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Radar 项目日志抽象类，所有的日志记录实体继承此类
 *
 */
public abstract class IRadarLog implements IJson {
    /**
     * The values subclasses return from getType, which toJson writes as logType; there is a
     * distinct number per kind of log.
     */
    public static final int TYPE_LAG = 1;
    public static final int TYPE_PAGE_SPEED = 2;
    public static final int TYPE_ANR = 3;
    public static final int TYPE_MEMORY_ALERT = 4;
    public static final int TYPE_MEMORY_LEAK = 5;

    /**
     * Source-only marker put on getType to tag it as returning one of the TYPE_ constants above;
     * nothing checks it at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface Type {
    }

    /**
     * logId：每条日志的唯一标识符
     */
    private final String logId;

    /**
     * 应用版本
     */
    private String appVersion;

    /**
     * 应用版本号
     */
    private long appVersionCode;

    /**
     * 用户设备id
     */
    private String deviceId;

    /**
     * 用户 userId
     */
    private String userId;

    /**
     * 渠道号
     */
    private String channel;

    /**
     * 操作系统版本号
     */
    private int sysVerCode;

    /**
     * 操作系统版本名称
     */
    private String sysVerName;

    /**
     * 是否为 ROOT
     */
    private int isRoot;

    /**
     * 是否为前台
     */
    private int isForeground;

    /**
     * 日志产生的时间
     */
    private long logTimeMillis;

    /**
     * 应用启动时间
     */
    private long startTimeMillis;

    /**
     * packageName
     */
    private String packageName;

    /**
     * filter
     */
    private String filter;

    /**
     * 手机厂商，如 HUAWEI
     */
    private String manufacturer;

    /**
     * 手机型号，如 HUAWEI P6
     */
    private String model;

    /**
     * 运行环境，如 armeabi
     */
    private String architecture;

    /**
     * 存放用户日志中所有需要上传的信息
     */
    private JSONObject userAttributes = new JSONObject();

    /**
     * mapping 文件的 MD5 标识
     */
    private String mappingMD5;

    /**
     * 剩余 RAM 百分比
     */
    @IntRange(from = 0, to = 100)
    private int ramLeft;

    /**
     * 剩余磁盘空间百分比
     */
    @IntRange(from = 0, to = 100)
    private int diskLeft;

    /**
     * 剩余 SD 卡空间百分比
     */
    @IntRange(from = 0, to = 100)
    private int sdcardLeft;

    /**
     * 手机屏幕方向
     */
    private int deviceOrientation;

    /**
     * 设备电池信息
     */
    private int battery;

    /**
     * 网络类型
     */
    private String network;

    /**
     * rom 信息
     */
    private String rom;

    /**
     * 完整的 Activity 页面路径
     */
    private String completePageName;


    /**
     * Every log draws a fresh random UUID here, and logId is final, so two distinct instances
     * practically never share an id; equals and hashCode rely on that.
     */
    public IRadarLog() {
        logId = UUID.randomUUID().toString();
    }

    /**
     * 将实体对象转换为Json信息，用来进行上传
     */
    @Override
    public JSONObject toJson() {
        // A new object is built on each call, so setter calls made after one serialization show up
        // in the next. With Android's org.json, putting a null value removes the key, so unset
        // String fields are left out rather than written as null, while unset numeric fields
        // appear as 0.
        JSONObject jb = new JSONObject();

        try {
            jb.put("logId", logId);
            // The logType comes from the subclass at serialization time, not from a stored field.
            jb.put("logType", getType());
            // Fixed value written on every log; no field or setter affects it.
            jb.put("platform", 1);
            jb.put("appVersion", appVersion);
            // String concatenation sends the version code as text, so 2002 becomes "2002", unlike
            // the other numeric fields, which stay numbers.
            jb.put("appVersionCode", appVersionCode + "");
            jb.put("deviceId", deviceId);
            jb.put("userId", userId);
            jb.put("channel", channel);
            jb.put("sysVerCode", sysVerCode);
            jb.put("sysVerName", sysVerName);
            jb.put("isRoot", isRoot);
            jb.put("isForeground", isForeground);
            jb.put("logTimeMillis", logTimeMillis);
            jb.put("startTimeMillis", startTimeMillis);
            // Constant written as a long on every log, regardless of the setters.
            jb.put("sdkVersionNumber", 2002003L);
            jb.put("packageName", packageName);
            jb.put("filter", filter);
            jb.put("manufacturer", manufacturer);
            jb.put("model", model);
            jb.put("architecture", architecture);
            // The attributes object is nested as it is; since setUserAttributes keeps the caller's
            // reference, changes the caller makes after setting it appear here.
            jb.put("userAttributes", userAttributes);
            jb.put("mappingMD5", mappingMD5);
            jb.put("ramLeft", ramLeft);
            jb.put("diskLeft", diskLeft);
            jb.put("sdcardLeft", sdcardLeft);
            jb.put("battery", battery);
            jb.put("network", network);
            jb.put("rom", rom);
            jb.put("deviceOrientation", deviceOrientation);
            jb.put("completePageName", completePageName);
        } catch (JSONException e) {
            // On a JSONException the object is still returned, holding whatever keys were put
            // before the failing one.
            e.printStackTrace();
        }

        return jb;
    }

    /**
     * 获取日志类型
     */
    @Type
    public abstract int getType();

    /**
     * 设置应用版本
     */
    public IRadarLog setAppVersion(String appVersion) {
        // Like every setter here, this stores the value and returns this so calls can be chained;
        // the return type is IRadarLog, so a chain loses the subclass type.
        this.appVersion = appVersion;
        return this;
    }

    /**
     * 设置应用版本号
     */
    public IRadarLog setAppVersionCode(long appVersionCode) {
        this.appVersionCode = appVersionCode;
        return this;
    }

    /**
     * 设置设备ID
     */
    public IRadarLog setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    /**
     * 设置操作系统版本号
     */
    public IRadarLog setSysVerCode(int sysVerCode) {
        this.sysVerCode = sysVerCode;
        return this;
    }

    /**
     * 设置存放用户日志中所有需要上传的信息
     */
    public IRadarLog setUserAttributes(JSONObject userAttributes) {
        // Keeps the given object itself, not a copy; passing null replaces the default empty
        // object, and toJson then drops the userAttributes key.
        this.userAttributes = userAttributes;
        return this;
    }

    /**
     * 设置操作系统版本名称
     */
    @SuppressWarnings("SameParameterValue")
    public IRadarLog setSysVerName(String sysVerName) {
        this.sysVerName = sysVerName;
        return this;
    }

    /**
     * 设置手机是否 ROOT
     */
    public IRadarLog setIsRoot(int isRoot) {
        this.isRoot = isRoot;
        return this;
    }

    /**
     * 设置应用是否是前台
     */
    public IRadarLog setIsForeground(int isForeground) {
        this.isForeground = isForeground;
        return this;
    }

    /**
     * 设置日志产生的时间
     */
    public IRadarLog setLogTimeMillis(long logTimeMillis) {
        // Not filled in automatically; a log never given a time serializes logTimeMillis as 0.
        this.logTimeMillis = logTimeMillis;
        return this;
    }

    /**
     * 设置应用启动时间
     */
    public IRadarLog setStartTimeMillis(long startTimeMillis) {
        this.startTimeMillis = startTimeMillis;
        return this;
    }

    /**
     * 设置用户ID
     */
    public IRadarLog setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    /**
     * 设置包名
     */
    public IRadarLog setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    /**
     * 设置 filter
     */
    public IRadarLog setFilter(String filter) {
        this.filter = filter;
        return this;
    }

    /**
     * 设置手机厂商
     */
    public IRadarLog setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
        return this;
    }

    /**
     * 设置手机型号
     */
    public IRadarLog setModel(String model) {
        this.model = model;
        return this;
    }

    /**
     * 设置cpu 架构
     */
    public IRadarLog setArchitecture(String architecture) {
        this.architecture = architecture;
        return this;
    }

    /**
     * 设置渠道号
     */
    public IRadarLog setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    /**
     * 设置 mapping 文件的 MD5
     */
    public IRadarLog setMappingMD5(String mappingMD5) {
        this.mappingMD5 = mappingMD5;
        return this;
    }

    /**
     * 设置手机屏幕方向
     */
    public IRadarLog setDeviceOrientation(int deviceOrientation) {
        this.deviceOrientation = deviceOrientation;
        return this;
    }

    /**
     * 设置剩余内存，百分比
     */
    public IRadarLog setRamLeft(@IntRange(from = 0, to = 100) int ramLeft) {
        // The setter does no clamping, so a value outside the annotated 0 to 100 range is stored
        // and sent as given.
        this.ramLeft = ramLeft;
        return this;
    }

    /**
     * 设置剩余磁盘空间，百分比
     */
    public IRadarLog setDiskLeft(@IntRange(from = 0, to = 100) int diskLeft) {
        this.diskLeft = diskLeft;
        return this;
    }

    /**
     * 设置剩余 SD 卡空间，百分比
     */
    public IRadarLog setSdcardLeft(@IntRange(from = 0, to = 100) int sdcardLeft) {
        this.sdcardLeft = sdcardLeft;
        return this;
    }

    /**
     * 设置电池信息
     */
    public IRadarLog setBattery(@IntRange(from = 0, to = 100) int battery) {
        // The parameter carries the same 0 to 100 annotation as the space percentages, though the
        // battery field itself has none; the value is stored unchecked.
        this.battery = battery;
        return this;
    }

    /**
     * 设置网络类型
     */
    public IRadarLog setNetwork(String network) {
        this.network = network;
        return this;
    }

    /**
     * 设置 rom 信息
     */
    public IRadarLog setRom(String rom) {
        this.rom = rom;
        return this;
    }

    /**
     * 设置完整的 Activity 页面路径
     */
    public IRadarLog setCompletePageName(String completePageName) {
        this.completePageName = completePageName;
        return this;
    }

    @Override
    public int hashCode() {
        // Hashes only the id, which stays consistent with equals because equals also requires the
        // ids to match.
        return logId.hashCode();
    }

    public String getLogId() {
        return logId;
    }

    @Override
    public boolean equals(Object obj) {
        // Two logs are equal only when both type and id match; since ids come from the
        // constructor's UUID, in practice this means the same instance. Anything that is not an
        // IRadarLog, including null, falls through to Object.equals and compares unequal.
        if (obj instanceof IRadarLog) {
            IRadarLog objLog = (IRadarLog) obj;
            return this.getType() == objLog.getType()
                    && TextUtils.equals(logId, objLog.logId);
        } else {
            return super.equals(obj);
        }
    }
}
