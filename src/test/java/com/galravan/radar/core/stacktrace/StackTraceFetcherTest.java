/*
 * Checks StackTraceFetcher sampling the main thread, which under Robolectric is the test thread:
 * samples taken during busyOnMain are handed out only once setNeedStackNow(true) is set, and after
 * detach nothing is returned.
 */
package com.galravan.radar.core.stacktrace;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StackTraceFetcherTest {

    /**
     * Its method name is looked for in the samples, and the 200 ms sleep is the window being
     * sampled.
     */
    private static void busyOnMain() throws InterruptedException {
        Thread.sleep(200);
    }

    @Test
    public void attachedFetcherReturnsMainThreadSamplesOnceAndNullWhenNotNeeded() throws Exception {
        StackTraceFetcher fetcher = new StackTraceFetcher(true);
        fetcher.attach();
        busyOnMain();

        // not needed now: nothing is handed out, the samples stay queued
        fetcher.setNeedStackNow(false);
        assertNull(fetcher.getStackTraceList());
        fetcher.setNeedStackNow(true);
        List<StackTraceElement[]> samples = fetcher.getStackTraceList();
        assertTrue(samples.size() >= 2);
        assertTrue(Arrays.toString(samples.get(samples.size() / 2)).contains("StackTraceFetcherTest.busyOnMain"));

        // detached, the queue is drained and stays empty
        fetcher.detach();
        Thread.sleep(30);
        // The first call after detach takes whatever is left; the second must find nothing.
        fetcher.getStackTraceList();
        assertNull(fetcher.getStackTraceList());
    }
}
