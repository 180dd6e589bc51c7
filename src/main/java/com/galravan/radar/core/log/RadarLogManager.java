/*
 * Process-wide entry point for logs, built lazily as a double-checked singleton. add enriches each
 * log with the interceptor and hands it to the LogWriterProxy on the storage file. upload runs
 * LogUploaderImpl on a background thread and passes a callback that routes the file-closing step
 * back to the writer. It also posts to the main thread to read activity records, which are then
 * reported from another background thread.
 */
package com.galravan.radar.core.log;

import android.os.Handler;
import android.os.Looper;

import com.galravan.radar.core.IRadarLog;
import com.galravan.radar.core.Radar;
import com.galravan.radar.core.api.RadarAPI;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.core.util.RadarFileConfig;
import com.galravan.radar.core.util.RadarThreadUtil;

import java.io.File;

public class RadarLogManager implements ILogManager<IRadarLog> {
    /**
     * volatile, so the unlocked null check in getInstance sees a fully built instance.
     */
    private static volatile RadarLogManager instance;
    private ILogInterceptor<IRadarLog> interceptor;
    private ILogWriter<IRadarLog> logWriter;
    private ILogUploader logUploader;
    /**
     * Set and cleared only by the background upload task. upload returns at once while it is true.
     */
    private volatile boolean uploadingFlag = false;
    /**
     * Prefix for the temp directory and the radar_log.zip/.gz names the uploader builds.
     */
    static final String LOG_COMPRESS_DIR = "radar_log";
    private Handler mHandler;

    public static RadarLogManager getInstance() {
        if (null == instance) {
            synchronized (RadarLogManager.class) {
                if (null == instance) {
                    instance = new RadarLogManager();
                }
            }
        }
        return instance;
    }

    private RadarLogManager() {
        // Bound to the main looper, so the page-record read below runs on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
        this.interceptor = new LogInterceptorImpl();
        this.logWriter = new LogWriterProxy(RadarFileConfig.getLogStorageFile());
        this.logUploader = new LogUploaderImpl();
    }

    @Override
    public boolean add(IRadarLog log) {
        // Null logs are rejected and false is returned. The writer is not called.
        if (log == null || logWriter == null) {
            RadarDebugger.w("RadarLogManager add:NULL!");
            return false;
        }
        RadarDebugger.w("RadarLogManager add log");
        if (interceptor != null) {
            // The interceptor fills the log in place and returns the same object.
            log = interceptor.process(log);
        }
        logWriter.write(log);
        return true;
    }

    @Override
    public void upload() {
        if (uploadingFlag) {
            RadarDebugger.d("已经在上传，return");
            return;
        } else {
            RadarDebugger.d("开始上传，是否主线程 " + (Looper.getMainLooper() == Looper.myLooper()));
        }

        Runnable uploadRunnable = new Runnable() {
            @Override
            public void run() {
                setUploading(true);
                try {
                    if (logUploader != null) {
                        // The callback forwards to the proxy writer, so the writer that produced
                        // the file closes it.
                        logUploader.startUpload(RadarFileConfig.getLogHomeDir(), new ILogProcess() {
                            @Override
                            public void previousProcess(File logFile) {
                                logWriter.previousProcess(logFile);
                            }
                        });
                    }
                } catch (Throwable thr) {
                    RadarDebugger.printErrStackTrace(thr);
                } finally {
                    // Cleared in finally, so a throw during upload does not block later rounds.
                    setUploading(false);
                }
            }
        };
        //开启子线程处理
        RadarThreadUtil.run(uploadRunnable);

        //发送页面数据
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Page records are read on the main thread and sent from a background thread. This
                // part runs whenever the uploading check passes.
                final String[] activityRecords = Radar.getActivityRecords();
                if(activityRecords == null || activityRecords.length == 0) return;
                RadarThreadUtil.run(new Runnable() {
                    @Override
                    public void run() {
                        RadarAPI.reportPageRecords(activityRecords);
                    }
                });
            }
        });
    }

    private void setUploading(boolean uploading) {
        uploadingFlag = uploading;
    }

    /**
     * Hook run on the moved storage file before it is packed, so the writer can finish its format.
     */
    interface ILogProcess {
        void previousProcess(File logFile);
    }
}
