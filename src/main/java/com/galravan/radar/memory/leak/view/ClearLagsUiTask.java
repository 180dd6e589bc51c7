/*
 * Puts the list screen back in its empty state once the store is cleared: it removes all adapter
 * rows, hides the clear button and progress bar, and shows the empty tip.
 */
package com.galravan.radar.memory.leak.view;

import android.view.View;

public class ClearLagsUiTask implements Runnable {

    public final ClearLagsTask task;

    public ClearLagsUiTask(ClearLagsTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.adapter.clear();
        task.activity.clearButton.setVisibility(View.INVISIBLE);
        task.activity.emptyTip.setVisibility(View.VISIBLE);
        task.activity.progressBar.setVisibility(View.INVISIBLE);
    }

}
