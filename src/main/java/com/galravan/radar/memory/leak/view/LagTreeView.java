package com.galravan.radar.memory.leak.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * The view LagDetailActivity lays the lag tree out in. Each block keeps the width layoutTree gave
 * it, however wide the screen; the tree can be dragged and pinch-zoomed.
 */
public class LagTreeView extends RelativeLayout {

    private boolean autoAdjustSize;
    private ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;

    public LagTreeView(Context context) {
        super(context);
    }

    /**
     * 为 true 时，将整棵树缩放到屏幕宽度
     */
    public void setAutoAdjustSize(boolean autoAdjustSize) {
        this.autoAdjustSize = autoAdjustSize;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 方块自下而上堆叠，高度取各方块高度之和；宽度不受屏幕限制，各方块按自己的宽度排开
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height += child.getMeasuredHeight();
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (autoAdjustSize && w > 0) {
            float scale = (float) getResources().getDisplayMetrics().widthPixels / w;
            setPivotX(0);
            setPivotY(0);
            setScaleX(scale);
            setScaleY(scale);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Made here, on the main thread: the view itself is built on a worker thread without a
        // Looper, where the detector's handler can't be made.
        if (scaleDetector == null) {
            scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    setScaleX(getScaleX() * detector.getScaleFactor());
                    setScaleY(getScaleY() * detector.getScaleFactor());
                    return true;
                }
            });
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // 单指拖拽
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    setTranslationX(getTranslationX() + event.getRawX() - lastX);
                    setTranslationY(getTranslationY() + event.getRawY() - lastY);
                }
                break;
            default:
                break;
        }
        lastX = event.getRawX();
        lastY = event.getRawY();
        return true;
    }
}
