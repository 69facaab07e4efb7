/*
 * Keeps touches that start near the bottom of the pager away from its parent by asking the parent
 * not to intercept them. dispatchTouchEvent records the down position and rechecks it on every
 * move before normal dispatch.
 */
package com.evrarel.next.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.evrarel.next.utils.LogUtils;
import com.evrarel.next.utils.ScreenUtils;

public class RemindViewPager extends ViewPager{
    private float touchStartY;
    /**
     * Height of the bottom band, from 110dp; with a height of 1000 and a band of 330, a touch that
     * starts below y 670 stays with the pager.
     */
    private int dragThreshold = ScreenUtils.dpToPx(110);
    public RemindViewPager(Context context) {
        this(context,null);
    }
    public RemindViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                touchStartY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Touches starting near the bottom keep the parent from intercepting
                if (touchStartY > getHeight() - dragThreshold) {
                    LogUtils.debugWithTag("!!!!!!!!!!!!!!!!!", "不拦截");
                    requestDisallowInterceptTouchEvent(true);
                } else {
                    LogUtils.debugWithTag("!!!!!!!!!!!!!!!!!", "拦截");
                    requestDisallowInterceptTouchEvent(false);
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }
}
