/*
 * Base for ANR detectors. Subclasses implement start and stop and call invokeANRListener when they
 * detect an ANR. That method wraps the ANR in an ANRLog with the last activity names and page path
 * and passes it to the registered listener.
 */
package com.galravan.radar.lag.anr;

import com.galravan.radar.core.Radar;

public abstract class ANRWatcher {
	
	private ANRListener mANRListener;

	public abstract void start();

	public abstract void stop();


	public void setANRListener(ANRListener anrListener) {
		this.mANRListener = anrListener;
	}

	protected void invokeANRListener(ANR anr) {
		// Nothing is reported when no ANR is given or no listener has been set.
		if (anr == null || mANRListener == null) {
			return;
		}
		ANRLog anrLog = new ANRLog();
		anrLog.setAnr(anr);
		anrLog.setCompletePageName(Radar.getLastActivityCompleteName());
		anrLog.setPageName(Radar.getLastActivityName());
		anrLog.setPagePath(Radar.getAllPagePath());
		// anr happen
		mANRListener.onANR(anrLog);
	}

	public interface ANRListener {
		void onANR(ANRLog anrLog);
	}
}
