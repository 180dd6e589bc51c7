/*
 * Contract for consumers that accept data items and can be switched on or off.
 */
package com.galravan.radar.core.observer;

public interface IObserver<D> {

    boolean isObservable();

    void setObservable(boolean observable);

    void onObserve(D data);

}
