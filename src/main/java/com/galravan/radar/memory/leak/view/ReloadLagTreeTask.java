/*
 * Posted to the UI thread by FileLagLoader after it sets lagInfo; it only starts loadLagTree.
 */
package com.galravan.radar.memory.leak.view;

public class ReloadLagTreeTask implements Runnable {

    public final FileLagLoader loader;

    public ReloadLagTreeTask(FileLagLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.activity.loadLagTree();
    }

}
