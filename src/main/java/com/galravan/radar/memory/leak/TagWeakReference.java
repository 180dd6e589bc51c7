package com.galravan.radar.memory.leak;

import java.lang.ref.ReferenceQueue;

/**
 * Pairs a KeyedWeakReference to a watched object with a tag that is held strongly. The weak
 * reference is built on the given queue. It is enqueued there once the object becomes weakly
 * reachable, so a watcher can find it by its key. The tag stays alive for as long as this holder
 * does.
 */
public class TagWeakReference {
    private final KeyedWeakReference keyedWeakReference;
    private final Object tag;

    public TagWeakReference(Object watchedReference,
                            String key,
                            String referenceName,
                            Object tag,
                            ReferenceQueue<Object> referenceQueue) {
        this.keyedWeakReference = new KeyedWeakReference(watchedReference,
                key,
                referenceName,
                referenceQueue);
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public KeyedWeakReference getKeyedWeakReference() {
        return keyedWeakReference;
    }

    @Override
    public String toString() {
        return "TagWeakReference{" +
                "tag=" + tag +
                ", keyedWeakReference=" + keyedWeakReference +
                '}';
    }
}
