package com.galravan.radar.memory.leakcanary;

import java.io.Serializable;
import java.util.List;

/**
 * A chain of references from a GC root to the leaking object: the GC-root side first, the leaking
 * object last.
 */
public final class LeakTrace implements Serializable {

    public final List<LeakTraceElement> elements;

    public LeakTrace(List<LeakTraceElement> elements) {
        this.elements = elements;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String line : parseToStringArray()) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /**
     * One line per element, in trace order.
     */
    public String[] parseToStringArray() {
        String[] lines = new String[elements.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = elements.get(i).toString();
        }
        return lines;
    }
}
