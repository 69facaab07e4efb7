/*
 * Lets the user drag the layout's second child sideways with a ViewDragHelper and reports the drag
 * to a PositionSelectListener. Touches reach the helper through onInterceptTouchEvent and
 * onTouchEvent. The callback lets only that child be captured, keeps it inside the layout's width
 * and fires onDragRight or onDragLeft as it moves. On release the child settles back to the spot
 * recorded in onLayout, driven frame by frame through computeScroll, and a state code of 0, 1 or 2
 * is chosen from how far it went; that code is reported once the helper goes idle. The captured
 * child is cast to RemindView.
 */
package com.evrarel.next.view;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.evrarel.next.utils.ScreenUtils;

public class RemindLayout extends RelativeLayout {

    private PositionSelectListener positionListener;
    ViewDragHelper dragHelper;
    private View dragView;
    /**
     * Top-left of the drag view after the last layout; every release settles the view back here,
     * and drag direction is measured from its x.
     */
    private Point dragOrigin = new Point();
    /**
     * Result of the last release: 2 past 60% of the range, 0 under 20%, otherwise 1; starts at 1.
     */
    private int state = 1;

    public RemindLayout(Context context) {
        this(context, null);
    }

    public RemindLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RemindLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDragHelper(context, attrs, defStyleAttr);
    }

    private void initDragHelper(Context context, AttributeSet attrs, int defStyleAttr) {
        dragHelper = ViewDragHelper.create(this, dragCallback);
    }

    @Override
    public void computeScroll() {
        // Steps the settle animation started by settleCapturedViewAt; invalidating schedules the
        // next computeScroll until it returns false.
        if (dragHelper.continueSettling(true)) {
            invalidate();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Index 1 is the second child, the only view tryCaptureView accepts, and onLayout reads
        // its position, so the layout needs at least two children.
        dragView = getChildAt(1);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return dragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Read after super.onLayout has placed the children, so the origin follows each new
        // layout.
        dragOrigin.x = dragView.getLeft();
        dragOrigin.y = dragView.getTop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming here, so the helper sees every move
        // and the release.
        return true;
    }

    private ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Keeps the child between the left padding and the right edge; with width 1000 and
            // child 200, left stays between paddingLeft and 800.
            final int leftBound = getPaddingLeft();
            final int rightBound = getWidth() - child.getWidth();
            return Math.min(Math.max(left, leftBound), rightBound);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getMeasuredWidth() - child.getMeasuredWidth();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // A non-zero vertical range lets ViewDragHelper count vertical motion when checking
            // touch slop before capturing.
            return getMeasuredHeight() - child.getMeasuredHeight();
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == dragView;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);
            // Fires on every position change while the left edge is more than 50dp right of the
            // origin, or anywhere left of it; nothing fires in between.
            if(left > dragOrigin.x + ScreenUtils.dpToPx(50)){
                if(positionListener != null){
                    positionListener.onDragRight();
                }
            }else if(left < dragOrigin.x){
                if(positionListener != null){
                    positionListener.onDragLeft();
                }
            }
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            // The RemindView shows its selected fill while held; onViewReleased switches it back.
            super.onViewCaptured(capturedChild, activePointerId);
            ((RemindView)capturedChild).setRippleColor(true);
        }

        @Override
        public void onViewDragStateChanged(int state) {
            super.onViewDragStateChanged(state);
            if(state == ViewDragHelper.STATE_IDLE && positionListener != null){
                // Reports the layout's own state field from the last release, not the helper's
                // state parameter, once settling has stopped.
                positionListener.onStateChanged(RemindLayout.this.state);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            ((RemindView)releasedChild).setRippleColor(false);
            int childWidth = releasedChild.getWidth();
            float range = getMeasuredWidth() - childWidth;
            // Fraction of the range the left edge reached: with width 1000 and child 200 the range
            // is 800, so left 520 gives 0.65 and left 120 gives 0.15.
            float offset = releasedChild.getLeft() * 1.0f / range;
            // 0.65 with a non-negative x velocity gives state 2 and calls onDismissed; 0.15 with a
            // non-positive velocity gives 0; a fling against the direction falls to 1. Every
            // branch settles back at the origin.
            if(offset > 0.6f && xvel >= 0){
                state = 2;
                dragHelper.settleCapturedViewAt(dragOrigin.x, dragOrigin.y);
                if(positionListener != null)
                    positionListener.onDismissed();
            }else if(offset < 0.2f && xvel <= 0){
                state = 0;
                dragHelper.settleCapturedViewAt(dragOrigin.x, dragOrigin.y);
            }else{
                state = 1;
                dragHelper.settleCapturedViewAt(dragOrigin.x, dragOrigin.y);
            }
            // Starts the computeScroll loop that drives the settle.
            invalidate();
        }

    };

    public void setOnPositionSelectListener(PositionSelectListener positionListener) {
        this.positionListener = positionListener;
    }

    public interface PositionSelectListener{
        void onDragLeft();
        void onDragRight();
        void onDismissed();
        void onStateChanged(int state);
    }
}
