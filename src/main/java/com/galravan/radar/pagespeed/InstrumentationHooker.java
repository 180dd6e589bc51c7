/*
 * Uses reflection on ActivityThread to swap the process's Instrumentation for a wrapper. The
 * wrapper forwards activity creation and lifecycle calls to the original and calls registered
 * listeners before and after create, resume and destroy. The swap runs once, in the static
 * initialiser, so it takes effect when the class is first loaded, for example by the first
 * registerLifeCycleListener call. Listeners live in one static set. If the reflective swap fails,
 * the error is only logged and the listeners are never called.
 */
package com.galravan.radar.pagespeed;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;

import com.galravan.radar.core.util.RadarDebugger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class InstrumentationHooker {

    static {
        replaceInstrumentation();
    }

    /**
     * Gets the current ActivityThread through its static currentActivityThread method and reads
     * its mInstrumentation field. It then writes back a wrapper that holds the original, so the
     * system calls the wrapper from then on.
     */
    private static void replaceInstrumentation() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThreadMethod = activityThreadClass.getDeclaredMethod("currentActivityThread");
            currentActivityThreadMethod.setAccessible(true);
            Object currentActivityThread = currentActivityThreadMethod.invoke(null);
            Field mInstrumentationField = activityThreadClass.getDeclaredField("mInstrumentation");
            mInstrumentationField.setAccessible(true);
            Instrumentation baseInstrumentation = (Instrumentation) mInstrumentationField.get(currentActivityThread);
            Instrumentation hookedInstrumentation = new ApplicationInstrumentation(baseInstrumentation);
            mInstrumentationField.set(currentActivityThread, hookedInstrumentation);

            RadarDebugger.d("hook instrumentation");
        } catch (Throwable throwable) {
            // Catching Throwable covers missing or inaccessible hidden members; in that case the
            // original instrumentation stays in place.
            RadarDebugger.printStackTraces(throwable);
        }
    }

    /**
     * Only newActivity and the create, resume and destroy callbacks are overridden; every other
     * Instrumentation method runs the inherited implementation, not the base's.
     */
    private static class ApplicationInstrumentation extends Instrumentation {

        Instrumentation mBase;

        public ApplicationInstrumentation(Instrumentation base) {
            this.mBase = base;
        }

        /**
         * The wrapper itself is never initialised by the system, so activities are created by the
         * base, which holds the app's component factory.
         */
        @Override
        public Activity newActivity(ClassLoader cl, String className, Intent intent)
                throws InstantiationException, IllegalAccessException, ClassNotFoundException {
            return mBase.newActivity(cl, className, intent);
        }

        /**
         * Listeners run both before and after the base instrumentation's callback, so the "before"
         * hooks run ahead of the activity's own lifecycle method.
         */
        @Override
        public void callActivityOnCreate(Activity activity, Bundle icicle) {
            // Listeners are called in HashSet iteration order, which need not match the order they
            // registered in.
            for (ILifeCycleListener listener : lifeCycleListeners) {
                listener.beforeActivityCreate(activity);
            }
            mBase.callActivityOnCreate(activity, icicle);
            for (ILifeCycleListener listener : lifeCycleListeners) {
                listener.afterActivityCreate(activity);
            }
        }

        @Override
        public void callActivityOnResume(Activity activity) {
            for (ILifeCycleListener listener : lifeCycleListeners) {
                listener.beforeActivityResume(activity);
            }
            mBase.callActivityOnResume(activity);
            for (ILifeCycleListener listener : lifeCycleListeners) {
                listener.afterActivityResume(activity);
            }
        }

        @Override
        public void callActivityOnDestroy(Activity activity) {
            for (ILifeCycleListener listener : lifeCycleListeners) {
                listener.beforeActivityDestroy(activity);
            }
            mBase.callActivityOnDestroy(activity);
            for (ILifeCycleListener listener : lifeCycleListeners) {
                listener.afterActivityDestroy(activity);
            }
        }

    }


    public interface ILifeCycleListener {

        void beforeActivityCreate(Activity activity);

        void afterActivityCreate(Activity activity);

        void beforeActivityResume(Activity activity);

        void afterActivityResume(Activity activity);

        void beforeActivityDestroy(Activity activity);

        void afterActivityDestroy(Activity activity);
    }

    /**
     * Backed by a HashSet, so registering the same listener twice keeps a single entry; the
     * register and unregister methods both ignore null.
     */
    private static Set<ILifeCycleListener> lifeCycleListeners = new HashSet<>();

    public static void registerLifeCycleListener(ILifeCycleListener lifeCycleListener) {
        if (lifeCycleListener == null) {
            return;
        }
        lifeCycleListeners.add(lifeCycleListener);
    }

    public static void unRegisterLifeCycleListener(ILifeCycleListener lifeCycleListener) {
        if (lifeCycleListener == null) {
            return;
        }
        lifeCycleListeners.remove(lifeCycleListener);
    }

}
