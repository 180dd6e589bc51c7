/*
 * Adapts an ANRWatchDog thread to the ANRWatcher start/stop contract. start creates and starts at
 * most one watchdog; when it signals a possible hang, the listener confirms it with
 * ANRUtil.ConfirmANR and passes only available results to invokeANRListener. stop interrupts the
 * watchdog and clears the field, which allows a later start.
 */
package com.galravan.radar.lag.anr.anrwatchdog;

import com.galravan.radar.core.Radar;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.lag.anr.ANR;
import com.galravan.radar.lag.anr.ANRUtil;
import com.galravan.radar.lag.anr.ANRWatcher;

public class ANRWatchDogProxy extends ANRWatcher {
    private ANRWatchDog mAnrWatchDog;

    @Override
    public synchronized void start() {
        // Repeated start calls are ignored while a watchdog exists.
        if(mAnrWatchDog != null) return;

        mAnrWatchDog = new ANRWatchDog()
                .setANRListener(new ANRWatchDog.ANRListener() {
                    @Override
                    public boolean onAppNotResponding() {
                        // A callback arriving after stop() cleared the field reports nothing.
                        if (mAnrWatchDog == null) return false;

                        RadarDebugger.d("onAppNotResponding, check ANR error");
                        ANR anr = ANRUtil.ConfirmANR(Radar.getContext());
                        if(anr.isAvailable()){
                            invokeANRListener(anr);
                            // Returns true only when a confirmed ANR was handed to the listeners.
                            return true;
                        }else{
                            RadarDebugger.d("do not find ANR Message");
                            return false;
                        }
                    }
                });
        mAnrWatchDog.start();
    }

    @Override
    public synchronized void stop() {
        // Nothing to stop before a start or after an earlier stop.
        if (mAnrWatchDog == null) return;
        mAnrWatchDog.interrupt();
        mAnrWatchDog = null;
    }
}
