/*
 * Watches two objects, one kept reachable by the static field and one dropped at once. It checks
 * that only the kept tag is reported and that a second analysisWatched returns null rather than
 * reporting it again.
 */
package com.galravan.radar.memory.leak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MMRefWatcherTest {

    /**
     * A static field keeps the object strongly reachable, so its weak reference is never cleared.
     */
    static Object retained;

    @Test
    public void retainedObjectIsReportedOnceAndReleasedOneNever() {
        MMRefWatcher watcher = new MMRefWatcher();
        retained = new Object();
        watcher.watch(retained, "", "kept");
        watcher.watch(new Object(), "", "released");

        Set<TagWeakReference> leaks = watcher.analysisWatched();
        assertEquals(1, leaks.size());
        assertEquals("kept", leaks.iterator().next().getTag());
        assertNull(watcher.analysisWatched());
    }
}
