package com.galravan.radar.core.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 文件读写、压缩工具，文本均为 UTF-8
 */
public class RadarIOUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String readStr(File file) throws IOException {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            copy(in, bos);
            return new String(bos.toByteArray(), UTF_8);
        } finally {
            closeStream(in);
        }
    }

    public static boolean writeStr(File file, String content, boolean append) {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file, append);
            out.write(content.getBytes(UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            RadarDebugger.printStackTraces(e);
            return false;
        } finally {
            closeStream(out);
        }
    }

    public static boolean appendStr(String content, File file) {
        return writeStr(file, content, true);
    }

    public static void closeStream(Closeable... closeables) {
        closeAllQuietly(closeables);
    }

    public static void closeAllQuietly(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            try {
                closeable.close();
            } catch (IOException e) {
                RadarDebugger.printStackTraces(e);
            }
        }
    }

    public static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDir(file);
                } else {
                    file.delete();
                }
            }
        }
        dir.delete();
    }

    /**
     * 将目录下的文件按相对路径打成 zip
     */
    public static boolean zipDirectory(File dir, String zipPath) {
        if (dir == null || !dir.isDirectory()) {
            return false;
        }
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zipPath));
            zipFiles(dir, "", zos);
            zos.finish();
            return true;
        } catch (IOException e) {
            RadarDebugger.printStackTraces(e);
            return false;
        } finally {
            closeStream(zos);
        }
    }

    private static void zipFiles(File dir, String prefix, ZipOutputStream zos) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                zos.putNextEntry(new ZipEntry(name + "/"));
                zos.closeEntry();
                zipFiles(file, name + "/", zos);
            } else {
                zos.putNextEntry(new ZipEntry(name));
                InputStream in = new BufferedInputStream(new FileInputStream(file));
                try {
                    copy(in, zos);
                } finally {
                    closeStream(in);
                }
                zos.closeEntry();
            }
        }
    }

    public static boolean compressGZIP(File from, File to) {
        InputStream in = null;
        GZIPOutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new GZIPOutputStream(new FileOutputStream(to));
            copy(in, out);
            out.finish();
            return true;
        } catch (IOException e) {
            RadarDebugger.printStackTraces(e);
            return false;
        } finally {
            closeStream(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
