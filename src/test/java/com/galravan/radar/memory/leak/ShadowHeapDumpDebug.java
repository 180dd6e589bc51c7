package com.galravan.radar.memory.leak;

import android.os.Debug;

import com.sun.management.HotSpotDiagnosticMXBean;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDebug;

import java.io.IOException;
import java.lang.management.ManagementFactory;

/**
 * The host's part: Debug.dumpHprofData writes a heap dump of the test JVM (live objects only, as
 * the dump follows a GC).
 */
@Implements(Debug.class)
public class ShadowHeapDumpDebug extends ShadowDebug {

    @Implementation
    protected static void dumpHprofData(String fileName) throws IOException {
        dump(fileName);
    }

    public static void dump(String fileName) throws IOException {
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(fileName, true);
    }
}
