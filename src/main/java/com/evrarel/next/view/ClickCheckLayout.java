/*
 * Reports a tap to a listener when a touch lifts without having strayed farther than the system
 * touch slop from where it went down. Events are watched in dispatchTouchEvent, before children
 * see them, and every event is then passed on, so children still handle each touch.
 */
package com.evrarel.next.view;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

public class ClickCheckLayout extends RelativeLayout {

    private OnTapConfirmedListener listener;
    private int touchSlop;

    private PointF downPoint = new PointF();
    private boolean moved = false;

    public interface OnTapConfirmedListener {
        void onTapConfirmed();
    }

    public ClickCheckLayout(Context context) {
        super(context);
        initTouchSlop();
    }

    public ClickCheckLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop();
    }

    public ClickCheckLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTouchSlop();
    }

    private void initTouchSlop() {
        // The slop is scaled for the display density, so it is in pixels like the event
        // coordinates.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Cleared on each new gesture, so an earlier drag cannot suppress this tap.
            moved = false;
            downPoint.set(event.getX(), event.getY());
            break;
        case MotionEvent.ACTION_MOVE:
            // The distance is a straight line from the down point. One move beyond the slop marks
            // the whole gesture as moved, even if the finger comes back.
            if (Math.hypot(event.getX() - downPoint.x, event.getY() - downPoint.y) > touchSlop) {
                moved = true;
            }
            break;
        case MotionEvent.ACTION_UP:
            if (!moved && listener != null) {
                listener.onTapConfirmed();
            }
            break;
        }
        return super.dispatchTouchEvent(event);
    }

    public void setOnTapConfirmedListener(OnTapConfirmedListener listener) {
        this.listener = listener;
    }
}
