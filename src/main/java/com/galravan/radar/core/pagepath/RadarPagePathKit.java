/*
 * Tracks activity lifecycles through an application-wide callback registered in innerStart. It
 * keeps a rolling list of the last ten page events, each a one-entry JSON object whose key is
 * built from the page and action and whose value is a millisecond timestamp. It also keeps the set
 * of pages created since the last read and the most recently resumed page. A count of started
 * activities drives the optional PageCallback foreground and background notices.
 */
package com.galravan.radar.core.pagepath;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.galravan.radar.core.Kit;
import com.galravan.radar.core.Radar;
import com.galravan.radar.core.RadarSimpleActivityLifecycleCallback;
import com.galravan.radar.core.annotations.Nullable;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.core.util.RadarUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadarPagePathKit extends Kit {

    private static final int MAX_COUNT = 10;

    private static final String PAGE_ACTION_CREATE = "create";
    private static final String PAGE_ACTION_RESUME = "resume";
    private static final String PAGE_ACTION_PAUSE = "pause";
    private static final String PAGE_ACTION_DESTROY = "destroy";

    private static final String TAG = RadarPagePathKit.class.getSimpleName();

    /**
     * Number of starts minus number of stops; a move from 0 to 1 signals foreground, and a drop to
     * 0 or below signals background.
     */
    private int activityCount = 0;

    /**
     * Bounded at MAX_COUNT. recordPage removes the oldest entry first, so that offer has room for
     * the newest event.
     */
    private ArrayBlockingQueue<JSONObject> pagePaths = new ArrayBlockingQueue<>(MAX_COUNT);

    /**
     * Complete page names of activities created since the last getActivityRecords call; because it
     * is a set, repeated creations of the same page count once.
     */
    private Set<String> pageRecords = new HashSet<>();
    private String lastActivityName = null;
    private String lastActivityCompleteName;

    @Nullable
    private PageCallback callback;

    public RadarPagePathKit(@Nullable PageCallback callback) {
        this.callback = callback;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getName() {
        return "RadarPagePathKit";
    }

    @Override
    public boolean shouldOpen() {
        return true;
    }

    @Override
    public void innerStart() {

        // Needs Radar's context to be set already, and its application context must be an
        // Application or the cast fails.
        Context context = Radar.getContext().getApplicationContext();
        Application application = (Application) context;
        application.registerActivityLifecycleCallbacks(new RadarSimpleActivityLifecycleCallback() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                recordPage(activity, PAGE_ACTION_CREATE);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityCount++;
                // Only the start that lifts the count from zero signals foreground, so moving
                // between activities does not repeat the notice.
                if (callback != null && activityCount == 1) {
                    callback.onAppForeground();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                recordPage(activity, PAGE_ACTION_PAUSE);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                super.onActivityResumed(activity);
                recordPage(activity, PAGE_ACTION_RESUME);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                RadarDebugger.d("onActivityStopped " + activityCount);
                activityCount--;
                // A count at or below zero counts as background, so a stop without a matching
                // start still reports it.
                if (activityCount <= 0 && callback != null) {
                    callback.onAppBackground();
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                recordPage(activity, PAGE_ACTION_DESTROY);
            }
        });

    }


    private void recordPage(Activity activity, @Action String action) {
        if (activity == null) return;

        String pageName = RadarUtil.getPageName(activity);
        final String completePageName = RadarUtil.getPageName(activity, true);
        // Only resume updates the last-page fields, and only create adds to pageRecords; pause and
        // destroy just join the path list.
        if (TextUtils.equals(action, PAGE_ACTION_RESUME)) {
            lastActivityName = pageName;
            lastActivityCompleteName = completePageName;
        } else if (TextUtils.equals(action, PAGE_ACTION_CREATE)) {
            pageRecords.add(completePageName);
        }

        if (pagePaths.size() >= MAX_COUNT) {
            JSONObject object = pagePaths.poll();
            RadarDebugger.d(TAG, "remove page path " + object);
        }
        String key;
        String className = activity.getClass().getSimpleName();

        // Example: class MainActivity with page name "home" and action resume gives
        // "MainActivity_home_resume"; page name "com.x.MainActivity" already contains the class
        // name and gives "com.x.MainActivity_resume".
        if (!pageName.contains(className)) {
            key = className + "_" + pageName + "_" + action;
        } else {
            key = pageName + "_" + action;
        }

        RadarDebugger.d(TAG, "record page " + key);

        JSONObject object = new JSONObject();
        try {
            // If put fails, the object is still queued, but it is empty.
            object.put(key, System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //访问一个页面
        pagePaths.offer(object);
    }

    public String[] getActivityRecords() {
        // Returns a snapshot and then clears the set, so each created page is handed out only
        // once.
        String[] pages = pageRecords.toArray(new String[0]);
        pageRecords.clear();
        return pages;
    }


    public String getLastActivityCompleteName() {
        return lastActivityCompleteName;
    }

    /**
     * Copies references in queue order, oldest first; the JSONObjects in the array are the same
     * objects held by the queue.
     */
    public JSONArray getAllPaths() {
        JSONArray array = new JSONArray();

        for (JSONObject object : pagePaths) {
            array.put(object);
        }

        if (RadarDebugger.isDebuggable())
            RadarDebugger.d(TAG, array.toString());
        return array;
    }

    public String getLastActivityName() {
        return lastActivityName;
    }


    /**
     * Source-only marker on recordPage's action parameter; it has no members and nothing checks it
     * at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface Action {

    }
}
