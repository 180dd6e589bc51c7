/*
 * Fetches all stored lags from LagStore within the RadarThreadUtil task and hands the array to
 * ShowLagListTask on the list activity's UI thread.
 */
package com.galravan.radar.memory.leak.view;

public class LoadLagsTask implements Runnable {

    public final LagListActivity activity;

    public LoadLagsTask(LagListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        LagStore lagStore = LagStore.getInstance();
        final LagInfo[] lagInfoList = lagStore.getLags();
        activity.runOnUiThread(new ShowLagListTask(this, lagInfoList));
    }

}
