/*
 * Lists stored lags and opens LagDetailActivity for a tapped entry, passing the LagInfo as the
 * info extra. onCreate only inflates views and starts LoadLagsTask. ShowLagListTask later creates
 * the adapter and shows either the list with a clear button or the empty tip. The clear button
 * runs clearLagList: ClearLagsTask empties LagStore, then ClearLagsUiTask empties the adapter and
 * restores the empty state. The public fields are shared with those tasks, which read and write
 * them directly.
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

import java.util.List;

public class LagListActivity extends Activity {

    public ListView listView;
    /**
     * Null until ShowLagListTask runs, and stays null when there are no lags; the list then has no
     * items, so no click reaches it.
     */
    public LagAdapter adapter;
    public ProgressBar progressBar;
    public View clearButton;
    public View emptyTip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Radar.getConfig() == null || !Radar.getConfig().isAnalyzeLagForeground()) {
            RadarDebugger.d("not debuggable, can not create LeakListActivity");
            finish();
            return;
        }
        setContentView(R.layout.radar_layout_leak_list);
        listView = (ListView) findViewById(R.id.list);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        clearButton = findViewById(R.id.clear);
        emptyTip = findViewById(R.id.empty_tip);
        // Hidden until ShowLagListTask finds at least one lag.
        clearButton.setVisibility(View.INVISIBLE);

        RadarThreadUtil.run(new LoadLagsTask(this));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LagInfo lagInfo = adapter.getItem(position);
                Intent intent = new Intent();
                intent.putExtra("info", lagInfo);
                intent.setClass(LagListActivity.this, LagDetailActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Reachable only through the clear button. Its listener is set in the same UI-thread run that
     * creates the adapter, so ClearLagsUiTask finds one.
     */
    public final void clearLagList() {
        progressBar.setVisibility(View.VISIBLE);
        RadarThreadUtil.run(new ClearLagsTask(this));
    }

    public class LagAdapter extends ArrayAdapter<LagInfo> {

        public int layoutId;

        public LagAdapter(Context context, int textViewResourceId, List<LagInfo> objects) {
            super(context, textViewResourceId, objects);
            // Kept because getView inflates every row from this same layout id.
            this.layoutId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LagInfo lagInfo = getItem(position);
            View view;
            ViewHolder viewHolder;
            // Rows are recycled: a new row stores its two TextViews in a ViewHolder tag, and a
            // reused row reads them back instead of searching again.
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(layoutId, null);
                viewHolder = new ViewHolder();
                viewHolder.pageNameView = (TextView) view.findViewById(R.id.page_name);
                viewHolder.timeView = (TextView) view.findViewById(R.id.time);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }
            // A lag on page Home lasting 350 shows as Home(350).
            viewHolder.pageNameView.setText(String.format("%s(%d)", lagInfo.getPageName(), lagInfo.getLagTime()));
            viewHolder.timeView.setText(lagInfo.getTime());
            return view;
        }

        public class ViewHolder {
            public TextView pageNameView;
            public TextView timeView;
        }
    }

}
