/*
 * Builds the list of shark reference matchers: shark's app defaults first, then one library-leak
 * matcher for each added instance or static field pattern, in the order added. Each pattern is
 * stored with a placeholder reason when added, and a following reason call replaces that reason,
 * so calls pair up as field first, reason second.
 */
package com.galravan.radar.memory.leakcanary;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import shark.AndroidReferenceMatchers;
import shark.HeapGraph;
import shark.LibraryLeakReferenceMatcher;
import shark.ReferenceMatcher;
import shark.ReferencePattern;

/**
 * 已知的系统和厂商引用链，它们造成的泄露不是 app 的问题。以 shark 的
 * AndroidReferenceMatchers.appDefaults 为底，再追加实例字段、静态字段，每条后跟 reason。
 */
public final class AndroidExcludedRefs {

    private AndroidExcludedRefs() {
    }

    public static Builder createAppDefaults() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Insertion order gives the order of the appended matchers; a pattern already present
         * keeps its first place and only its reason changes.
         */
        private final Map<ReferencePattern, String> reasons = new LinkedHashMap<>();
        /**
         * Only reason reads this, so it always refers to the pattern of the latest instanceField
         * or staticField call.
         */
        private ReferencePattern last;

        public Builder instanceField(String className, String fieldName) {
            return add(new ReferencePattern.InstanceFieldPattern(className, fieldName));
        }

        public Builder staticField(String className, String fieldName) {
            return add(new ReferencePattern.StaticFieldPattern(className, fieldName));
        }

        /**
         * Why the reference added last is not the app's fault.
         */
        public Builder reason(String reason) {
            // Replaces the placeholder add stored; calling reason twice for the same pattern keeps
            // the second text.
            reasons.put(last, reason);
            return this;
        }

        private Builder add(ReferencePattern pattern) {
            last = pattern;
            // A placeholder, so a pattern added without a reason call still yields a matcher in
            // build.
            reasons.put(pattern, "");
            return this;
        }

        public List<ReferenceMatcher> build() {
            // Copied into a new list so the appends below go after the defaults without touching
            // shark's own list.
            List<ReferenceMatcher> matchers = new ArrayList<>(AndroidReferenceMatchers.Companion.getAppDefaults());
            for (Map.Entry<ReferencePattern, String> entry : reasons.entrySet()) {
                // ALWAYS makes each appended matcher apply to every heap, whatever the Android
                // build found in it.
                matchers.add(new LibraryLeakReferenceMatcher(entry.getKey(), entry.getValue(), ALWAYS));
            }
            return matchers;
        }
    }

    /**
     * The patternApplies predicate for the appended matchers; it ignores the graph it is given.
     */
    private static final Function1<HeapGraph, Boolean> ALWAYS = new Function1<HeapGraph, Boolean>() {
        @Override
        public Boolean invoke(HeapGraph graph) {
            return true;
        }
    };
}
