/*
 * Runs a LagWatcher while lag monitoring is switched on. innerStart creates, wires and starts one
 * watcher; each reported LagLog is recorded, and it is also saved to LagStore when the config asks
 * for foreground analysis. stop calls the base stop, then stops and drops the watcher, so a later
 * innerStart builds a new one.
 */
package com.galravan.radar.lag.lag;

import com.galravan.radar.core.Kit;
import com.galravan.radar.core.Radar;
import com.galravan.radar.core.config.RadarSwitcher;
import com.galravan.radar.memory.leak.view.LagStore;

public class LagKit extends Kit {
    private LagWatcher mLagWatcher;

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getName() {
        return LagKit.class.getSimpleName();
    }

    @Override
    protected void innerStart() {
        // Stops repeated innerStart calls from starting a second sampling thread.
        if(mLagWatcher == null){
            mLagWatcher = new LagWatcher();
            mLagWatcher.setLagListener(new LagWatcher.LagListener() {
                @Override
                public void onLag(LagLog lagLog) {
                    recordLog(lagLog);
                    // 前台分析时另存一份，供 LagListActivity 查看
                    if (Radar.getConfig().isAnalyzeLagForeground()) {
                        LagStore.getInstance().save(lagLog.getPageName(), lagLog.blockTime(), lagLog.getStackJson());
                    }
                }
            });
            mLagWatcher.start();
        }
    }

    @Override
    public void stop() {
        super.stop();
        if(mLagWatcher!=null){
            mLagWatcher.stop();
            mLagWatcher = null;
        }
    }

    @Override
    public boolean shouldOpen() {
        return RadarSwitcher.enableLag();
    }
}
