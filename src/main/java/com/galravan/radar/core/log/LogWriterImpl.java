/*
 * Keeps the log file as one complete JSON array by rewriting it for every batch. write passes each
 * log to the inherited onObserve, and lists handed back to onProcess are read, merged with the
 * existing array and written to a .tmp file. That file is then renamed over the original. The file
 * is always a closed array, so previousProcess has nothing to finish. LogWriterProxy picks this
 * writer when the existing file parses as a JSON array.
 */
package com.galravan.radar.core.log;

import com.galravan.radar.core.DataSyncHelper;
import com.galravan.radar.core.IRadarLog;
import com.galravan.radar.core.observer.DeBounceObserver;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.core.util.RadarIOUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;

class LogWriterImpl extends DeBounceObserver<IRadarLog> implements ILogWriter<IRadarLog> {
    private File logFile;
    /**
     * Counts every entry handed over, including skipped nulls. It is used only in log messages.
     */
    private int debugCount = 0;

    LogWriterImpl(File logFile) {
        // 50 is passed to DeBounceObserver as maxSize.
        this(50, logFile);
    }

    LogWriterImpl(int maxSize, File logFile) {
        super(maxSize);
        this.logFile = logFile;
    }

    @Override
    protected void onProcess(final List<IRadarLog> logList) {
        if (logList.isEmpty()) return;
        DataSyncHelper.get().syncDo(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RadarDebugger.e("LogWriterImpl--innerWrite start, size=" + logList.size() + " logFile size " + logFile.length());
                String previousStr = null;
                // A file of 0 or 1 bytes is treated as empty and gets a fresh array.
                if (logFile.exists() && logFile.length() > 1) { //读取之前的文件中的内容
                    try {
                        previousStr = RadarIOUtils.readStr(logFile);
                    } catch (IOException e) {
                        // The earlier entries are kept: the file is left as it is.
                        RadarDebugger.printStackTraces(e);
                        // This batch is dropped, because the list is not kept for a retry.
                        return false;
                    }
                }
                JSONArray jsonArray;
                if(previousStr == null) {
                    jsonArray = new JSONArray();
                } else {
                    try {
                        jsonArray = new JSONArray(previousStr);
                    } catch (JSONException e) {
                        RadarDebugger.printStackTraces(e);
                        // Content that does not parse is replaced by a new array, so the old
                        // entries are overwritten on this write.
                        jsonArray = new JSONArray();
                    }
                }
                for (IRadarLog log : logList) {
                    // Null entries are skipped and never reach the JSON.
                    if (log == null) continue;
                    jsonArray.put(log.toJson());
                }
                String data = jsonArray.toString();
                // Written to a temp file first, so a failed write keeps the old file.
                File tmpFile = new File(logFile.getPath() + ".tmp");
                boolean result = RadarIOUtils.writeStr(tmpFile, data, false);
                if (result) {
                    //删除旧文件
                    logFile.delete();
                    result = tmpFile.renameTo(logFile);
                }
                debugCount += logList.size();
                if (result) {
                    RadarDebugger.e("LogWriterImpl--innerWrite log success " + logFile.length() + " new-size=" + data.length() + "  " + debugCount);
                } else {
                    RadarDebugger.e("LogWriterImpl--innerWrite log failed!!!");
                }
                return result;
            }
        });
    }

    @Override
    public void write(IRadarLog log) {
        onObserve(log);
    }

    @Override
    public void previousProcess(File logFile) {
    }
}
