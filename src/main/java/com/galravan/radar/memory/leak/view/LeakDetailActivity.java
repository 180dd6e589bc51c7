/*
 * Shows one leak trace as a list, one row per trace line. It closes at once unless leaks are
 * analyzed in the foreground. The LeakInfo comes from the Parcelable extra leakinfo. If that extra
 * is missing, it comes from the file extra, read from the leak directory on a worker thread. Both
 * routes end in performOnCreate on the UI thread. That method hides the progress bar and fills the
 * list, or closes the screen when nothing could be loaded.
 */
package com.galravan.radar.memory.leak.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galravan.radar.core.R;
import com.galravan.radar.core.Radar;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.core.util.RadarFileConfig;
import com.galravan.radar.core.util.RadarThreadUtil;

import java.io.File;

/**
 * 内存泄漏详情页
 */
public class LeakDetailActivity extends Activity {

    private LeakInfo leakInfo;

    private ListView mListView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This check runs before setContentView, so a refused screen never inflates its layout.
        if (Radar.getConfig() == null || !Radar.getConfig().isAnalyzeLeakForeground()) {
            RadarDebugger.d("not debuggable, can not create LeakDetailActivity");
            finish();
            return ;
        }
        RadarDebugger.d("create LeakDetailActivity");

        Intent intent = getIntent();

        setContentView(R.layout.radar_layout_leak_detail);

        mListView = (ListView) findViewById(R.id.list_view);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        View moreButton = findViewById(R.id.more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail screen closes and is replaced by the full list of leaks.
                finish();
                startActivity(new Intent(LeakDetailActivity.this, LeakListActivity.class));
            }
        });

        // The key must match the one LeakListActivity uses when it opens this screen.
        leakInfo = intent.getParcelableExtra("leakinfo");

        // If neither the leakinfo extra nor the file extra is present, nothing further runs and
        // the progress bar stays visible.
        if (leakInfo == null) {
            final String file = intent.getStringExtra("file");
            if (file != null) {
                RadarThreadUtil.run(new Runnable() {
                    @Override
                    public void run() {
                        File leakDir = RadarFileConfig.getLeakDir();
                        // leakInfo is written on the worker thread and read only after
                        // runOnUiThread posts performOnCreate, and a failed parse reaches
                        // performOnCreate as null.
                        leakInfo = LeakNotificationManager.parse(new File(leakDir, file));

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                performOnCreate();
                            }
                        });
                    }
                });
            }

        } else {
            performOnCreate();
        }
    }

    /**
     * Runs on the UI thread on both routes, so it can touch the views directly.
     */
    private void performOnCreate() {
        if (leakInfo == null) {
            RadarDebugger.e("can not open LeakDetailActivity");
            finish();
            return ;
        }

        RadarDebugger.d(leakInfo.toString());

        progressBar.setVisibility(View.GONE);
        // Each string of the trace array becomes one row, in array order.
        LeakTraceAdapter adapter = new LeakTraceAdapter(this, R.layout.radar_layout_leak_trace_item, leakInfo.getLeakTrace());
        mListView.setAdapter(adapter);

    }


    /**
     * ListView Item适配器
     */
    private class LeakTraceAdapter extends ArrayAdapter<String> {

        private int resourceId;


        /**
         * The layout id is kept so getView can inflate its own rows.
         */
        public LeakTraceAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
            resourceId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String traceNode = getItem(position);

            View view;
            ViewHolder viewHolder;

            // Reuses a recycled row and its cached TextView, so findViewById runs only when a new
            // row is inflated.
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(resourceId, null);
                viewHolder = new ViewHolder();
                viewHolder.content = (TextView) view.findViewById(R.id.content);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }

            viewHolder.content.setText(traceNode);

            return view;
        }

        class ViewHolder {
            TextView content;
        }
    }
}
