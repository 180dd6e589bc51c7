/*
 * Fills every log with app, device, user, memory, storage and network details at the moment it is
 * added. It returns the same object it was given.
 */
package com.galravan.radar.core.log;

import android.os.Build;

import com.galravan.radar.core.IRadarLog;
import com.galravan.radar.core.Radar;
import com.galravan.radar.core.util.RadarUtil;
import com.galravan.radar.core.util.RomUtil;

class LogInterceptorImpl implements ILogInterceptor<IRadarLog> {
    @Override
    public IRadarLog process(IRadarLog source) {
        final long totalDeviceMemo = RadarUtil.getTotalRamInBytes();
        final long usedDeviceMemo = totalDeviceMemo - RadarUtil.getFreeMem(Radar.getContext());
        // Used RAM as a whole percentage, computed in float so that multiplying by 100 cannot
        // overflow a long. For example, 4,000,000,000 total and 1,000,000,000 free gives
        // 3,000,000,000 × 100 / 4,000,000,000 = 75. The cast drops any fraction.
        final int memoPercent = (int)(usedDeviceMemo * 100f / totalDeviceMemo);
        // Each setter returns the log, so the chain fills it in place. Times, foreground state and
        // battery are read when add runs, not when the batch is later written. Both package name
        // and filter get the package name.
        source.setAppVersion(RadarUtil.getVersionName(Radar.getContext()))
                .setAppVersionCode(RadarUtil.getVersionCode(Radar.getContext()))
                .setDeviceId(RadarUtil.getDeviceId(Radar.getContext()))
                .setUserId(RadarUtil.getUserId())
                .setChannel(RadarUtil.getChannel())
                .setSysVerCode(Build.VERSION.SDK_INT)
                .setSysVerName(Build.VERSION.RELEASE)
                .setIsRoot(RadarUtil.isDeviceRoot() ? 1 : 0)
                .setIsForeground(Radar.isAppForeground() ? 1 : 0)
                .setLogTimeMillis(System.currentTimeMillis())
                .setStartTimeMillis(Radar.getAppStartTimeMills())
                .setPackageName(Radar.getContext().getPackageName())
                .setFilter(Radar.getContext().getPackageName())
                .setManufacturer(Build.MANUFACTURER)
                .setModel(Build.MODEL)
                .setArchitecture(RadarUtil.getCPU())
                .setRamLeft(memoPercent)
                .setMappingMD5(RadarUtil.getMappingMD5())
                .setDeviceOrientation(RadarUtil.getOrientation(Radar.getContext()))
                .setDiskLeft(RadarUtil.getAvailableInternalMemoryRate())
                .setSdcardLeft(RadarUtil.getAvailableSDCardMemoryRate())
                .setUserAttributes(Radar.getUserAttributes())
                .setBattery(RadarUtil.getBattery())
                .setRom(RomUtil.getName())
                .setNetwork(RadarUtil.getNetwork(Radar.getContext()));
        return source;
    }
}
