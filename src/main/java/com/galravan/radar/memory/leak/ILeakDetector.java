/*
 * Leak detector contract with start and stop, plus a callback that receives each leak trace
 * together with a Serializable argument.
 */
package com.galravan.radar.memory.leak;

import com.galravan.radar.memory.leakcanary.LeakTrace;

import java.io.Serializable;

public interface ILeakDetector {

    void start();


    void stop();

    void registerLeakCallback(LeakCallback callback);

    interface LeakCallback {
        void onLeakDetected(LeakTrace leakTrace, Serializable args);
    }
}
