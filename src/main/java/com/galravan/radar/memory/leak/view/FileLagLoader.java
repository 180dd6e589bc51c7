/*
 * Reads the lag record named by the file extra from the Radar lag directory and stores it on
 * LagDetailActivity. It then posts ReloadLagTreeTask so that loadLagTree runs on the UI thread.
 */
package com.galravan.radar.memory.leak.view;

import com.galravan.radar.core.util.RadarFileConfig;

import java.io.File;

public class FileLagLoader implements Runnable {

    public final LagDetailActivity activity;
    public final String fileName;

    public FileLagLoader(LagDetailActivity activity, String fileName) {
        this.activity = activity;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        File dir = RadarFileConfig.getLagDir();
        LagInfo lagInfo = LagStore.load(new File(dir, fileName));
        // Assigned before posting, so loadLagTree sees the loaded value rather than null.
        activity.lagInfo = lagInfo;
        activity.runOnUiThread(new ReloadLagTreeTask(this));
    }

}
