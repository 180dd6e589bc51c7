package com.galravan.radar.core;

/**
 * Java 堆栈提供者，每个元素是一行堆栈
 */
public interface IStackTraceProvider {
    String[] getStackTraces();
}
