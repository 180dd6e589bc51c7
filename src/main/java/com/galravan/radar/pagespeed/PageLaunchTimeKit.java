/*
 * Measures how long an activity takes from just before onCreate until its first content draw, and
 * records pages whose time falls in a slow but plausible window. In beforeActivityCreate it starts
 * a PageTimeLog. afterActivityCreate names the log and wraps the content root in a
 * RadarActivityRootViewWrapper that times measure, layout and draw. When the wrapper's first draw
 * finishes it calls onFinish, which keeps totals above minCostTime and at most MAX_COST_TIME. Only
 * one activity is tracked at a time, through mTaskPair.
 */
package com.galravan.radar.pagespeed;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.galravan.radar.core.Kit;
import com.galravan.radar.core.Radar;
import com.galravan.radar.core.config.RadarSwitcher;
import com.galravan.radar.core.log.RadarLogManager;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.core.util.RadarUtil;

public class PageLaunchTimeKit extends Kit implements InstrumentationHooker.ILifeCycleListener, RadarActivityRootViewWrapper.PageListener {
    /**
     * Holds the most recently created activity and its log. A newer beforeActivityCreate replaces
     * it, and the id check in onFinish then ignores the older page's log.
     */
    private Pair<Activity, PageTimeLog> mTaskPair;
    /**
     * Replaced with RadarSwitcher's configured value each time the kit starts.
     */
    private static long minCostTime = PageLaunchTimeKit.DEFAULT_MIN_COST_TIME;
    private static final long DEFAULT_MIN_COST_TIME = 200; //默认检测时长
    private static final long MAX_COST_TIME = 5000; //超过五秒的不算
    /**
     * A static gate read by beforeActivityCreate: it is set from isRunning at start and cleared on
     * stop.
     */
    private static boolean ENABLE = false;

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getName() {
        return PageLaunchTimeKit.class.getSimpleName();
    }

    @Override
    protected void innerStart() {
        InstrumentationHooker.registerLifeCycleListener(this);
        minCostTime = RadarSwitcher.getPageTimeMillis();
        ENABLE = isRunning();
    }

    @Override
    public void stop() {
        super.stop();
        InstrumentationHooker.unRegisterLifeCycleListener(this);
        ENABLE = false;
    }


    @Override
    public boolean shouldOpen() {
        return RadarSwitcher.enablePageTime();
    }


    private void hookDecorView(Activity activity, PageTimeLog pageTimeLog) {
        if (pageTimeLog == null) {
            return;
        }
        // Wrapping proceeds only when the decor's first child really has the decor as its parent.
        // The content root is detached from the decor, added inside the wrapper, and the wrapper
        // takes its place.
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        View contentRoot = decorView.getChildAt(0);
        if (contentRoot.getParent() != decorView) {
            return;
        }
        RadarDebugger.d("hookDecorView");
        RadarActivityRootViewWrapper rootWrapper = new RadarActivityRootViewWrapper(activity.getApplicationContext());
        decorView.removeView(contentRoot);
        rootWrapper.addView(contentRoot);
        decorView.addView(rootWrapper);
        rootWrapper.setListener(this);
        rootWrapper.setTimeLog(pageTimeLog);
    }

    @Override
    public void beforeActivityCreate(Activity activity) {
        if (!ENABLE) {
            RadarDebugger.d("RadarPageTime 未开启");
            return;
        }
        if (activity == null) {
            return;
        }
        RadarDebugger.d("PageLaunchTimeKit", "beforeActivityCreate: " + activity.hashCode());
        PageTimeLog pageTimeLog = new PageTimeLog();
        pageTimeLog.onBeforeCreate();
        mTaskPair = Pair.create(activity, pageTimeLog);
        // The pair's hashCode, built from both elements, becomes the log id. onFinish compares it
        // with the current pair's hashCode to confirm the log belongs to the tracked activity.
        pageTimeLog.setId(mTaskPair.hashCode());
    }

    @Override
    public void afterActivityCreate(Activity activity) {
        if (mTaskPair == null) {
            return;
        }
        if (mTaskPair.first != activity) {
            return;
        }
        PageTimeLog pageTimeLog = mTaskPair.second;
        if (pageTimeLog == null) {
            return;
        }
        pageTimeLog.setPageName(RadarUtil.getPageName(activity));
        pageTimeLog.setCompletePageName(RadarUtil.getPageName(activity, true));
        hookDecorView(activity, pageTimeLog);
    }

    @Override
    public void beforeActivityResume(Activity activity) {

    }

    @Override
    public void afterActivityResume(Activity activity) {

    }


    @Override
    public void beforeActivityDestroy(Activity activity) {

    }

    @Override
    public void afterActivityDestroy(Activity activity) {
        if (mTaskPair == null) {
            return;
        }
        if (mTaskPair.first != activity) {
            return;
        }
        // Clearing on the tracked activity's destroy means any later finish callback for it is
        // dropped.
        mTaskPair = null;
    }

    @Override
    public void onFinish(PageTimeLog pageTimeLog) {
        if (pageTimeLog == null) {
            return;
        }
        Pair<Activity, PageTimeLog> pair = mTaskPair;
        if (pair == null) {
            return;
        }
        if (pageTimeLog.getId() != pair.hashCode()) {
            return;
        }
        long totalTime = pageTimeLog.totalTime();
        // With minCostTime 200, a total of 200 is dropped, 201 is recorded and 5001 is dropped.
        if (totalTime > MAX_COST_TIME || totalTime <= minCostTime) {
            return;
        }
        RadarDebugger.e("页面超时! " + totalTime);
        pageTimeLog.setPagePath(Radar.getAllPagePath());
        RadarLogManager.getInstance().add(pageTimeLog);
    }
}
