/*
 * Shows the home screen and either hides the leak list entry or makes it open LeakListActivity,
 * depending on whether foreground leak analysis is enabled in the Radar config.
 */
package com.galravan.radar.memory.leak.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galravan.radar.core.R;
import com.galravan.radar.core.Radar;

public class RadarActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.radar_layout_home);

        View leakList = findViewById(R.id.leak_list);

        // The config is read only once in onCreate, so a later change takes effect only when the
        // activity is recreated.
        if (!Radar.getConfig().isAnalyzeLeakForeground()) {

            // GONE also frees the entry's layout space.
            leakList.setVisibility(View.GONE);

        } else {
            leakList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(RadarActivity.this, LeakListActivity.class));
                }
            });
        }
    }
}
