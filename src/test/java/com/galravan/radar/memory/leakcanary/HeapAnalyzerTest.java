/*
 * Runs HeapAnalyzer on a real heap dump of the test JVM, written by ShadowHeapDumpDebug.dump, and
 * on a missing file. One dump answers three keyed weak references. The first is to an object
 * reachable only weakly, the second to one held by the static field leaked. The third is to one
 * held by the static field excluded, which an exclusion added to the app defaults matches. check
 * builds the analyzer with a no-op progress listener and an empty class list, and results come
 * back in the order the keys were passed.
 */
package com.galravan.radar.memory.leakcanary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galravan.radar.memory.leak.KeyedWeakReference;
import com.galravan.radar.memory.leak.ShadowHeapDumpDebug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.ref.ReferenceQueue;
import java.util.Collections;
import java.util.List;

import shark.ReferenceMatcher;

@RunWith(RobolectricTestRunner.class)
public class HeapAnalyzerTest {

    static class Page {
    }

    /**
     * Static fields give each object a strong path from its class, which the leak trace must show.
     */
    static Page leaked;
    static Page excluded;

    private static AnalysisResult[] check(File dump, List<ReferenceMatcher> excludedRefs, String... keys) {
        return new HeapAnalyzer(excludedRefs, new AnalyzerProgressListener() {
            @Override
            public void onProgressUpdate(Step step) {
            }
        }, Collections.<Class>emptyList()).checkForLeak(dump, false, keys);
    }

    /**
     * One dump of the test JVM answers all three keys.
     */
    @Test
    public void leakedReleasedAndExcludedKeys() throws Exception {
        ReferenceQueue<Object> queue = new ReferenceQueue<>();
        leaked = new Page();
        excluded = new Page();
        // The new Page is referenced only through this weak reference, and the dump keeps live
        // objects only, so it is absent from the dump.
        KeyedWeakReference released = new KeyedWeakReference(new Page(), "released", "", queue);
        // Using kept and released after the dump keeps these references reachable until then, so
        // all three keys are still in the heap when it is written.
        KeyedWeakReference[] kept = {new KeyedWeakReference(leaked, "leaked", "", queue),
                new KeyedWeakReference(excluded, "excluded", "", queue)};
        // A unique name avoids clashes between runs, and the finally block deletes the dump even
        // if analysis throws.
        File dump = new File(System.getProperty("java.io.tmpdir"), "HeapAnalyzerTest-" + System.nanoTime() + ".hprof");
        AnalysisResult[] results;
        try {
            ShadowHeapDumpDebug.dump(dump.getPath());
            // Adds to the app defaults an exclusion for this class's static field excluded, with
            // reason "known", so only that path is marked as excluded.
            results = check(dump, AndroidExcludedRefs.createAppDefaults()
                    .staticField(HeapAnalyzerTest.class.getName(), "excluded").reason("known")
                    .build(), "leaked", "released", "excluded");
        } finally {
            dump.delete();
        }
        assertNull(released.get());
        assertEquals(2, kept.length);

        AnalysisResult leak = results[0];
        assertEquals("leaked", leak.key);
        assertTrue(leak.leakFound);
        assertFalse(leak.excludedLeak);
        assertEquals(Page.class.getName(), leak.className);
        List<LeakTraceElement> path = leak.leakTrace.elements;
        // The trace ends at the leaking Page, and the element before it is this class holding it
        // through its static field leaked.
        assertEquals(Page.class.getName(), path.get(path.size() - 1).className);
        LeakTraceElement holder = path.get(path.size() - 2);
        assertEquals(HeapAnalyzerTest.class.getName(), holder.className);
        assertEquals(LeakTraceElement.Type.STATIC_FIELD, holder.reference.type);
        assertEquals("leaked", holder.reference.name);

        assertEquals("released", results[1].key);
        assertFalse(results[1].leakFound);
        // A cleared reference gives no leak and no failure, unlike the unreadable dump below.
        assertNull(results[1].failure);

        AnalysisResult excludedLeak = results[2];
        assertTrue(excludedLeak.leakFound);
        assertTrue(excludedLeak.excludedLeak);
        // The exclusion sits on the static-field element, just before the leaking object, and
        // carries the reason it was built with.
        LeakTraceElement matched = excludedLeak.leakTrace.elements.get(excludedLeak.leakTrace.elements.size() - 2);
        assertEquals("known", matched.exclusion.reason);
    }

    @Test
    public void unreadableDumpGivesAFailure() {
        // A missing file yields one result carrying a failure instead of an exception.
        AnalysisResult[] results = check(new File("missing.hprof"),
                AndroidExcludedRefs.createAppDefaults().build(), "k");
        assertEquals(1, results.length);
        assertNotNull(results[0].failure);
        assertFalse(results[0].leakFound);
    }
}
