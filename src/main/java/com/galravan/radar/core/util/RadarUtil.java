/*
 * Gathers device, process and app facts as plain strings and numbers, reading from the Radar
 * configuration first and falling back to PackageManager, system services, /proc files or StatFs
 * when the config has no value. Many results are kept in static fields after the first lookup, so
 * one process reads each such fact once and later calls return that field. Nothing needs to be
 * called in a set order, but any method that calls Radar.getConfig() or Radar.getContext() needs
 * Radar to be set up first. Failures are logged and turned into -1, 0, "", "unknown" or false
 * rather than thrown.
 */
package com.galravan.radar.core.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.galravan.radar.core.IPageNameProvider;
import com.galravan.radar.core.Radar;
import com.galravan.radar.core.RadarConfig;
import com.mm.mdata.MData;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RadarUtil {

    private static final String NET_WIFI = "wifi";
    private static final String NET_2G = "2g";
    private static final String NET_3G = "3g";
    private static final String NET_4G = "4g";
    private static final String NET_5G = "5g";

    /**
     * Turns each frame into its toString() form, keeping the same order and length as the input
     * array, so callers get text they can store or send.
     */
    public static String[] toStringArray(StackTraceElement[] stackTraceElements) {
        String[] resultArray = new String[stackTraceElements.length];
        for (int i = 0; i < resultArray.length; i++) {
            resultArray[i] = stackTraceElements[i].toString();
        }
        return resultArray;
    }

    /**
     * Takes one snapshot of every live thread through Thread.getAllStackTraces() and converts each
     * stack to strings; threads started later are not in the map.
     */
    public static Map<Thread, String[]> getAllStackTraces() {
        Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
        Map<Thread, String[]> resultMap = new HashMap<>(allStackTraces.size());
        for (Map.Entry<Thread, StackTraceElement[]> threadEntry : allStackTraces.entrySet()) {
            resultMap.put(threadEntry.getKey(), toStringArray(threadEntry.getValue()));
        }

        return resultMap;
    }
    /**
     * Holds the last value computed by getVersionCode; -1 means none found yet.
     */
    private static long appVersionCode = -1;
    /**
     * Prefers the configured code; only when the config holds -1 does it ask PackageManager, and
     * if the package lookup fails the result stays -1. The lookup is repeated on each call rather
     * than served from the field.
     */
    public static long getVersionCode(Context context) {
        long appVersionCode = Radar.getConfig().getAppVersionCode();
        if (appVersionCode != -1) {
            RadarUtil.appVersionCode = appVersionCode;
        } else {
            PackageManager packageManager = context.getPackageManager();
            long versionCode = -1;
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                // Reads the int versionCode field on every SDK level, unlike getVersionName, which
                // uses getLongVersionCode on P and above.
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException error) {
                RadarDebugger.printErrStackTrace(error);
            }
            RadarUtil.appVersionCode = versionCode;
        }
        return RadarUtil.appVersionCode;
    }

    private static String appVersionName;

    /**
     * Builds "name(code)", for example "1.2.0(120)"; the config pair is used only when the name is
     * non-empty and the code is not -1, otherwise both come from PackageManager.
     */
    public static String getVersionName(Context context) {
        String appVersionName = Radar.getConfig().getAppVersionName();
        long appVersionCode = Radar.getConfig().getAppVersionCode();
        if (!TextUtils.isEmpty(appVersionName) && appVersionCode != -1) {
            RadarUtil.appVersionName = appVersionName + "(" + appVersionCode + ")";
        } else {
            PackageManager packageManager = context.getPackageManager();
            // Defaults stay in place if the lookup throws, giving "unknown(unknown)".
            String versionName = "unknown";
            String versionCode = "unknown";
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                versionName = packageInfo.versionName;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    versionCode = packageInfo.getLongVersionCode() + "";
                } else {
                    versionCode = packageInfo.versionCode + "";
                }
            } catch (PackageManager.NameNotFoundException error) {
                RadarDebugger.printErrStackTrace(error);
            }
            RadarUtil.appVersionName = versionName + "(" + versionCode + ")";
        }
        return RadarUtil.appVersionName;
    }
    /**
     * Caches the root check: -1 not checked yet, 0 not rooted, 1 rooted.
     */
    private static int rootFlag = -1;

    /**
     * Reports rooted when an su binary exists at either of the two system paths; the answer is
     * computed once and then served from rootFlag.
     */
    public static boolean isDeviceRoot() {
        if (rootFlag != -1) {
            return rootFlag == 1;
        }
        try {
            if (!new File("/system/bin/su").exists()
                && !new File("/system/xbin/su").exists()) {
                rootFlag = 0;
            } else {
                rootFlag = 1;
            }
        } catch (Exception e) {
        }
        return rootFlag == 1;
    }
    /**
     * Null means not read yet; an empty string also counts as read, so the asset is opened at most
     * once per process.
     */
    private static String mappingMD5 = null;
    public static String getMappingMD5() {
        if (mappingMD5 == null) {
            mappingMD5 = innerReadMappingMD5(Radar.getContext());
        }
        return mappingMD5;
    }
    /**
     * Returns the "mappingMD5" value from the rifle_config.json asset, or "" when the app is
     * debuggable, the asset is missing, or its JSON is invalid; optString also yields "" when the
     * key is absent.
     */
    private static String innerReadMappingMD5(Context context) {
        //判断debugable,跳过读卡
        if (isApkDebugable(context)) {
            return "";
        }

        // The inner catches log and rethrow so that the finally block closes both streams before
        // the outer catches log again and fall through to "".
        AssetManager assets = context.getAssets();
        try {
            InputStream is = assets.open("rifle_config.json");
            BufferedInputStream inputStream = null;
            ByteArrayOutputStream bos = null;
            try {
                inputStream = new BufferedInputStream(is);
                bos = new ByteArrayOutputStream();
                int len;
                // Copies the whole asset into memory in 4096-byte chunks before parsing, since
                // JSONObject needs the complete text.
                byte[] buffer = new byte[4096];

                while ((len = inputStream.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }

                String s = new String(bos.toByteArray());
                JSONObject jsonObject = new JSONObject(s);
                return jsonObject.optString("mappingMD5");
            } catch (IOException e) {
                RadarDebugger.e(e);
                throw e;
            } catch (JSONException e) {
                RadarDebugger.e(e);
                throw e;
            } finally {
                RadarIOUtils.closeStream(inputStream, bos);
            }
        } catch (IOException e) {
            RadarDebugger.e(e);
        } catch (JSONException e) {
            RadarDebugger.e(e);
        }
        return "";
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit of the app's own ApplicationInfo; any exception during the
     * lookup is logged and reported as not debuggable.
     */
    public static boolean isApkDebugable(Context context) {
        try {
            PackageInfo pkginfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            PackageManager.GET_SIGNATURES);
            if (pkginfo != null) {
                ApplicationInfo info = pkginfo.applicationInfo;
                return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            }

        } catch (Exception e) {
            RadarDebugger.e(e);
        }

        return false;
    }


    public static int getBattery() {
        return RadarBattery.get().getBattery();
    }

    /**
     * Classifies the active connection as "wifi", "2g", "3g" or "4g"; a null context, no active
     * network, or a mobile subtype not listed below all give "unknown".
     */
    public static String getNetwork(Context context) {
        if (context != null) {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
            if (activeNetInfo != null) {
                // Wi-Fi is checked by connection type before the subtype switch, because the
                // switch only lists mobile radio subtypes.
                if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return NET_WIFI;
                }
                switch (activeNetInfo.getSubtype()) {
                    // 2G
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        return NET_2G;
                    // 3G
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        return NET_3G;
                    // 4G
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                        return NET_4G;
                    default:
                        break;
                }
            }
        }
        return "unknown";
    }

    /**
     * Returns the device's most preferred ABI, the first entry of SUPPORTED_ABIS, and uses CPU_ABI
     * before Lollipop or when that array is null or empty.
     */
    public static String getCPU() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String[] abis = Build.SUPPORTED_ABIS;
            return abis != null && abis.length > 0 ? abis[0] : Build.CPU_ABI;
        } else {
            return Build.CPU_ABI;
        }
    }

    private static String deviceId;

    /**
     * Caches the MData id only once it is non-empty, so a null or empty result is fetched again on
     * the next call.
     */
    public static String getDeviceId(Context context) {
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = MData.getMmuid(context);
        }
        return deviceId;
    }

    /**
     * Returns null instead of throwing when Radar has no config yet; getChannel below follows the
     * same rule.
     */
    public static String getUserId() {
        RadarConfig config = Radar.getConfig();
        return config != null ? config.getUserId() : null;
    }

    public static String getChannel() {
        RadarConfig config = Radar.getConfig();
        return config != null ? config.getChannel() : null;
    }

    public static synchronized long getJvmMaxMemory() {
        return Runtime.getRuntime().maxMemory(); // 获取到当前应用可用的最大堆内存
    }

    /**
     * Heap in use is the heap the runtime has claimed minus the free part of it, for example 64 MB
     * total minus 16 MB free gives 48 MB.
     */
    public static synchronized long getJvmUsedMemory() {
        Runtime runtime = Runtime.getRuntime();
        long jvmTotal = runtime.totalMemory(); // 获取到当前应用占用的总内存
        long jvmFree = runtime.freeMemory();   // 获取到当前剩余的总内存
        return jvmTotal - jvmFree; // 计算得到JVM的真正占用
    }

    /**
     * Total RAM never changes, so getTotalRamInBytes fills this once; -1 means not read yet.
     */
    private static long totalRamInBytes = -1;

    private static long availableRamInBytes = -1;

    /**
     * Reads MemTotal from /proc/meminfo and caches it; if the field is missing, has no KB, MB or
     * GB suffix, or fails to parse, 0 is cached and returned from then on.
     */
    public static synchronized long getTotalRamInBytes() {
        if (totalRamInBytes == -1) {
            long result = 0;
            String tmp = extractFieldFromSystemFile(new File("/proc/meminfo"), "MemTotal");
            if (!TextUtils.isEmpty(tmp)) {
                // Upper-casing turns the kernel's "kB" suffix into "KB" so the suffix checks
                // match.
                tmp = tmp.toUpperCase(Locale.US);
                try {
                    if (tmp.endsWith("KB")) {
                        result = convertMemInfoToBytes(tmp, "KB", 1024);
                    } else if (tmp.endsWith("MB")) {
                        result = convertMemInfoToBytes(tmp, "MB", 1024 * 1024);
                    } else if (tmp.endsWith("GB")) {
                        result = convertMemInfoToBytes(tmp, "GB", 1024 * 1024 * 1024);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            totalRamInBytes = result;
        }
        return totalRamInBytes;
    }

    public static synchronized long getAvailableRamInBytes() {
        // Read again on every call, unlike the total, because free memory changes.
        long result = 0;
        // Uses the kernel's MemAvailable estimate; kernels that lack this field yield 0.
        String tmp = extractFieldFromSystemFile(new File("/proc/meminfo"), "MemAvailable");
        if (!TextUtils.isEmpty(tmp)) {
            tmp = tmp.toUpperCase(Locale.US);
            try {
                if (tmp.endsWith("KB")) {
                    result = convertMemInfoToBytes(tmp, "KB", 1024);
                } else if (tmp.endsWith("MB")) {
                    result = convertMemInfoToBytes(tmp, "MB", 1024 * 1024);
                } else if (tmp.endsWith("GB")) {
                    result = convertMemInfoToBytes(tmp, "GB", 1024 * 1024 * 1024);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        availableRamInBytes = result;
        return availableRamInBytes;
    }

    /**
     * Returns the text after the first colon of the first line whose key equals field exactly, for
     * example "MemTotal:  3891234 kB" gives "3891234 kB"; null when the file is missing, no line
     * matches, or reading fails.
     */
    private static String extractFieldFromSystemFile(File f, String field) {
        String ret = null;
        if (f.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(f), 1024);
                String line = null;
                while ((line = br.readLine()) != null) {
                    Pattern pattern = Pattern.compile("\\s*:\\s*");
                    // The limit of 2 keeps any later colons inside the value part.
                    String[] parts = pattern.split(line, 2);
                    if (parts.length > 1 && parts[0].equals(field)) {
                        ret = parts[1];
                        break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                RadarIOUtils.closeStream(br);
            }
        }
        return ret;
    }

    /**
     * Strips the unit and multiplies, for example "2048 KB" with "KB" and 1024 gives 2048 * 1024 =
     * 2097152; a value that is not a whole number throws NumberFormatException to the caller.
     */
    static long convertMemInfoToBytes(String memInfo, String units, int bytesPerUnit) {
        long result;
        String trimmedString = memInfo.split(units)[0].trim();
        // The long on the left makes this a long multiplication, so the int factor up to 1024^3
        // cannot overflow here.
        result = Long.parseLong(trimmedString) * bytesPerUnit;

        return result;
    }

    /**
     * Asks ActivityManager for available system memory, logs how long the call took in
     * milliseconds, and returns -1 on any Throwable.
     */
    public static long getFreeMem(Context context) {
        try {
            long start = System.currentTimeMillis();
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            RadarDebugger.d("获取空闲内存耗时 " + (System.currentTimeMillis() - start));
            return info.availMem;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return -1;
    }

    private static String currentProcessName = null;
    private static final int[] sPid = new int[] { android.os.Process.myPid() };
    /**
     * The main process name equals the package name; secondary processes carry a ":suffix" and so
     * compare unequal.
     */
    public static boolean isInMainProcess(Context context) {
        String processName = getCurrentProcessName(context);
        return TextUtils.equals(context.getPackageName(), processName);
    }

    /**
     * Finds this process by matching its pid in the running-process list and caches the name; an
     * empty result from a null context or a failed lookup is cached too, so later calls never
     * retry.
     */
    public static String getCurrentProcessName(Context context) {
        if (currentProcessName != null) {
            return currentProcessName;
        }

        int myPid = android.os.Process.myPid();

        if (context == null || myPid <= 0) {
            currentProcessName = "";
            return currentProcessName;
        }

        ActivityManager.RunningAppProcessInfo myProcess = null;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> appProcessList = activityManager.getRunningAppProcesses();
            if (appProcessList != null) {
                try {
                    for (ActivityManager.RunningAppProcessInfo process : appProcessList) {
                        if (process.pid == myPid) {
                            myProcess = process;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (myProcess != null) {

                    currentProcessName = myProcess.processName;
                    return currentProcessName;
                }
            }
        }
        currentProcessName = "";
        return currentProcessName;
    }

    /**
     * Maps portrait to 2 and every other orientation value, including landscape and undefined, to
     * 1.
     */
    public static int getOrientation(Context context) {
        int orientation = 0;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = 2;
        } else {
            orientation = 1;
        }
        return orientation;
    }

    /**
     * Gives the free share of the data partition as a truncated percent, for example 250 free
     * blocks of 1000 gives 25; -1 on any Throwable.
     */
    public static int getAvailableInternalMemoryRate() {

        try {

            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            // The long block-count getters exist from API 18; older levels use the int versions.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                long blockSizeLong = stat.getAvailableBlocksLong();
                long blockSizeTotal = stat.getBlockCountLong();
                return (int)(blockSizeLong * 100.0F / blockSizeTotal);
            } else {
                long blockSize = stat.getAvailableBlocks();
                long blockSizeTotal = stat.getBlockCount();
                return (int)(blockSize * 100.0F / blockSizeTotal);
            }
        } catch (Throwable throwable) {
            RadarDebugger.printStackTraces(throwable);
            return -1;
        }

    }

    /**
     * Same percent calculation as getAvailableInternalMemoryRate, applied to the primary external
     * storage directory.
     */
    public static int getAvailableSDCardMemoryRate() {

        try {

            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                long blockSizeLong = stat.getAvailableBlocksLong();
                long blockSizeTotal = stat.getBlockCountLong();
                return (int)(blockSizeLong * 100.0F / blockSizeTotal);
            } else {
                long blockSize = stat.getAvailableBlocks();
                long blockSizeTotal = stat.getBlockCount();
                return (int)(blockSize * 100.0F / blockSizeTotal);
            }
        } catch (Throwable throwable) {
            RadarDebugger.printStackTraces(throwable);
            return -1;
        }

    }

    /**
     * Treats two doubles as equal when they differ by less than 0.000001, so 0.1 + 0.2 and 0.3
     * compare equal despite rounding.
     */
    public static boolean equal(double a, double b){
        return a - b > -0.000001 && a - b < 0.000001;
    }

    public static String getPageName(Activity activity) {
        return getPageName(activity, false);
    }

    /**
     * Starts from the configured provider's name, if a provider is set. With complete true, an
     * empty name or one equal to the simple class name becomes the fully qualified name, for
     * example "MainActivity" becomes "a.b.MainActivity"; with complete false only an empty name is
     * replaced, by the simple class name.
     */
    public static String getPageName(Activity activity, boolean complete) {
        String name = null;
        IPageNameProvider pageNameProvider = Radar.getConfig().getPageNameProvider();
        if (pageNameProvider != null) {
            name = pageNameProvider.getPageName(activity);
        }

        Class<? extends Activity> aClass = activity.getClass();
        String simpleName = aClass.getSimpleName();
        String completeName = aClass.getName();

        if (complete) {
            //complete == true, 优先取完全限定名
            if (TextUtils.isEmpty(name) || simpleName.equals(name)) {
                name = completeName;
            }
        } else {
            //complete == false, 优先取类名
            if (TextUtils.isEmpty(name)) {
                name = simpleName;
            }
        }

        return name;
    }

    /**
     * Sets the component to explicitly enabled or disabled, not back to its manifest default, and
     * DONT_KILL_APP keeps the app's process running while the change is applied.
     */
    public static void setEnabledBlocking(Context appContext, Class<?> componentClass, boolean enabled) {
        final ComponentName component = new ComponentName(appContext, componentClass);
        final PackageManager packageManager = appContext.getPackageManager();
        final int newState = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        packageManager.setComponentEnabledSetting(component, newState, PackageManager.DONT_KILL_APP);
    }
}
