package com.galravan.radar.memory.leakcanary;

import java.io.Serializable;

/**
 * A known reference that is not the app's fault, and why.
 */
public final class Exclusion implements Serializable {

    public final String matching;

    public final String reason;

    public Exclusion(String matching, String reason) {
        this.matching = matching;
        this.reason = reason;
    }
}
