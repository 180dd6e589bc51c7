/*
 * Fills every log passing through it with device, app, user and runtime fields, then returns the
 * same log object. Values that cannot change while the process runs, such as the SDK level,
 * package name and CPU architecture, are read once into a BasicInfo instance. All other values are
 * queried again on each call to process.
 */
package com.galravan.radar.core.log;

import android.os.Build;

import com.galravan.radar.core.IRadarLog;
import com.galravan.radar.core.Radar;
import com.galravan.radar.core.pagepath.PageManager;
import com.galravan.radar.core.util.NetworkUtil;
import com.galravan.radar.core.util.RadarUtil;
import com.galravan.radar.core.util.RomUtil;

/**
 * 在全局拦截器中组装日志某些阶段下必传的基础字段
 */
public class BasicInfoLogInterceptor implements ILogInterceptor<IRadarLog> {

    /**
     * Built by the instance initializer when the interceptor is constructed, so Radar's context
     * must already be available at that point.
     */
    private final BasicInfo mBasicInfo;

    {
        mBasicInfo = new BasicInfo();
    }

    @Override
    public IRadarLog process(IRadarLog iRadarLog) {
        long totalDeviceMemo = RadarUtil.getTotalRamInBytes();
        long usedDeviceMemo = totalDeviceMemo - RadarUtil.getFreeMem(Radar.getContext());
        // Share of device RAM in use, as an integer percent truncated toward zero: 3,000,000,000
        // bytes total with 750,000,000 free gives 2,250,000,000 used and 75.
        int memoPercent = (int) (usedDeviceMemo * 100.0F / totalDeviceMemo);
        // Each setter returns the log, so the calls chain; the package name fills both the package
        // and the filter fields.
        iRadarLog
                .setAppVersion(RadarUtil.getVersionName(Radar.getContext()))
                .setAppVersionCode(RadarUtil.getVersionCode(Radar.getContext()))
                .setDeviceId(RadarUtil.getDeviceId(Radar.getContext()))
                .setUserId(RadarUtil.getUserId())
                .setChannel(RadarUtil.getChannel())
                .setSysVerCode(mBasicInfo.sysVerCode)
                .setSysVerName(mBasicInfo.sysVerName)
                .setIsRoot(RadarUtil.isDeviceRoot() ? 1 : 0)
                .setIsForeground(PageManager.getInstance().isAppForeground() ? 1 : 0)
                .setLogTimeMillis(System.currentTimeMillis())
                .setStartTimeMillis(Radar.getAppStartTimeMills())
                .setPackageName(mBasicInfo.packageName)
                .setFilter(mBasicInfo.packageName)
                .setManufacturer(mBasicInfo.manufacturer)
                .setModel(mBasicInfo.model)
                .setArchitecture(mBasicInfo.architecture)
                .setRamLeft(memoPercent)
                .setMappingMD5(RadarUtil.getMappingMD5())
                .setDeviceOrientation(RadarUtil.getOrientation(Radar.getContext()))
                .setDiskLeft(RadarUtil.getAvailableInternalMemoryRate())
                .setSdcardLeft(RadarUtil.getAvailableSDCardMemoryRate())
                .setUserAttributes(Radar.getUserAttributes())
                .setBattery(RadarUtil.getBattery())
                .setRom(RomUtil.getName())
                .setNetwork(NetworkUtil.getNetwork(Radar.getContext()));
        return iRadarLog;
    }

    /**
     * Field initializers run in declaration order when the interceptor is built; packageName needs
     * Radar's context at that moment.
     */
    private static class BasicInfo {

        private int sysVerCode = Build.VERSION.SDK_INT;
        private String sysVerName = Build.VERSION.RELEASE;
        private String packageName = Radar.getContext().getPackageName();
        private String manufacturer = Build.MANUFACTURER;
        private String model = Build.MODEL;
        private String architecture = RadarUtil.getCPU();
    }

}
