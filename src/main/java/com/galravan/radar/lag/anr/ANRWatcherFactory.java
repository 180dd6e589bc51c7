/*
 * Picks the ANR watcher by API level: ANRWatchDogProxy on API 21 and above, ANRFileObserver below
 * that.
 */
package com.galravan.radar.lag.anr;

import android.os.Build;

import com.galravan.radar.lag.anr.anrwatchdog.ANRWatchDogProxy;
import com.galravan.radar.lag.anr.fileobserver.ANRFileObserver;

public class ANRWatcherFactory {
	public static ANRWatcher create() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return new ANRWatchDogProxy();
		} else {
			return new ANRFileObserver();
		}
	}
}
