/*
 * Resolves the app-private directories the library writes to, each obtained through
 * Context.getDir, which creates the directory when it is absent. The log file and the stacks
 * directory share one home directory. Leaks, lags and dex output each get a directory of their
 * own.
 */
package com.galravan.radar.core.util;

import android.content.Context;

import com.galravan.radar.core.Radar;

import java.io.File;

public class RadarFileConfig {
    static final String LOG_JSON_FILE = "log.json";
    private static final String LOG_STACK_DIR = "stacks";

    public static File getLogHomeDir() {
        // Each call goes back to Radar's context, so that context must be set before any of these
        // methods is used.
        return Radar.getContext().getDir("radar_cache_files", Context.MODE_PRIVATE);
    }

    public static File getLogStorageFile() {
        File file = new File(getLogHomeDir(), LOG_JSON_FILE);
        // Only the parent directory is ensured; the file itself is not created, so callers may get
        // a path that does not exist yet.
        if (!file.getParentFile().isDirectory()) {
            file.getParentFile().mkdirs();
        }
        return file;
    }

    public static File getStackDir() {
        File file = new File(getLogHomeDir(), LOG_STACK_DIR);
        // stacks is a plain subdirectory rather than a getDir directory, so it needs its own
        // mkdirs to exist.
        if (!file.isDirectory()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getLeakDir() {
        File dir = Radar.getContext().getDir("radar_leak_files", Context.MODE_PRIVATE);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getLagDir() {
        // Kept in its own private directory, beside the leak directory.
        File dir = Radar.getContext().getDir("radar_lag_files", Context.MODE_PRIVATE);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getDexOptDir() {
        // Output directory for the class loader over the app's own APK.
        File dir = Radar.getContext().getDir("radar_dex_opt", Context.MODE_PRIVATE);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }
}
