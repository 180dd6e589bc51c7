package com.galravan.radar.memory.leakcanary;

import java.io.Serializable;
import java.util.List;

/**
 * One object on a leak trace and the reference that leads from it to the next element.
 */
public final class LeakTraceElement implements Serializable {

    public enum Type {
        STATIC_FIELD, INSTANCE_FIELD, LOCAL, ARRAY_ENTRY
    }

    public enum Holder {
        OBJECT, CLASS, THREAD, ARRAY
    }

    public final String className;

    /**
     * The reference followed to the next element; null for the leaking object.
     */
    public final LeakReference reference;

    public final Holder holder;

    public final String extra;

    /**
     * The exclusion this element's reference matched, if any.
     */
    public final Exclusion exclusion;

    public final List<String> classHierarchy;

    public LeakTraceElement(String className, LeakReference reference, Holder holder, String extra,
                            Exclusion exclusion, List<String> classHierarchy) {
        this.className = className;
        this.reference = reference;
        this.holder = holder;
        this.extra = extra;
        this.exclusion = exclusion;
        this.classHierarchy = classHierarchy;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (reference != null && reference.type == Type.STATIC_FIELD) {
            sb.append("static ");
        }
        if (holder == Holder.ARRAY || holder == Holder.THREAD) {
            sb.append(holder.name().toLowerCase()).append(' ');
        }
        sb.append(className);
        if (reference != null) {
            sb.append('.').append(reference.getDisplayName());
        }
        if (extra != null) {
            sb.append(' ').append(extra);
        }
        if (exclusion != null) {
            sb.append(" , matching exclusion ").append(exclusion.matching);
        }
        return sb.toString();
    }
}
