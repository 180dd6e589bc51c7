/*
 * Picks the concrete writer lazily on the first write, based on what the log file holds. A missing
 * or empty file gets the append writer. An unreadable file is deleted and gets the append writer.
 * A file that parses as a JSON array gets the rewriting writer. Any other content, such as an
 * unclosed array, is continued by the append writer. The chosen writer also gets a listener that
 * starts an upload at once when a processed batch holds an ANR or memory-leak log.
 */
package com.galravan.radar.core.log;

import com.galravan.radar.core.IRadarLog;
import com.galravan.radar.core.observer.DeBounceObserver;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.core.util.RadarIOUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;

public class LogWriterProxy implements ILogWriter<IRadarLog> {
    private File logFile;
    /**
     * volatile, so the unlocked null check sees a writer that is fully built.
     */
    private volatile ILogWriter<IRadarLog> writer;
    private ReentrantLock lock = new ReentrantLock();

    LogWriterProxy(File logFile) {
        this.logFile = logFile;
    }

    @Override
    public void write(IRadarLog log) {
        // Double-checked: only the first callers take the lock, and the inner check stops a second
        // writer from being built.
        if (writer == null) {
            try {
                lock.lock();
                if (writer == null) {
                    if(!logFile.exists() || logFile.length() <= 0) {
                        writer = new LogWriterImplAppend(logFile);
                    } else {
                        String fileContent = null;
                        try {
                            fileContent = RadarIOUtils.readStr(logFile);
                        } catch (IOException e) {
                            RadarDebugger.printStackTraces(e);
                        }
                        // Null means the read threw, so the file is discarded and started over.
                        if(fileContent == null) { //创建新的日志文件
                            logFile.delete();
                            writer = new LogWriterImplAppend(logFile);
                        } else { //不为空
                            try {
                                // A closed array needs the rewriting writer, which parses the
                                // whole file on each batch.
                                new JSONArray(fileContent);
                                writer = new LogWriterImpl(logFile);
                            } catch (JSONException e) {
                                // Text that does not parse is continued by appending, which keeps
                                // earlier entries.
                                writer = new LogWriterImplAppend(logFile);
                            }
                        }
                    }
                }
            } finally {
                lock.unlock();
            }
            // Both writer classes extend DeBounceObserver, so the listener is attached whichever
            // one is chosen.
            if(writer instanceof DeBounceObserver) {
                ((DeBounceObserver)writer).setProcessDataListener(new DeBounceObserver.ProcessDataListener<IRadarLog>() {
                    @Override
                    public void afterProcess(List<IRadarLog> dataList) {
                        if(dataList == null || dataList.isEmpty()) {
                            return;
                        }
                        boolean containImportantType = false;
                        for(IRadarLog radarLog : dataList) {
                            // Batches holding an ANR or memory-leak log trigger an upload as soon as
                            // the batch is processed.
                            switch (radarLog.getType()) {
                                case IRadarLog.TYPE_ANR:
                                case IRadarLog.TYPE_MEMORY_LEAK:
                                    containImportantType = true;
                                    break;
                            }
                        }
                        //包含重要类型的日志，立即上传
                        if(containImportantType) {
                            RadarDebugger.d("contain important date, upload now");
                            // The manager's uploading flag turns away calls made while a round is
                            // still running.
                            RadarLogManager.getInstance().upload();
                        }
                    }
                });
            }
            RadarDebugger.d("use writer: " + writer.getClass().getSimpleName());
        }
        if(writer != null) {
            writer.write(log);
        }
    }

    @Override
    public void previousProcess(File logFile) {
        // Before the first write there is no writer. A file that does not parse, such as an open
        // array left by the append writer of an earlier run, is closed here.
        if(writer == null) {
            try {
                new JSONArray(RadarIOUtils.readStr(logFile));
            } catch (JSONException e) {
                RadarIOUtils.appendStr("]", logFile);
            } catch (IOException e) {
                RadarDebugger.printStackTraces(e);
            }
            return;
        }
        // Delegates so that only the append writer adds the closing bracket.
        writer.previousProcess(logFile);
    }
}
