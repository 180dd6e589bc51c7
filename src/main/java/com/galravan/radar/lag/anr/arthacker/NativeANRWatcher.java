/*
 * Captures ANRs through a native library and turns each into a listener notification plus a cached
 * log. start hands the ANR cache directory to native code, which then calls onANR with a raw trace
 * path. onANR moves that trace into a per-log directory next to a basic.json snapshot before
 * parsing it. The same start call scans the cache on a background thread and re-queues every
 * directory still holding that two-file layout.
 */
package com.galravan.radar.lag.anr.arthacker;

import android.os.Build;

import com.galravan.radar.core.Radar;
import com.galravan.radar.core.log.BasicInfoLogInterceptor;
import com.galravan.radar.core.log.RadarLogManager;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.core.util.RadarFileConfig;
import com.galravan.radar.core.util.RadarIOUtils;
import com.galravan.radar.core.util.RadarThreadUtil;
import com.galravan.radar.lag.anr.ANR;
import com.galravan.radar.lag.anr.ANRLog;
import com.galravan.radar.lag.anr.ANRUtil;
import com.galravan.radar.lag.anr.ANRWatcher;
import com.galravan.radar.lag.anr.IANRStackTraceProvider;
import com.galravan.radar.lag.anr.fileobserver.FileANRStackTraceProvider;

import java.io.File;

import org.json.JSONObject;

public class NativeANRWatcher extends ANRWatcher implements INativeANRCallback {
    private final static String BASIC_INFO_FILE_NAME = "basic.json";
    /**
     * Evaluated per instance, after the static block has loaded the native library, so nativeInit
     * is already linked; the result is only exposed through isEnable.
     */
    private boolean isEnable = nativeInit(Build.VERSION.SDK_INT);
    private boolean isStart;

    static {
        System.loadLibrary("radar");
    }

    public NativeANRWatcher() {
        // Registers the interceptor that rewrites NativeANRLog entries from their basic.json when
        // the log manager processes them.
        RadarLogManager.getInstance().addInterceptor(new NativeLogInterceptor());
    }

    public boolean isEnable() {
        return isEnable;
    }

    @Override
    public void start() {
        // A repeated start is ignored until stop clears the flag.
        if (isStart) {
            return;
        }
        isStart = true;
        final File anrCacheDir = RadarFileConfig.getANRCacheDir();
        //需要先将ANRCacheDir设置进去
        nativeStart(anrCacheDir.getAbsolutePath(), this);

        RadarThreadUtil.run(new Runnable() {
            @Override
            public void run() {
                File[] files = anrCacheDir.listFiles();
                if (files != null) {
                    // Loose files at the top of the cache are deleted; subdirectories are the
                    // per-log homes that saveBasicInfo creates.
                    for (File anrHomeDir : files) {
                        if (anrHomeDir.isFile()) {
                            //除重复上传，则删除已缓存文件
                            anrHomeDir.delete();
                            continue;
                        }
                        File[] logFiles = anrHomeDir.listFiles();
                        // Only a directory with exactly two entries, one named basic.json and one
                        // other file taken as the trace, is retried. Directories with any other
                        // count are removed below, while a two-entry directory without basic.json
                        // hits the continue and is left in place.
                        if (logFiles != null && logFiles.length == 2) {
                            File anrFile = null;
                            File basicInfoFile = null;
                            for (File logFile : logFiles) {
                                if (BASIC_INFO_FILE_NAME.equals(logFile.getName())) {
                                    basicInfoFile = logFile;
                                    continue;
                                }
                                anrFile = logFile;
                            }
                            if (anrFile == null || basicInfoFile == null) {
                                continue;
                            }
                            RadarDebugger.d("retry to upload anr file: %s", anrFile.getName());
                            ANR.Builder builder = new ANR.Builder();
                            // Only the trace file survives, so the rebuilt ANR is marked available
                            // with fixed message and reason texts, and its stack is parsed from
                            // that file.
                            builder.allStackInfo(getProvider(anrFile))
                                    .isAvailable(true)
                                    .ANRMessage("设备限制，捕获系统日志异常\n")
                                    .ANRReason("设备限制，无法获取ANR原因");

                            ANR anr = builder.build();
                            NativeANRLog nativeANRLog = new NativeANRLog(basicInfoFile);
                            ANRUtil.configANRLog(nativeANRLog, anr);
                            // The directory is kept rather than deleted, and the log's info is
                            // later overwritten from basic.json by NativeLogInterceptor.
                            RadarLogManager.getInstance().add(nativeANRLog);
                            continue;
                        }
                        RadarIOUtils.deleteDir(anrHomeDir);
                    }
                }
            }
        });
    }

    @Override
    public void stop() {
        if (!isStart) {
            return;
        }
        isStart = false;
        nativeStop();
    }

    private native boolean nativeInit(int currentSdkInt);

    private native void nativeStart(String anrCacheDirPath, INativeANRCallback callback);

    private native void nativeStop();

    /**
     * 使用FileANRStackTraceProvider解析native捕获到的anr文件
     */
    private IANRStackTraceProvider getProvider(File anrFile) {
        RadarDebugger.d("use native FileANRStackTraceProvider");
        IANRStackTraceProvider provider = new FileANRStackTraceProvider(anrFile);
        return provider;
    }

    @Override
    public void onANR(String anrFilePath) {
        RadarDebugger.d("NativeANRWatcher, anrFilePath: %s", anrFilePath);
        //save basic.json
        anrFilePath = saveBasicInfo(anrFilePath);
        if (anrFilePath == null) {
            return;
        }
        // Business listeners are notified before the trace is parsed, so they run even when
        // ConfirmANR finds no usable ANR.
        invokeANRListenerForBusiness();

        //collection the specific ANRStack info
        ANR anr = ANRUtil.ConfirmANR(Radar.getContext(), getProvider(new File(anrFilePath)));

        if (anr.isAvailable()) {
            invokeANRListener(anr);
        } else {
            RadarDebugger.d("do not find ANR Message");
        }
    }

    private String saveBasicInfo(final String anrFilePath) {
        ANRLog log = new ANRLog();
        // Configured with no ANR and passed through BasicInfoLogInterceptor so only basic info is
        // snapshotted. Its log id names the home directory, giving cache/<logId>/basic.json beside
        // cache/<logId>/<trace name>.
        ANRUtil.configANRLog(log, null);
        new BasicInfoLogInterceptor().process(log);
        JSONObject jsonObject = log.toJson();
        final File anrCacheDir = RadarFileConfig.getANRCacheDir();
        String anrLogId = log.getLogId();
        File homeDir = new File(anrCacheDir, anrLogId);
        if (!homeDir.exists()) {
            boolean mk = homeDir.mkdirs();
            if (!mk) {
                //clear anr-cache
                new File(anrFilePath).delete();
                return null;
            }
        }
        RadarIOUtils.writeStr(new File(homeDir, BASIC_INFO_FILE_NAME), jsonObject.toString(), false);
        File anrFile = new File(anrFilePath);
        File targetAnrFile = new File(homeDir, anrFile.getName());
        //move anr file to home dir
        anrFile.renameTo(targetAnrFile);
        return targetAnrFile.getAbsolutePath();
    }
}
