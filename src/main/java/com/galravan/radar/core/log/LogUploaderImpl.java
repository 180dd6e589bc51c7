/*
 * Packs the log directory and uploads it. Inside DataSyncHelper.syncDo, the same helper the
 * writers use for file work, it checks that the directory and storage file exist, renames the
 * directory to a temp name and lets the writer close the moved file. Outside that call it zips the
 * temp directory, gzips the zip, deletes the intermediate files and rejects bundles over the size
 * limit. It then uploads the bundle and deletes it after success unless the build is debuggable.
 */
package com.galravan.radar.core.log;

import com.galravan.radar.core.DataSyncHelper;
import com.galravan.radar.core.api.RadarAPI;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.core.util.RadarFileConfig;
import com.galravan.radar.core.util.RadarIOUtils;

import java.io.File;
import java.util.concurrent.Callable;

class LogUploaderImpl implements ILogUploader {
    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes, which still fits in int arithmetic.
     */
    private static final long MAX_FILE_SIZE = 50 * 1024 * 1024;

    @Override
    public void startUpload(final File logDir, final RadarLogManager.ILogProcess logProcess) {
        // A one-element array lets the anonymous Callable hand the temp directory back, because
        // captured locals must be final.
        final File[] tempDir = new File[]{null};
        final long start = System.currentTimeMillis();
        boolean ready = DataSyncHelper.get().syncDo(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (!logDir.exists() || !logDir.isDirectory()) {
                    RadarDebugger.e("Error: 日志文件不存在或者不是文件夹");
                    return false;
                }
                File logStorageFile = RadarFileConfig.getLogStorageFile();
                // A missing or zero-length storage file aborts the round before anything is moved.
                if (!logStorageFile.isFile() || logStorageFile.length() == 0) {
                    RadarDebugger.e("Error: 日志文件为空");
                    return false;
                }

                final String storageFileName = logStorageFile.getName();
                // Sits beside logDir under its parent, named radar_log<millis>_tmp. The millis
                // suffix keeps each round's name distinct.
                tempDir[0] = new File(logDir.getParentFile(), RadarLogManager.LOG_COMPRESS_DIR + System.currentTimeMillis() + "_tmp");
                // After the rename, the files being packed live under the new name, apart from the
                // logDir path the writer keeps using. If the rename fails, nothing has moved and
                // the round stops.
                if (!logDir.renameTo(tempDir[0])) {
                    RadarDebugger.e("Error: rename to temp-file failed," +
                            "source=" + logDir.getAbsolutePath() + " target=" + tempDir[0].getAbsolutePath());
                    return false;
                }
                //写入日志文件尾部的]
                logProcess.previousProcess(new File(tempDir[0], storageFileName));
                return true;
            }
        });
        if (ready && tempDir[0] != null) { //上面检查通过了
            File zipFile = new File(logDir.getParentFile(), RadarLogManager.LOG_COMPRESS_DIR + ".zip");
            // A leftover radar_log.zip from an earlier round is removed before zipping into the
            // same name.
            if (zipFile.exists()) { //文件已经存在，删除这个
                zipFile.delete();
                RadarDebugger.e("Error: 已经存在压缩文件，删除 " + zipFile.getAbsolutePath());
            }
            boolean zipDir = RadarIOUtils.zipDirectory(tempDir[0], zipFile.getAbsolutePath());
            if (!zipDir) {
                RadarDebugger.e("Error: 压缩日志文件失败 temp=" + tempDir[0].getAbsolutePath()
                        + "  zip-file=" + zipFile.getAbsolutePath());
                // Only the partial zip is removed. The temp directory stays on disk.
                zipFile.delete();
                return;
            }
            // The result is radar_log.zip.gz, next to the zip.
            File compressFile = new File(zipFile.getParentFile(), zipFile.getName() + ".gz");
            boolean gzipFile = RadarIOUtils.compressGZIP(zipFile, compressFile);
            RadarDebugger.d("GZIP 压缩日志文件" + " zipFile=" + zipFile.getAbsolutePath()
                    + " size=" + zipFile.length()
                    + "  gzip-file=" + compressFile.getAbsolutePath()
                    + "  gzip-size=" + compressFile.length());
            //删除zip文件
            zipFile.delete();
            // The zip is already gone here, so a gzip failure leaves only the temp directory.
            if (!gzipFile) {
                RadarDebugger.e("Error: GZIP 压缩日志文件失败 zipFile=" + zipFile.getAbsolutePath()
                        + " size=" + zipFile.length()
                        + "  gzip-file=" + compressFile.getAbsolutePath()
                        + "  gzip-size=" + compressFile.length());
                return;
            }
            //删除 tempDir
            RadarIOUtils.deleteDir(tempDir[0]);
            // The check comes after the temp directory is deleted, so an oversized bundle is
            // discarded together with the logs it held.
            if (compressFile.length() > MAX_FILE_SIZE) { //文件太大，不上传!
                RadarDebugger.e("Error: 日志文件太大, size=" + compressFile.length() + " path=" + compressFile.getAbsolutePath());
                compressFile.delete();
                return;
            }

            RadarDebugger.d("压缩日志文件成功 " + compressFile.getAbsolutePath() + "  file-size=" + compressFile.length() + " time-cost=" + (System.currentTimeMillis() - start));
            boolean uploadResult = innerUpload(compressFile);
            if (uploadResult) { //上传成功了
                RadarDebugger.d("finish upload log file 日志上传完毕 " + compressFile.getAbsolutePath() + "  耗时 " + (System.currentTimeMillis() - start));
                onUploadSuccess(compressFile);
            } else {
                RadarDebugger.e("finish upload log file 日志上传失败 " + compressFile.getAbsolutePath() + "  耗时 " + (System.currentTimeMillis() - start));
                onUploadFailed(compressFile);
            }
        }
    }

    /**
     * The boolean from RadarAPI.uploadFile decides between the success and failure handlers.
     */
    private boolean innerUpload(File compressFile) {
        RadarDebugger.d("开始上传日志文件 " + compressFile.getAbsolutePath());
        return RadarAPI.uploadFile(compressFile);
    }

    /**
     * Debuggable builds keep the uploaded gzip on disk.
     */
    private void onUploadSuccess(File file) {
        //非调试模式下上传完删除文件
        if (!RadarDebugger.isDebuggable()) {
            file.delete();
        }
    }

    /**
     * Does nothing, so the gzip stays on disk.
     */
    private void onUploadFailed(File file) {
    }
}
