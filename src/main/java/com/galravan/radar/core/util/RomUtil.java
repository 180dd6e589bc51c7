package com.galravan.radar.core.util;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * 根据系统属性判断 ROM 名称
 */
public class RomUtil {

    /**
     * 每项为 ROM 名称及其特有的系统属性
     */
    private static final String[][] ROM_PROPERTIES = {
            {"MIUI", "ro.miui.ui.version.name"},
            {"EMUI", "ro.build.version.emui"},
            {"Flyme", "ro.flyme.published"},
            {"ColorOS", "ro.build.version.opporom"},
            {"Funtouch", "ro.vivo.os.version"},
            {"SmartisanOS", "ro.smartisan.version"},
    };

    private static String romName;

    public static String getName() {
        if (romName == null) {
            romName = Build.DISPLAY;
            for (String[] rom : ROM_PROPERTIES) {
                if (!TextUtils.isEmpty(getProp(rom[1]))) {
                    romName = rom[0];
                    break;
                }
            }
        }
        return romName;
    }

    private static String getProp(String name) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class);
            return (String) get.invoke(null, name);
        } catch (Throwable t) {
            RadarDebugger.printStackTraces(t);
            return null;
        }
    }
}
