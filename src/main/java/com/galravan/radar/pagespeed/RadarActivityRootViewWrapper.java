/*
 * A FrameLayout placed between the decor view and the activity's content root so it can time the
 * page's view passes. Every measure and layout pass is timed and added to the attached
 * PageTimeLog. The first dispatchDraw records the draw time and end time, notifies the listener,
 * then drops the log so later frames are not counted. The first attach to a window stamps the
 * log's create time.
 */
package com.galravan.radar.pagespeed;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.galravan.radar.core.util.RadarDebugger;

class RadarActivityRootViewWrapper extends FrameLayout {

    /**
     * Limits the create-time stamp to the first attach, even if the view is detached and attached
     * again.
     */
    private boolean isFirstAttachToWindow = true;

    private PageTimeLog timeLog;

    private PageListener listener;

    public RadarActivityRootViewWrapper(Context context) {
        super(context);
    }

    public RadarActivityRootViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadarActivityRootViewWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTimeLog(PageTimeLog timeLog) {
        this.timeLog = timeLog;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The timing includes the children's measurement, because FrameLayout's onMeasure measures
        // its children.
        long startTime = System.currentTimeMillis();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        long costTime = System.currentTimeMillis() - startTime;
        if (timeLog != null) {
            timeLog.addMeasureTime(costTime);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        long startTime = System.currentTimeMillis();
        super.onLayout(changed, left, top, right, bottom);
        long costTime = System.currentTimeMillis() - startTime;
        if (timeLog != null) {
            timeLog.addLayoutTime(costTime);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        long startTime = System.currentTimeMillis();
        super.dispatchDraw(canvas);
        long costTime = System.currentTimeMillis() - startTime;
        // After the first completed draw, timeLog is null, so every later draw returns here.
        if (timeLog == null) {
            return;
        }
        timeLog.onDrawFinished(costTime);
        if (listener != null) {
            listener.onFinish(timeLog);
        }
        // Dropping the log makes onFinish fire at most once per log.
        timeLog = null;
    }

    public void setListener(PageListener listener) {
        this.listener = listener;
    }


    public interface PageListener {
        void onFinish(PageTimeLog timeLog);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isFirstAttachToWindow) {
            if (timeLog != null) {
                timeLog.onAfterResume();
            }
            RadarDebugger.d("PageLaunchTimeKit", "onAttachedToWindow");
        }
        // Cleared after the first attach whether or not a log was set.
        isFirstAttachToWindow = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        RadarDebugger.d("PageLaunchTimeKit", "onDetachedFromWindow");
    }

}
