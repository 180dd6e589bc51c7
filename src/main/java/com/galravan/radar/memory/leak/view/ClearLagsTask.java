/*
 * Empties LagStore inside the RadarThreadUtil task, then posts ClearLagsUiTask to the list
 * activity's UI thread to update the views.
 */
package com.galravan.radar.memory.leak.view;

public class ClearLagsTask implements Runnable {

    public final LagListActivity activity;

    public ClearLagsTask(LagListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        LagStore.getInstance().clear();
        activity.runOnUiThread(new ClearLagsUiTask(this));
    }

}
