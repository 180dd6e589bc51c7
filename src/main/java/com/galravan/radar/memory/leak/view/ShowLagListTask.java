/*
 * Runs on the UI thread with the lags LoadLagsTask read. It hides the progress bar and shows
 * either the empty tip or the filled list with a working clear button.
 */
package com.galravan.radar.memory.leak.view;

import android.view.View;

import com.galravan.radar.core.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ShowLagListTask implements Runnable {

    public final LoadLagsTask task;
    public final LagInfo[] lags;

    public ShowLagListTask(LoadLagsTask task, LagInfo[] lagInfoList) {
        this.task = task;
        this.lags = lagInfoList;
    }

    @Override
    public void run() {
        task.activity.progressBar.setVisibility(View.GONE);
        // A null or empty array leaves the adapter unset and the clear button hidden.
        if (null == lags || 0 == lags.length) {
            task.activity.emptyTip.setVisibility(View.VISIBLE);
            return;
        }
        task.activity.clearButton.setVisibility(View.VISIBLE);
        task.activity.clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                task.activity.clearLagList();
            }
        });

        // ArrayAdapter.clear, called from ClearLagsUiTask, empties the list it holds, and the
        // fixed-size list from Arrays.asList would reject that, so the lags are copied into an
        // ArrayList.
        ArrayList<LagInfo> lagInfoTmpList = new ArrayList<>(Arrays.asList(lags));
        task.activity.adapter = task.activity.new LagAdapter(
            task.activity,
            R.layout.radar_layout_leak_list_item,
            lagInfoTmpList);
        task.activity.listView.setAdapter(task.activity.adapter);
    }

}
