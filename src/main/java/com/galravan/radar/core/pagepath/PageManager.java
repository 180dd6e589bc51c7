/*
 * Tracks activity and fragment lifecycle events for the whole process through one lazily created
 * singleton. Hooks registered in the constructor keep a started-activity count that drives
 * foreground and background callbacks. They also remember the most recently created or resumed
 * activity, collect created page names, and append time-stamped create, resume and destroy entries
 * to a path queue capped at fifteen. Each activity hook forwards the event to an optional external
 * adapter after its own bookkeeping. Readers get the last page name, the foreground flag, the
 * paths as a JSON array, and a drained set of page records.
 */
package com.galravan.radar.core.pagepath;

import android.app.Activity;
import android.os.Bundle;

import com.galravan.apm.framework.page.ActivityLifeCycleCallbackAdapter;
import com.galravan.apm.framework.page.ActivityLifeCycleHelper;
import com.galravan.apm.framework.page.FragmentLifeCycleHelper;
import com.galravan.apm.framework.page.FragmentLifecycleCallbacks;
import com.galravan.radar.core.annotations.Nullable;
import com.galravan.radar.core.util.RadarUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageManager {

    private static final String PAGE_ACTION_CREATE = "create";
    private static final String PAGE_ACTION_RESUME = "resume";
    private static final String PAGE_ACTION_DESTROY = "destroy";
    /**
     * Returned by the last-name getters when no activity is remembered; isEmptyActivityName tests
     * for it.
     */
    public static final String EMPTY_ACTIVITY_NAME = "DO_NOT_EXIT_ACTIVITY";

    /**
     * Capacity of the path queue; recordPage drops the oldest entry once this many are held.
     */
    private static final int MAX_COUNT = 15;

    /**
     * Raised after each start and lowered after each stop; any value above zero means the app
     * counts as foreground.
     */
    private int activityCount = 0;
    @Nullable
    private Set<PageCallback> callbacks = new HashSet<>();

    /**
     * Each element is a one-key JSON object mapping an action label to the time in milliseconds it
     * was recorded, oldest first.
     */
    private ArrayBlockingQueue<JSONObject> pagePaths = new ArrayBlockingQueue<>(MAX_COUNT);
    /**
     * Complete activity names and fragment class names seen since the last getActivityRecords
     * call; being a set, repeats collapse to one entry.
     */
    private Set<String> pageRecords = new HashSet<>();
    private String lastActivityName = null;
    private String lastActivityCompleteName;
    /**
     * Ties the remembered names to one activity instance, so only that instance's destroy clears
     * them; zero after clearing.
     */
    private int lastActivityHashCode;

    /**
     * Receives every forwarded activity event; while null, events are not forwarded.
     */
    private ActivityLifeCycleCallbackAdapter mActivityLifeCycleCallback;

    /**
     * Source-only marker for recordPage's action argument, which takes one of the three
     * PAGE_ACTION constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface Action {}

    /**
     * Loaded on the first getInstance call, so the constructor and its listener registration run
     * then, once.
     */
    private static final class Holder {

        private static final PageManager INSTANCE = new PageManager();
    }

    private void saveLastActivityName(Activity activity) {
        lastActivityName = RadarUtil.getPageName(activity);
        lastActivityCompleteName = RadarUtil.getPageName(activity, true);
        lastActivityHashCode = activity.hashCode();
    }

    private void clearLastActivityName() {
        lastActivityHashCode = 0;
        lastActivityName = null;
        lastActivityCompleteName = null;
    }

    public void setActivityLifeCycleCallback(ActivityLifeCycleCallbackAdapter activityLifeCycleCallback) {
        this.mActivityLifeCycleCallback = activityLifeCycleCallback;
    }

    public void registerCallback(PageCallback callback) {
        callbacks.add(callback);
    }

    public void ungisterCallback(PageCallback callback) {
        callbacks.remove(callback);
    }

    public static PageManager getInstance() {
        return Holder.INSTANCE;
    }

    private PageManager() {
        // Each override calls the adapter's own method first, then does its bookkeeping, then
        // forwards to mActivityLifeCycleCallback if set, so the forwarded listener sees the state
        // already updated.
        ActivityLifeCycleHelper.registerLifeCycleListener(new ActivityLifeCycleCallbackAdapter() {

            @Override
            public void beforeActivityDestroy(Activity activity) {
                super.beforeActivityDestroy(activity);
                if (mActivityLifeCycleCallback != null){
                    mActivityLifeCycleCallback.beforeActivityDestroy(activity);
                }
            }

            @Override
            public void beforeActivityStart(Activity activity) {
                super.beforeActivityStart(activity);
                if (mActivityLifeCycleCallback != null){
                    mActivityLifeCycleCallback.beforeActivityStart(activity);
                }
            }

            @Override
            public void beforeActivityStop(Activity activity) {
                super.beforeActivityStop(activity);
                if (mActivityLifeCycleCallback != null){
                    mActivityLifeCycleCallback.beforeActivityStop(activity);
                }
            }

            @Override
            public void beforeActivityPause(Activity activity) {
                super.beforeActivityPause(activity);
                if (mActivityLifeCycleCallback != null){
                    mActivityLifeCycleCallback.beforeActivityPause(activity);
                }
            }

            @Override
            public void afterActivityPause(Activity activity) {
                super.afterActivityPause(activity);
                if (mActivityLifeCycleCallback != null){
                    mActivityLifeCycleCallback.afterActivityPause(activity);
                }
            }

            @Override
            public void beforeActivityCreate(Activity activity, Bundle bundle) {
                super.beforeActivityCreate(activity, bundle);
                String completePageName = RadarUtil.getPageName(activity, true);
                // Saved before create as well as before resume, so a page is the remembered one
                // from its creation onward.
                saveLastActivityName(activity);
                pageRecords.add(completePageName);
                if (mActivityLifeCycleCallback != null){
                    mActivityLifeCycleCallback.beforeActivityCreate(activity, bundle);
                }
            }

            @Override
            public void afterActivityCreate(Activity activity, Bundle bundle) {
                super.afterActivityCreate(activity, bundle);
                recordPage(activity, PAGE_ACTION_CREATE);
                if (mActivityLifeCycleCallback != null){
                    mActivityLifeCycleCallback.afterActivityCreate(activity, bundle);
                }
            }

            @Override
            public void afterActivityStart(Activity activity) {
                super.afterActivityStart(activity);
                activityCount++;
                // Only the step from zero to one started activity reports foreground; starting a
                // second activity reports nothing.
                if (activityCount == 1) {
                    for (PageCallback callback : callbacks) {
                        callback.onAppForeground();
                    }
                }
                if (mActivityLifeCycleCallback != null){
                    mActivityLifeCycleCallback.afterActivityStart(activity);
                }
            }

            @Override
            public void beforeActivityResume(Activity activity) {
                super.beforeActivityResume(activity);
                saveLastActivityName(activity);
                if (mActivityLifeCycleCallback != null){
                    mActivityLifeCycleCallback.beforeActivityResume(activity);
                }
            }

            @Override
            public void afterActivityResume(Activity activity) {
                super.afterActivityResume(activity);
                recordPage(activity, PAGE_ACTION_RESUME);
                if (mActivityLifeCycleCallback != null){
                    mActivityLifeCycleCallback.afterActivityResume(activity);
                }
            }

            @Override
            public void afterActivityStop(Activity activity) {
                super.afterActivityStop(activity);
                activityCount--;
                // The <= test also reports background when the count falls below zero, as when a
                // stop arrives with no matching start and leaves -1.
                if (activityCount <= 0) {
                    for (PageCallback callback : callbacks) {
                        callback.onAppBackground();
                    }
                }
                if (mActivityLifeCycleCallback != null){
                    mActivityLifeCycleCallback.afterActivityStop(activity);
                }
            }

            @Override
            public void afterActivityDestroy(Activity activity) {
                super.afterActivityDestroy(activity);
                recordPage(activity, PAGE_ACTION_DESTROY);
                // Clears the remembered names only when the destroyed activity is the one they
                // came from; destroying any other activity leaves them in place.
                if (activity.hashCode() == lastActivityHashCode) {
                    clearLastActivityName();
                }
                if (mActivityLifeCycleCallback != null){
                    mActivityLifeCycleCallback.afterActivityDestroy(activity);
                }
            }
        });

        FragmentLifeCycleHelper.registerFragmentLifecycleCallbacks(new FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(Object fm, Object fragment, Bundle savedInstanceState) {
                super.onFragmentCreated(fm, fragment, savedInstanceState);
                // Null fragments are skipped; others add their fully qualified class name to the
                // same record set as activities.
                if (fragment == null) return;
                pageRecords.add(fragment.getClass().getName());
            }
        });
    }

    private void recordPage(Activity activity, @Action String action) {
        if (activity == null) return;
        String pageName = RadarUtil.getPageName(activity);
        // Removes the head first so the fixed-capacity queue has room; with fifteen entries held,
        // offer would otherwise return false and drop the new entry.
        if (pagePaths.size() >= MAX_COUNT) {
            JSONObject ob = pagePaths.poll();
        }
        String pageAction;
        String activityName = activity.getClass().getSimpleName();
        // The simple class name is prefixed only when the page name lacks it: page name Home for
        // MainActivity on resume gives MainActivity_Home_resume, while page name MainActivity
        // gives MainActivity_resume.
        if (!pageName.contains(activityName)) {
            pageAction = activityName + "_" + pageName + "_" + action;
        } else {
            pageAction = pageName + "_" + action;
        }
        JSONObject newPage = new JSONObject();
        try {
            newPage.put(pageAction, System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pagePaths.offer(newPage);
    }

    public String[] getActivityRecords() {
        // Copies then clears, so each name is returned by one call only, until it is seen again.
        String[] names = pageRecords.toArray(new String[0]);
        pageRecords.clear();
        return names;
    }

    public String getLastActivityCompleteName() {
        return lastActivityCompleteName == null ? EMPTY_ACTIVITY_NAME : lastActivityCompleteName;
    }

    public boolean isAppForeground() {
        return activityCount > 0;
    }

    /**
     * Builds a new array in queue order, oldest first, without changing the queue.
     */
    public JSONArray getAllPaths() {
        JSONArray json = new JSONArray();
        for (JSONObject page : pagePaths) {
            json.put(page);
        }
        return json;
    }

    public String getLastActivityName() {
        return lastActivityName == null ? EMPTY_ACTIVITY_NAME : lastActivityName;
    }

    public boolean isEmptyActivityName(String name) {
        return EMPTY_ACTIVITY_NAME.equals(name);
    }
}
