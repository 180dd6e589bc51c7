/*
 * Holds the on/off flag every observer shares; it is volatile so a change made on one thread is
 * seen by the consumer thread.
 */
package com.galravan.radar.core.observer;

public abstract class BaseObserver<D> implements IObserver<D> {
    private volatile boolean mObservable = true;

    @Override
    public boolean isObservable() {
        return mObservable;
    }

    @Override
    public void setObservable(boolean observable) {
        this.mObservable = observable;
    }

}
