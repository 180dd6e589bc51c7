package com.galravan.radar.memory.leak;

import android.os.Debug;

import java.lang.ref.ReferenceQueue;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches references that should become weakly reachable.
 * 参考watcher，检查是否产生内存泄漏
 */
public class MMRefWatcher {

    /**
     * Every watched weak reference is registered with this queue, so polling it reports which
     * targets have become weakly reachable.
     */
    private final ReferenceQueue<Object> queue;

    /**
     * Keyed by a random UUID string with TagWeakReference values. A ConcurrentHashMap lets entries
     * be added or removed while analysisWatched iterates, without ConcurrentModificationException.
     */
    private final Map<String, TagWeakReference> retainedMap;

    public MMRefWatcher() {
        queue = new ReferenceQueue<Object>();
        retainedMap = new ConcurrentHashMap<String, TagWeakReference>();
    }

    public void watch(Object watchedReference) {
        watch(watchedReference, "");
    }

    /**
     * Identical to {@link #watch(Object)} with an additional
     * referenceName.
     */
    public void watch(Object watchedReference, String referenceName) {
        watch(watchedReference, referenceName, null);
    }

    public void watch(Object watchedReference, String referenceName, Object tag) {
        Preconditions.checkNotNull(watchedReference, "watchedReference");
        Preconditions.checkNotNull(referenceName, "referenceName");
        // A fresh random key per call means watching the same object twice creates two independent
        // entries.
        final String key = UUID.randomUUID().toString();

        TagWeakReference tagWeakReference = new TagWeakReference(watchedReference, key, referenceName, tag, queue);
        retainedMap.put(key, tagWeakReference);
    }

    /**
     *
     * @return 所有检测到内存泄漏的对象
     */
    public Set<TagWeakReference> analysisWatched() {
        // Drops references that are already enqueued, so the forced GC below runs only when
        // something is still pending.
        removeWeaklyReachableReferences();

        // Skip the analysis while a debugger is attached.
        if (!Debug.isDebuggerConnected()) {
            if (!retainedMap.isEmpty()) {

                // Give the GC a chance to process our references.
                runGc();
                // References still present after the GC ran point to leaked objects.
                removeWeaklyReachableReferences();

                if (!retainedMap.isEmpty()) {
                    Set<TagWeakReference> entrySet = new HashSet<TagWeakReference>();
                    // Every remaining entry is removed, whether or not its target is still alive.
                    // Each watched object is therefore reported at most once, and the next
                    // analysis sees only objects watched after this one.
                    Iterator<Map.Entry<String, TagWeakReference>> iterator = retainedMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        TagWeakReference tagWeakReference = iterator.next().getValue();
                        // A cleared target that has not been polled from the queue yet was
                        // collected, so it is not reported.
                        Object object = tagWeakReference.getKeyedWeakReference().get();
                        if (object != null) {
                            entrySet.add(tagWeakReference);
                        }
                        iterator.remove();
                    }

                    if (!entrySet.isEmpty()) {
                        return entrySet;
                    }

                }
                // Returns null, never an empty set, when nothing leaked or a debugger is attached.
                return null;
            }
        }
        return null;
    }

    // 检查残留在队列中的弱引用的KeyedWeakReference对象，将retainMap中存在的，即为已被回收的目标对象
    @SuppressWarnings("unchecked")
    private void removeWeaklyReachableReferences() {
        // WeakReferences are enqueued as soon as the object to which they
        // point to becomes weakly reachable.
        // This is before finalization or garbage collection has actually
        // happened.
        KeyedWeakReference ref;
        // The cast holds because TagWeakReference registers a KeyedWeakReference with this queue.
        // Removing a key that is already gone does nothing.
        while ((ref = (KeyedWeakReference) queue.poll()) != null) {
            retainedMap.remove(ref.key);
        }
    }

    public void runGc() {
        Runtime.getRuntime().gc();
        // Order matters: collect, give the reference daemon time to enqueue, then run finalizers.
        enqueueReferences();
        System.runFinalization();
    }

    private void enqueueReferences() {
        // Hack. We don't have a programmatic way to wait for the reference
        // queue daemon to move
        // references to the appropriate queues.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // An interrupt during the wait reaches the caller of runGc as an AssertionError.
            throw new AssertionError();
        }
    }
}
