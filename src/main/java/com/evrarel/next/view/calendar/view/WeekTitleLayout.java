/*
 * Reports a downward drag on a LinearLayout through a listener, at most once per gesture.
 * ACTION_DOWN stores the finger's Y; each ACTION_MOVE compares the current Y against it and, once
 * the finger is far enough below, calls the listener and sets a flag. ACTION_UP or ACTION_CANCEL
 * clears the flag for the next gesture. The tracker is recycled on detach and obtained again
 * lazily.
 */
package com.evrarel.next.view.calendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.evrarel.next.utils.LogUtils;
import com.evrarel.next.utils.ScreenUtils;

public class WeekTitleLayout extends LinearLayout {
    /**
     * 速度追踪器
     */
    private VelocityTracker velocityTracker = null;
    /**
     * 处理托拽的最大速度
     */
    private int maxFlingVelocity;
    /**
     * 200dp 对应的像素距离
     */
    private int slideDistance;
    /**
     * 按下时手指的Y轴位置
     */
    private float downY;

    private OnWeekTitleSlideListener slideListener;

    /**
     * 标示是否触发了slideListener
     */
    private boolean slideTriggered;

    /**
     * 周标题向下滑动的回调
     */
    public interface OnWeekTitleSlideListener {
        void onSlide();
    }

    public WeekTitleLayout(Context context) {
        this(context, null);
    }

    public WeekTitleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeekTitleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        velocityTracker = VelocityTracker.obtain();
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        // Scales 200dp by screen density, e.g. density 2.0 gives 400 pixels.
        slideDistance = (int) (200 * getResources().getDisplayMetrics().density);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:

                //追踪
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                }
                velocityTracker.addMovement(event);
                //以每500毫秒为单位计算速度
                velocityTracker.computeCurrentVelocity(500);

                // Down at Y=100px with 70dp equal to 140px fires once Y exceeds 240px; the flag
                // stops repeats until the gesture ends.
                if ((event.getY() - downY) > ScreenUtils.dpToPx(70.0F) && !slideTriggered) {
                    if (slideListener != null) {
                        slideListener.onSlide();
                    }
                    slideTriggered = true;
                }

                break;
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                // Clearing here lets the next gesture trigger the listener again.
                slideTriggered=false;
                LogUtils.debugWithTag("!!!!!!!!!!!!!!!!!","ACTION_CANCEL");
                break;
        }

        // Claiming every event, ACTION_DOWN included, is what makes later MOVE and UP events
        // arrive here.
        return true;
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The pooled tracker goes back; a later move obtains a new one.
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Passing null is allowed, since the move handler checks before calling.
     */
    public void setOnWeekTitleSlideListener(OnWeekTitleSlideListener slideListener) {
        this.slideListener = slideListener;
    }
}
