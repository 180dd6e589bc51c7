/*
 * Notified when the app gets its first started activity and when it loses its last one.
 */
package com.galravan.radar.core.pagepath;

public interface PageCallback {
    void onAppForeground();

    void onAppBackground();
}
