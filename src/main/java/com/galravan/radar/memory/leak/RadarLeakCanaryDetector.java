/*
 * Connects a LeakCaptor to the app and fans its leak reports out to registered callbacks. The
 * constructor does all the wiring once. It forwards foreground and background changes to the
 * captor. It passes each destroyed activity along with the current page path as a JSON string. It
 * routes the captor's reports into triggerCallbacks. start and stop only flip the static
 * ENABLE_DETECT flag, which every instance shares. Callbacks are kept in registration order,
 * without nulls or duplicates.
 */
package com.galravan.radar.memory.leak;

import android.app.Activity;
import android.app.Application;

import com.galravan.radar.core.Radar;
import com.galravan.radar.core.RadarSimpleActivityLifecycleCallback;
import com.galravan.radar.core.pagepath.PageCallback;
import com.galravan.radar.memory.leakcanary.LeakTrace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * LeakCanary监听和分析
 */

public class RadarLeakCanaryDetector implements ILeakDetector {

    private static final String INTENT_RECEIVE_LEAK = "radar.memoleak.newleakfound";
    private static final String INTENT_EXTRA_DUMP_PATH = "dump_path";

    public static boolean ENABLE_DETECT = false;
    public static final boolean DEBUG_LEAK_CANARY = false;

    private final LeakCaptor leakCaptor;

    private List<LeakCallback> callbackList = null;

    public RadarLeakCanaryDetector() {
        // The captor's flag is the opposite of isAnalyzeLeakForeground.
        leakCaptor = new LeakCaptor(!Radar.getConfig().isAnalyzeLeakForeground());

        // 注册 后台回调
        Radar.registerPageCallback(new PageCallback() {
            @Override
            public void onAppForeground() {
                leakCaptor.onEnterApp();
            }

            @Override
            public void onAppBackground() {
                leakCaptor.onExitApp();
            }
        });

        // activity生命周期监听
        Application application = (Application) Radar.getContext().getApplicationContext();
        application.registerActivityLifecycleCallbacks(new RadarSimpleActivityLifecycleCallback() {

            @Override
            public void onActivityDestroyed(Activity activity) {
                JSONArray pathArray = Radar.getAllPagePath();
                // When no page path is known, the captor receives null instead of a string.
                leakCaptor.onActivityDestroyed(activity, pathArray == null ? null : pathArray.toString());
            }
        });

        // 泄漏回调
        leakCaptor.setLeakCallback(new LeakCallback() {
            @Override
            public void onLeakDetected(LeakTrace leaks, Serializable serializable) {
                triggerCallbacks(leaks, serializable);
            }
        });
    }

    @Override
    public void start() {
        // ENABLE_DETECT is static, so starting or stopping any detector changes it for all
        // instances.
        ENABLE_DETECT = true;
    }

    @Override
    public void stop() {
        ENABLE_DETECT = false;
    }

    @Override
    public void registerLeakCallback(LeakCallback callback) {
        if (callback == null) {
            return;
        }
        // The list is created lazily on the first non-null callback.
        if (callbackList == null) {
            callbackList = new ArrayList<>();
        }
        // contains compares with equals, so registering the same callback twice keeps a single
        // entry and it is called once per leak.
        if (!callbackList.contains(callback)) {
            callbackList.add(callback);
        }
    }


    // 泄漏回调处理
    private void triggerCallbacks(LeakTrace leakTrace, Serializable serializable) {
        // No callback has been registered yet.
        if (callbackList == null) {
            // Leaks reported before any callback is registered are dropped here.
            return;
        }

        // Callbacks are called in the order they were registered.
        for (LeakCallback callback : callbackList) {
            if (callback != null) {
                callback.onLeakDetected(leakTrace, serializable);
            }
        }
    }


}
