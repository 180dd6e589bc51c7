package com.galravan.radar.memory.leakcanary;

import java.io.Serializable;

/**
 * A reference from one trace element to the next: a field, a local or an array entry.
 */
public final class LeakReference implements Serializable {

    public final LeakTraceElement.Type type;

    public final String name;

    public LeakReference(LeakTraceElement.Type type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getDisplayName() {
        switch (type) {
            case ARRAY_ENTRY:
                return "[" + name + "]";
            case LOCAL:
                return "<Java Local>";
            default:
                return name;
        }
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
