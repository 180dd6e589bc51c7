package com.galravan.radar.core;

import com.galravan.radar.core.util.RadarUtil;

/**
 * 从 StackTraceElement 数组提供堆栈；数组为 null 时给出空数组
 */
public class StackTraceProvider implements IStackTraceProvider {

    private StackTraceElement[] stackTraceElements;

    public StackTraceProvider(StackTraceElement[] stackTraceElements) {
        this.stackTraceElements = stackTraceElements;
    }

    @Override
    public String[] getStackTraces() {
        if (stackTraceElements == null) {
            return new String[0];
        }
        return RadarUtil.toStringArray(stackTraceElements);
    }
}
