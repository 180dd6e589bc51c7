package com.galravan.radar.memory.leak;

import java.io.File;

/**
 * Java 内存泄露分析：在堆文件中查找 keys 对应的被监控对象，给出每个 key 的分析结果
 */
public interface IJavaMemoryLeakAnalyzer {

    LeakAnalyzeResult[] analyzeLeak(File heapDumpFile, String... keys);
}
