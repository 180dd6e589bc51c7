/*
 * Lists all recorded leaks by page name and time, and only opens when leaks are analyzed in the
 * foreground. Records load from LeakNotificationManager on a worker thread. The UI thread then
 * shows either the empty tip or the list with a clear button. Tapping a row opens
 * LeakDetailActivity with that record as the leakinfo extra. Clearing deletes the stored records
 * on a worker thread, then empties the adapter and shows the empty tip.
 */
package com.galravan.radar.memory.leak.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galravan.radar.core.R;
import com.galravan.radar.core.Radar;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.core.util.RadarThreadUtil;

import java.util.ArrayList;
import java.util.List;

public class LeakListActivity extends Activity {

    private View mClearBtn;
    private View mEmptyTipView;
    private ListView mListView;
    private ProgressBar mProgressBar;
    /**
     * Stays null until loading finds at least one record.
     */
    private LeakInfoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Radar.getConfig() == null || !Radar.getConfig().isAnalyzeLeakForeground()) {
            RadarDebugger.d("not debuggable, can not create LeakListActivity");
            finish();
            return ;
        }

        setContentView(R.layout.radar_layout_leak_list);
        mListView = (ListView) findViewById(R.id.list);
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
        mClearBtn = findViewById(R.id.clear);
        mEmptyTipView = findViewById(R.id.empty_tip);

        // The clear button stays hidden until records are known to exist, because clearData uses
        // adapter, which is only set in that case.
        mClearBtn.setVisibility(View.INVISIBLE);

        RadarThreadUtil.run(new Runnable() {
            @Override
            public void run() {
                // Loaded off the UI thread, and the progress bar stays visible until the result is
                // posted back.
                final LeakInfo[] leakInfo = LeakNotificationManager.getInstance().getLeakInfo();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                        // With no records, only the empty tip is shown, and neither the adapter
                        // nor the clear listener is set.
                        if (leakInfo == null || leakInfo.length == 0) {
                            mEmptyTipView.setVisibility(View.VISIBLE);
                        } else {
                            mClearBtn.setVisibility(View.VISIBLE);
                            // The listener is attached only on this branch, so clearData always
                            // finds adapter already set.
                            mClearBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    clearData();
                                }
                            });

                            // The records are copied into an ArrayList because clearData calls
                            // adapter.clear(). An adapter built straight from an array is backed
                            // by a fixed-size list that rejects clear().
                            List<LeakInfo> leakInfoArrayList = new ArrayList<>();
                            for (LeakInfo info : leakInfo) {
                                leakInfoArrayList.add(info);
                            }

                            // The rows follow the array's order; for example, three records give
                            // rows 0 to 2 in that order.
                            adapter = new LeakInfoAdapter(LeakListActivity.this, R.layout.radar_layout_leak_list_item, leakInfoArrayList);
                            mListView.setAdapter(adapter);
                        }
                    }
                });
            }
        });

        // Rows exist only after adapter is assigned, so adapter is set whenever an item can be
        // clicked.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter's list, the same list that was copied from the
                // loaded array.
                LeakInfo leakInfo = adapter.getItem(position);

                Intent intent = new Intent();
                // The key must match the one LeakDetailActivity reads, or the detail screen falls
                // back to the file extra.
                intent.putExtra("leakinfo", leakInfo);
                intent.setClass(LeakListActivity.this, LeakDetailActivity.class);
                startActivity(intent);
            }
        });
    }

    private void clearData() {
        // The progress bar is shown while the stored records are deleted on the worker thread.
        mProgressBar.setVisibility(View.VISIBLE);
        RadarThreadUtil.run(new Runnable() {
            @Override
            public void run() {
                LeakNotificationManager.getInstance().deleteRecords();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // adapter.clear also notifies the list view, so the rows disappear right
                        // away.
                        adapter.clear();
                        // The button is hidden again, since there is nothing left to clear.
                        mClearBtn.setVisibility(View.INVISIBLE);
                        mEmptyTipView.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
    }

    private class LeakInfoAdapter extends ArrayAdapter<LeakInfo> {
        private int resourceId;

        /**
         * The list given here becomes the adapter's backing store, so clear empties it.
         */
        public LeakInfoAdapter(Context context, int resource, List<LeakInfo> objects) {
            super(context, resource, objects);
            resourceId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LeakInfo leakInfo = getItem(position);

            View view;
            ViewHolder viewHolder;

            // Reuses a recycled row and its cached TextViews, and inflates a new row only when
            // none is offered.
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(resourceId, null);
                viewHolder = new ViewHolder();
                viewHolder.pageName = (TextView) view.findViewById(R.id.page_name);
                viewHolder.time = (TextView) view.findViewById(R.id.time);

                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }

            // A null page name or time shows as an empty line of text.
            viewHolder.pageName.setText(leakInfo.getPageName());
            viewHolder.time.setText(leakInfo.getTime());

            return view;
        }

        class ViewHolder {
            TextView pageName;
            TextView time;
        }
    }
}
