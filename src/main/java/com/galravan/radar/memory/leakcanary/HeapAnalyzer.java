/*
 * Opens the hprof once, records android.os.Build values in the graph context, finds the referent
 * of each asked KeyedWeakReference, then runs shark's analyzer once per key on that same graph,
 * with a finder that names only that key's object. Each shark success becomes an AnalysisResult
 * from its first application leak, else its first library leak, else no leak. Any throwable, a
 * shark failure included, replaces all results with a single failure result. The graph is closed
 * in every case.
 */
package com.galravan.radar.memory.leakcanary;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import shark.AndroidBuildMirror;
import shark.ApplicationLeak;
import shark.CloseableHeapGraph;
import shark.HeapAnalysis;
import shark.HeapAnalysisFailure;
import shark.HeapAnalysisSuccess;
import shark.HeapField;
import shark.HeapGraph;
import shark.HeapObject;
import shark.HprofHeapGraph;
import shark.HprofIndex;
import shark.LeakTraceObject;
import shark.LeakTraceReference;
import shark.LeakingObjectFinder;
import shark.LibraryLeak;
import shark.MetadataExtractor;
import shark.ObjectInspector;
import shark.OnAnalysisProgressListener;
import shark.ReferenceMatcher;
import shark.ReferencePattern;

/**
 * 堆分析：在 hprof 中找到所给 key 的 KeyedWeakReference，取其 referent 为泄露对象，由 shark 找出
 * 从 GC Root 到它的最短强引用路径，再转成本项目的 LeakTrace。
 */
public final class HeapAnalyzer {

    /**
     * Matched by exact name, and also passed as the declaring class when the key field is read.
     */
    private static final String KEYED_WEAK_REFERENCE = "com.galravan.radar.memory.leak.KeyedWeakReference";

    private final List<ReferenceMatcher> excludedRefs;
    private final AnalyzerProgressListener listener;
    /**
     * Created once in the constructor and handed to every analyze call, so the same inspector
     * instances serve all keys.
     */
    private final List<ObjectInspector> inspectors = new ArrayList<>();

    /**
     * @param inspectors shark ObjectInspector classes with a no-argument constructor
     */
    public HeapAnalyzer(List<ReferenceMatcher> excludedRefs, AnalyzerProgressListener listener,
                        List<Class> inspectors) {
        this.excludedRefs = excludedRefs;
        this.listener = listener;
        for (Class inspector : inspectors) {
            try {
                // Needs a no-argument constructor; any exception becomes an
                // IllegalArgumentException naming the class, so a bad class fails here rather than
                // during an analysis.
                this.inspectors.add((ObjectInspector) inspector.newInstance());
            } catch (Exception e) {
                throw new IllegalArgumentException("Could not create " + inspector, e);
            }
        }
    }

    /**
     * One result per key, in the order of keys; a single failure result if the analysis throws.
     */
    public AnalysisResult[] checkForLeak(File heapDumpFile, boolean computeRetainedSize, String... keys) {
        // Taken once for the whole call, so each result's duration counts from here: the second
        // key's duration includes the time spent on the first.
        long start = System.nanoTime();
        CloseableHeapGraph graph = null;
        try {
            listener.onProgressUpdate(AnalyzerProgressListener.Step.PARSING_HEAP_DUMP);
            graph = HprofHeapGraph.Companion.openHeapGraph(heapDumpFile, null,
                    HprofIndex.Companion.defaultIndexedGcRootTags());
            // Has to run before any analyze call, since shark's Android matchers read the mirror
            // from the graph context.
            mirrorAndroidBuild(graph);
            listener.onProgressUpdate(AnalyzerProgressListener.Step.FINDING_RETAINED_OBJECTS);
            // The set only serves contains lookups; the loop below still walks the keys array, so
            // a duplicated key gets a result at each of its positions.
            Map<String, HeapObject> referents = findReferents(graph, new HashSet<>(Arrays.asList(keys)));

            shark.HeapAnalyzer analyzer = new shark.HeapAnalyzer(new OnAnalysisProgressListener() {
                @Override
                public void onAnalysisProgress(OnAnalysisProgressListener.Step step) {
                    // Forwards shark's steps into the listener, after the two steps reported
                    // directly above.
                    listener.onProgressUpdate(AnalyzerProgressListener.Step.valueOf(step.name()));
                }
            });
            // Indexes match keys: results[i] answers keys[i].
            AnalysisResult[] results = new AnalysisResult[keys.length];
            for (int i = 0; i < keys.length; i++) {
                final HeapObject referent = referents.get(keys[i]);
                // No entry means no KeyedWeakReference with this key was found or its referent was
                // null.
                if (referent == null) {
                    // 引用已被清除：对象已回收
                    results[i] = AnalysisResult.noLeak(keys[i], null, since(start));
                    continue;
                }
                // Null when the referent is a class or an array rather than an instance.
                String className = referent.getAsInstance() != null
                        ? referent.getAsInstance().getInstanceClassName() : null;
                // The finder ignores the graph it gets and returns just this referent's id, so
                // shark traces paths to this one object.
                HeapAnalysis analysis = analyzer.analyze(heapDumpFile, graph, new LeakingObjectFinder() {
                    @Override
                    public Set<Long> findLeakingObjectIds(HeapGraph heapGraph) {
                        return Collections.singleton(referent.getObjectId());
                    }
                }, excludedRefs, computeRetainedSize, inspectors, MetadataExtractor.Companion.getNO_OP());
                if (analysis instanceof HeapAnalysisFailure) {
                    // Rethrown so the catch below turns it into the only result, dropping results
                    // already made for earlier keys.
                    throw ((HeapAnalysisFailure) analysis).getException();
                }
                results[i] = toResult(graph, (HeapAnalysisSuccess) analysis, keys[i], className, since(start));
            }
            return results;
        } catch (Throwable e) {
            // One element whatever keys.length is, so a caller cannot index it by key.
            return new AnalysisResult[]{AnalysisResult.failure(e, since(start))};
        } finally {
            if (graph != null) {
                try {
                    // A close failure is ignored so it cannot replace the results being returned.
                    graph.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * The referents of the KeyedWeakReference instances whose key is asked for. Every loaded class
     * of that name counts, since each class loader has its own.
     */
    private static Map<String, HeapObject> findReferents(HeapGraph graph, Set<String> keys) {
        // If two instances carry the same key, the one met later replaces the earlier.
        Map<String, HeapObject> referents = new HashMap<>();
        Iterator<HeapObject.HeapClass> classes = graph.getClasses().iterator();
        while (classes.hasNext()) {
            HeapObject.HeapClass keyedClass = classes.next();
            if (!KEYED_WEAK_REFERENCE.equals(keyedClass.getName())) {
                continue;
            }
            Iterator<HeapObject.HeapInstance> instances = keyedClass.getInstances().iterator();
            while (instances.hasNext()) {
                HeapObject.HeapInstance instance = instances.next();
                HeapField keyField = instance.get(KEYED_WEAK_REFERENCE, "key");
                String key = keyField == null ? null : keyField.getValue().readAsJavaString();
                HeapField referent = instance.get("java.lang.ref.Reference", "referent");
                // A cleared reference is skipped here, which checkForLeak then reports as no leak.
                if (keys.contains(key) && referent != null && referent.getValue().isNonNullReference()) {
                    referents.put(key, referent.getValue().getAsObject());
                }
            }
        }
        return referents;
    }

    /**
     * shark's Android exclusions read android.os.Build through findClassByName, which gives one
     * class of that name; a JVM host can also hold a copy from another class loader that was never
     * initialized. The values are taken here from the initialized classes.
     */
    private static void mirrorAndroidBuild(HeapGraph graph) {
        HeapObject.HeapClass build = null;
        HeapObject.HeapClass version = null;
        Iterator<HeapObject.HeapClass> classes = graph.getClasses().iterator();
        while (classes.hasNext()) {
            HeapObject.HeapClass c = classes.next();
            // A non-null MANUFACTURER marks the initialized Build class; if several qualify, the
            // last one met wins.
            if ("android.os.Build".equals(c.getName())
                    && c.get("MANUFACTURER").getValue().isNonNullReference()) {
                build = c;
            } else if ("android.os.Build$VERSION".equals(c.getName())
                    && c.get("SDK_INT").getValue().getAsInt() != 0) {
                version = c;
            }
        }
        // Only when both classes qualify; otherwise the context is left unchanged.
        if (build != null && version != null) {
            // Stored under the key shark reads the mirror from, so shark uses these values instead
            // of reading the classes itself.
            graph.getContext().set(AndroidBuildMirror.class.getName(), new AndroidBuildMirror(
                    build.get("MANUFACTURER").getValue().readAsJavaString(),
                    version.get("SDK_INT").getValue().getAsInt(),
                    build.get("ID").getValue().readAsJavaString()));
        }
    }

    private static AnalysisResult toResult(HeapGraph graph, HeapAnalysisSuccess analysis, String key,
                                           String className, long durationMs) {
        // Application leaks win over library leaks; only the first leak and its first trace are
        // used, as the finder named one object.
        if (!analysis.getApplicationLeaks().isEmpty()) {
            ApplicationLeak leak = analysis.getApplicationLeaks().get(0);
            return AnalysisResult.leakDetected(key, false, className,
                    buildLeakTrace(graph, leak.getLeakTraces().get(0), null), durationMs);
        }
        if (!analysis.getLibraryLeaks().isEmpty()) {
            LibraryLeak leak = analysis.getLibraryLeaks().get(0);
            // A library leak means the path runs through a matched excluded reference:
            // excludedLeak is true, and the leak is passed so the matching element gets its
            // Exclusion.
            return AnalysisResult.leakDetected(key, true, className,
                    buildLeakTrace(graph, leak.getLeakTraces().get(0), leak), durationMs);
        }
        // 没有从 GC Root 出发的强引用路径
        return AnalysisResult.noLeak(key, className, durationMs);
    }

    /**
     * One element per object on the path, GC-root side first, the leaking object last.
     */
    private static LeakTrace buildLeakTrace(HeapGraph graph, shark.LeakTrace trace, LibraryLeak excluded) {
        List<LeakTraceElement> elements = new ArrayList<>();
        for (LeakTraceReference reference : trace.getReferencePath()) {
            Exclusion exclusion = null;
            // Only the reference that equals the library leak's pattern is marked; other elements
            // get no exclusion.
            if (excluded != null && matches(excluded.getPattern(), reference)) {
                exclusion = new Exclusion(excluded.getPattern().toString(), excluded.getDescription());
            }
            LeakReference leakReference = new LeakReference(
                    LeakTraceElement.Type.valueOf(reference.getReferenceType().name()),
                    reference.getReferenceName());
            elements.add(buildElement(graph, reference.getOriginObject(), leakReference, exclusion));
        }
        // The leaking object comes last with no reference, so n references give n + 1 elements:
        // static field, then instance field, then leak gives three.
        elements.add(buildElement(graph, trace.getLeakingObject(), null, null));
        return new LeakTrace(elements);
    }

    private static LeakTraceElement buildElement(HeapGraph graph, LeakTraceObject object,
                                                 LeakReference reference, Exclusion exclusion) {
        List<String> classHierarchy = new ArrayList<>();
        // A lookup by name yields one class; if none is found the hierarchy stays empty.
        HeapObject.HeapClass heapClass = graph.findClassByName(object.getClassName());
        // Walks up the superclasses and stops before java.lang.Object: a subclass of Thread gives
        // itself, then java.lang.Thread.
        for (HeapObject.HeapClass c = heapClass; c != null && !"java.lang.Object".equals(c.getName());
             c = c.getSuperclass()) {
            classHierarchy.add(c.getName());
        }
        LeakTraceElement.Holder holder;
        switch (object.getType()) {
            case CLASS:
                holder = LeakTraceElement.Holder.CLASS;
                break;
            case ARRAY:
                holder = LeakTraceElement.Holder.ARRAY;
                break;
            default:
                // Instances whose hierarchy includes java.lang.Thread are marked THREAD; all other
                // instances are OBJECT.
                holder = classHierarchy.contains("java.lang.Thread")
                        ? LeakTraceElement.Holder.THREAD : LeakTraceElement.Holder.OBJECT;
        }
        // extra is always null for elements built here.
        return new LeakTraceElement(object.getClassName(), reference, holder, null, exclusion, classHierarchy);
    }

    /**
     * Compares owning class and field name; pattern kinds other than static and instance fields
     * never match.
     */
    private static boolean matches(ReferencePattern pattern, LeakTraceReference reference) {
        if (pattern instanceof ReferencePattern.StaticFieldPattern) {
            ReferencePattern.StaticFieldPattern p = (ReferencePattern.StaticFieldPattern) pattern;
            return reference.getReferenceType() == LeakTraceReference.ReferenceType.STATIC_FIELD
                    && p.getClassName().equals(reference.getOwningClassName())
                    && p.getFieldName().equals(reference.getReferenceName());
        }
        if (pattern instanceof ReferencePattern.InstanceFieldPattern) {
            ReferencePattern.InstanceFieldPattern p = (ReferencePattern.InstanceFieldPattern) pattern;
            return reference.getReferenceType() == LeakTraceReference.ReferenceType.INSTANCE_FIELD
                    && p.getClassName().equals(reference.getOwningClassName())
                    && p.getFieldName().equals(reference.getReferenceName());
        }
        return false;
    }

    private static long since(long startNanos) {
        // Truncates: 1,999,999 ns elapsed gives 1 ms.
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
    }
}
