/*
 * When the ANR switch is on, this kit creates a watcher suited to the API level and passes each
 * ANRLog it reports to recordLog. innerStart creates the watcher only while none exists. stop
 * stops the watcher and clears it, so a later start builds a fresh one.
 */
package com.galravan.radar.lag.anr;

import com.galravan.radar.core.Kit;
import com.galravan.radar.core.config.RadarSwitcher;

public class ANRKit extends Kit {
	
	private ANRWatcher mANRWatcher;

	@Override
	public int getVersion() {
		return 1;
	}

	@Override
	public String getName() {
		return ANRKit.class.getSimpleName();
	}

	@Override
	public boolean shouldOpen() {
		return RadarSwitcher.enableANR();
	}

	@Override
	protected void innerStart() {
		if (mANRWatcher == null) {
			mANRWatcher = ANRWatcherFactory.create();
			mANRWatcher.setANRListener(new ANRWatcher.ANRListener() {
				@Override
				public void onANR(ANRLog log) {
					recordLog(log);
				}
			});
			mANRWatcher.start();
		}
	}

	@Override
	public void stop() {
		super.stop();
		if (mANRWatcher != null) {
			mANRWatcher.stop();
			mANRWatcher = null;
		}
	}

}
