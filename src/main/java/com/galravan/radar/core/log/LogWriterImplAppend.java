/*
 * Appends each batch as raw text and keeps the file as an open JSON array between uploads. An
 * empty file starts with "[", later entries are separated by commas, and the closing "]" is added
 * only by previousProcess. For example, batch A,B gives "[A,B", batch C then adds ",C", and
 * previousProcess turns it into "[A,B,C]".
 */
package com.galravan.radar.core.log;

import com.galravan.radar.core.DataSyncHelper;
import com.galravan.radar.core.IRadarLog;
import com.galravan.radar.core.observer.DeBounceObserver;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.core.util.RadarIOUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

public class LogWriterImplAppend extends DeBounceObserver<IRadarLog> implements ILogWriter<IRadarLog> {
    private File logFile;
    private int debugCount;

    LogWriterImplAppend(File logFile) {
        this(50, logFile);
    }

    LogWriterImplAppend(int maxSize, File logFile) {
        super(maxSize);
        this.logFile = logFile;
    }

    @Override
    public void write(IRadarLog log) {
        onObserve(log);
    }

    @Override
    protected void onProcess(final List<IRadarLog> logList) {
        if (logList.isEmpty()) return;
        DataSyncHelper.get().syncDo(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RadarDebugger.e("LogWriterImpl--innerWrite start, size=" + logList.size() + " logFile size " + logFile.length());
                StringBuilder str = new StringBuilder();
                // Uses the same threshold as the rewriting writer: more than one byte counts as
                // existing content.
                boolean hasContent = logFile.exists() && logFile.length() > 1;
                if (!hasContent) {
                    str.append("[");
                    RadarDebugger.d("创建日志文件 " + logFile.getAbsolutePath());
                }
                // A comma is needed before the first entry only when the file already holds
                // entries.
                boolean needComma = hasContent;
                for (IRadarLog log : logList) {
                    if (log == null) continue;
                    if (needComma) {
                        str.append(",");
                    }
                    str.append(log.toJson());
                    needComma = true;
                }
                debugCount += logList.size();
                String data = str.toString();
                boolean result = RadarIOUtils.appendStr(data, logFile);
                if (result) {
                    RadarDebugger.e("LogWriterImpl--innerWrite log success " + logFile.length() + " new-size=" + data.length() + "  " + debugCount);
                } else {
                    RadarDebugger.e("LogWriterImpl--innerWrite log failed!!!");
                }
                // Returns true even when the append fails. Only the logged message differs.
                return true;
            }
        });
    }

    @Override
    public void previousProcess(File logFile) {
        RadarDebugger.d("append end char ] to file");
        // Appends to the file handed in, which is the moved copy when called from the uploader.
        RadarIOUtils.appendStr("]", logFile);
    }
}
