/*
 * Collapses and expands the month calendar by changing its translationY between
 * getHeaderOffsetRange(), which is negative, and 0. The first onInterceptTouchEvent caches the
 * month view, the week view and the list's RecyclerView. Later moves drag the header, and
 * ACTION_UP goes to handleRelease, which either clears the move flags or starts a SettleRunnable.
 * Every SettleRunnable drives the one shared OverScroller and records the final state through
 * settle. Nested scrolls from the list also move the header, at a quarter of their dy. layoutChild
 * must run before anything calls getHeaderOffsetRange, since it fills childRef and layoutRef.
 */
package com.evrarel.next.view.collapse;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import com.evrarel.next.utils.LogUtils;
import com.evrarel.next.view.calendar.view.MonthView;
import com.evrarel.next.view.calendar.view.WeekView;
import com.evrarel.next.view.refersh.RefreshRecyclerView;

import java.lang.ref.WeakReference;

public class MonthViewScrollingBehavior extends ViewOffsetBehavior {

    private static final int STATE_EXPANDED = 0;
    private static final int STATE_COLLAPSED = 1;

    /**
     * Position of the last ACTION_DOWN; move and release distances are measured from it.
     */
    private float downY;
    private float downX;
    private float initialY;

    private Context context;
    /**
     * Starts as STATE_EXPANDED and changes only through setState.
     */
    private int state = STATE_EXPANDED;
    /**
     * Shared by every SettleRunnable; startScroll restarts it, so only one settle animation runs
     * at a time.
     */
    private OverScroller scroller;
    /**
     * Both references are refreshed on every layoutChild call.
     */
    private WeakReference<View> childRef;
    private WeakReference<CoordinatorLayout> layoutRef;
    /**
     * The settle animation last started. Its callbacks are removed from the view before a new one
     * replaces it.
     */
    private SettleRunnable settleRunnable;
    private ScrollListener listener;
    private MonthView monthView;
    private WeekView weekView;
    private int touchSlop;
    /**
     * Recomputed in each onStartNestedScroll.
     */
    private boolean atRestPosition;

    private RecyclerView recyclerView;


    public MonthViewScrollingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Returns the adapter count of the first RecyclerView inside a SwipeRefreshLayout, or of a
     * RecyclerView target. Any other view, or a layout with no RecyclerView child, gives 0.
     */
    private int getItemCount(View target) {

        if (target instanceof SwipeRefreshLayout) {
            SwipeRefreshLayout layout = (SwipeRefreshLayout) target;
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                if (child instanceof RecyclerView) {
                    return ((RecyclerView) child).getAdapter().getItemCount();
                }
            }
        } else if (target instanceof RecyclerView){
            return ((RecyclerView)target).getAdapter().getItemCount();
        }

        return 0;
    }



    private void init(Context context) {
        this.context = context;
        scroller = new OverScroller(context);

        // Pixel distance that separates a drag from a tap. Both drag handling and handleRelease
        // compare distances against it.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private void handleRelease(final CoordinatorLayout parent, final View child, float moveDistanceY, float moveDistanceX) {

        // Stops an earlier settle from posting further frames once the new runnable takes over.
        if (settleRunnable != null) {
            child.removeCallbacks(settleRunnable);
            settleRunnable = null;
        }

        settleRunnable = new SettleRunnable(parent, child);
        // Negative, for example -400 for a 500px five-row month.
        int headerOffsetRange = getHeaderOffsetRange();

        Log.d("MonthViewScrolling", "child.getTranslationY() = "+child.getTranslationY() + ", " +
                "offsetY = "+moveDistanceY+",headerOffsetRange = "+headerOffsetRange+", isMonthMove = "+monthView.isMonthMove);



        // moveDistanceY is the vertical drag distance passed from ACTION_UP, not a velocity. If the
        // header is at or past the collapsed range and the drag was not upward, only the move flags
        // are cleared.
        if ((int)child.getTranslationY() <= headerOffsetRange && moveDistanceY >= 0) {
            weekView.isWeekMove = false;
            monthView.isMonthMove = false;
        } else if (moveDistanceY == 0 && (int)child.getTranslationY() == 0) {
            weekView.isWeekMove = false;
            monthView.isMonthMove = false;
        } else if (weekView.isWeekMove && Math.abs(moveDistanceX) > touchSlop && Math.abs(moveDistanceY) < touchSlop) {
            weekView.isWeekMove = false;
            monthView.isMonthMove = false;
        } else if (monthView.isMonthMove && (int)child.getTranslationY() == 0) {
            weekView.isWeekMove = false;
            monthView.isMonthMove = false;
        } else {
            if (listener != null) {
                // The range is passed as a positive number. expandMode is true for a downward
                // drag.
                listener.onHeaderSettling(child.getTranslationY(), -headerOffsetRange, moveDistanceY > 0);
            }

            // Upward release. Any partial collapse finishes collapsing. From 0 the header
            // collapses only if the drag beat a third of the range, and the division is integer.
            // With a range of -400 the bound is -133, so a -150 drag collapses and a -100 drag
            // expands.
            if (moveDistanceY < 0) {
                // Up
                if (child.getTranslationY() > headerOffsetRange) {
                    if (child.getTranslationY() < 0 ||
                            (child.getTranslationY() == 0 && moveDistanceY < headerOffsetRange/3) ) {
                        LogUtils.debugWithTag("!!!!!!!!!!!!!!", "收缩了。。。");
                        showWeekView(parent);
                    } else {
                        LogUtils.debugWithTag("!!!!!!!!!!!!!!", "展开了。。。");
                        hideWeekView(parent);
                    }
                }
            } else if (moveDistanceY > 0) {

                // Down
                if (child.getTranslationY() > headerOffsetRange) {
                    if (child.getTranslationY() <= 0) {
                        hideWeekView(parent);
                    } else {
                        showWeekView(parent);
                    }
                } else if (child.getTranslationY() <= headerOffsetRange &&
                        moveDistanceY > -headerOffsetRange * 2.0f) {
                    Log.d("!!!!!!!!!!!!!", "展开");
                }
            }


        }
    }

    /**
     * Animates to the collapsed offset over 300ms and shows the parent's child at index 2. The
     * state is set to collapsed right away, before the animation ends. settleRunnable must already
     * exist, as handleRelease ensures.
     */
    private void showWeekView(CoordinatorLayout parent) {
        settleRunnable.scrollToCollapsed(300);

        parent.getChildAt(2).setVisibility(View.VISIBLE);
        monthView.isSettling = true;
        setState(STATE_COLLAPSED);

    }

    /**
     * Mirror of showWeekView: animates back to 0 and hides the parent's child at index 2.
     */
    private void hideWeekView(CoordinatorLayout parent) {
        settleRunnable.scrollToExpanded(300);
        parent.getChildAt(2).setVisibility(View.INVISIBLE);
        monthView.isSettling = true;
        setState(STATE_EXPANDED);

    }

    /**
     * Runs when the scroller finishes, so the state reflects where the header actually stopped.
     */
    private void settle(CoordinatorLayout parent, View child) {
        // Record the state the header settled in
        setState(isHeaderCollapsed(child) ? STATE_COLLAPSED : STATE_EXPANDED);
    }

    private boolean isHeaderCollapsed(View child) {
        // Exact float comparison with the integer range; any other final translation counts as
        // expanded.
        return child.getTranslationY() == getHeaderOffsetRange();
    }

    /**
     * True if moving by offsetY keeps the truncated translation within [range, 0]. With a range of
     * -400, a translation of -390 and an offsetY of 20, the result is -410, so it returns false.
     */
    private boolean isWithinHeaderRange(View child, float offsetY) {
        int childTop = (int) (child.getTranslationY() - offsetY);

        return childTop >= getHeaderOffsetRange() && childTop <= 0;
    }

    /**
     * Keeps all rows but one as scroll range, negated. For a five-row 500px view that is -(4/5) *
     * 500 = -400. For a six-row 600px view it is -500 + (int)(600 * 0.0333333) = -500 + 19 = -481.
     * The child must be a MonthView.
     */
    private int getHeaderOffsetRange() {
        if (childRef.get() != null) {
            int line = ((MonthView) childRef.get()).getLineCount();

            int factor = 6 == line ? (int)(childRef.get().getMeasuredHeight() * 0.0333333f) : 0;
            return (int) (-(1.0f * (line - 1) / line) * childRef.get().getMeasuredHeight() + factor);
        } else {
            return (int) (-0.8f * childRef.get().getMeasuredHeight());
        }
    }

    /**
     * Records the state only; nothing is notified.
     */
    public void setState(int state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
    }

    @Override
    protected void layoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        // The base class lays the child out first, then the references used by later calls are
        // stored.
        super.layoutChild(parent, child, layoutDirection);

        layoutRef = new WeakReference<>(parent);
        childRef = new WeakReference<>(child);
    }

    public void setScrollListener(ScrollListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true exactly when the recorded state is STATE_COLLAPSED. Touch handling and both
     * animated methods branch on it.
     */
    public boolean isExpanded() {
        return state == STATE_COLLAPSED;
    }

    public void collapse() {
        // Uses a 600ms duration.
        collapseAnimated(600);
    }

    /**
     * Acts only when isExpanded() is true and the header is still referenced. It restarts the
     * settle toward 0, and the state is recorded by settle when the scroller finishes.
     */
    public void expandAnimated(int duration) {
        View header = childRef.get();
        CoordinatorLayout parent = layoutRef.get();
        if (isExpanded() && header != null) {
            if (settleRunnable != null) {
                header.removeCallbacks(settleRunnable);
                settleRunnable = null;
            }
            settleRunnable = new SettleRunnable(parent, header);
            settleRunnable.scrollToExpanded(duration);
        }
    }

    /**
     * Acts only when isExpanded() is false, and starts a settle toward the collapsed offset.
     */
    public void collapseAnimated(int duration) {
        View header = childRef.get();
        CoordinatorLayout parent = layoutRef.get();
        if (!isExpanded()) {
            if (settleRunnable != null) {
                header.removeCallbacks(settleRunnable);
                settleRunnable = null;
            }
            settleRunnable = new SettleRunnable(parent, header);
            settleRunnable.scrollToCollapsed(duration);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, View child, MotionEvent ev) {


        // The lookup assumes fixed child order. Index 0 is a RefreshRecyclerView whose first child
        // is a SwipeRefreshLayout, and index 2 is the WeekView. It runs again for as long as no
        // RecyclerView has been found.
        if (monthView == null || weekView == null || recyclerView == null) {
            monthView = (MonthView) child;
            weekView = (WeekView) parent.getChildAt(2);

            RefreshRecyclerView refreshView = (RefreshRecyclerView) parent.getChildAt(0);

            SwipeRefreshLayout layout = (SwipeRefreshLayout) refreshView.getChildAt(0);
            for (int i = 0; i < layout.getChildCount(); i++) {
                View childLayout = layout.getChildAt(i);
                if (childLayout instanceof RecyclerView) {
                    recyclerView = (RecyclerView) childLayout;
                    break;
                }
            }
        }

        // While a settle animation is running and the list is also scrolling, touches pass through
        // untouched.
        if (!scroller.isFinished() && (recyclerView != null
                && recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE)) {
            return false;
        }

        // collapseDistance is the positive collapse distance.
        int collapseDistance = -getHeaderOffsetRange();
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            downX = ev.getX();
            initialY = ev.getY();

        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Distances are measured from the down point, so the header's translation is set
            // absolutely rather than incrementally.
            float moveDistanceY = ev.getY() - downY;
            float moveDistanceX = ev.getX() - downX;

            // Valid if it is moving upward
            if (!isExpanded()) {
                // Only vertical-dominant moves drag. Drags up past collapseDistance are pinned to
                // -collapseDistance. Downward drags, or a header already below 0, leave it untouched
                // and return false.
                if (Math.abs(moveDistanceX) < Math.abs(moveDistanceY)) {
                    if (moveDistanceY <= -collapseDistance) {
                        moveDistanceY = -collapseDistance;
                    } else if (moveDistanceY > 0 || child.getTranslationY() > 0) {
                        moveDistanceY = 0;
                    }

                    LogUtils.debugWithTag("!!!!!!!!!!!!!!!!", "移动的距离 = "+moveDistanceY);

                    if (moveDistanceY != 0) {
                        monthView.isSettling = false;
                        monthView.isMonthMove = false;
                        child.setTranslationY(moveDistanceY);

                        if (listener != null) {
                            listener.onHeaderDragged(moveDistanceY, collapseDistance);
                        }
                    } else {
                        return false;
                    }
                }

            } else {

                // In the collapsed state a drag needs to pass the slop, start within the week
                // view's height from the top, not be a week swipe, and be mostly vertical. It is
                // then clamped to [0, collapseDistance].
                if (Math.abs(moveDistanceY) > touchSlop && (downY < weekView.getHeight())
                        && !weekView.isWeekMove && Math.abs(moveDistanceY) >
                        Math.abs(moveDistanceX)) {

                    if (moveDistanceY >= collapseDistance) {
                        moveDistanceY = collapseDistance;
                    }

                    if (moveDistanceY <= 0) {
                        moveDistanceY = 0;
                    }

                    // Do not move the header while the list is still settling
                    if (recyclerView != null
                            && recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_SETTLING) {
                        // Maps the clamped drag [0, collapseDistance] to translation
                        // [-collapseDistance, 0]. With collapseDistance = 400, a 150px drag puts
                        // the header at -250.
                        child.setTranslationY(moveDistanceY - collapseDistance);
                        if (listener != null) {
                            listener.onHeaderScrolled(moveDistanceY, collapseDistance);
                        }
                    }
                }

            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            float moveDistanceX = ev.getX() - downX;
            float moveDistanceY = ev.getY() - downY;

            // The drag distance, not a velocity, decides how the header settles.
            handleRelease(parent, child, moveDistanceY, moveDistanceX);
        }

        // Returning the base result leaves the gesture with the children.
        return super.onInterceptTouchEvent(parent, child, ev);
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, View child, View target, float velocityX, float velocityY) {
        // Claims the fling unless the header is fully collapsed, so the list flings only in that
        // state.
        return !isHeaderCollapsed(child);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
        // The header moves a quarter of the list's scroll; a dy of 40 moves it up 10px.
        float offsetY = dy / 4f;

        if (!isWithinHeaderRange(child, offsetY)) {
            // A step that would leave the range snaps to the collapsed end when scrolling up, or
            // to 0 when scrolling down.
            child.setTranslationY(offsetY > 0 ? getHeaderOffsetRange() : 0);
        } else {
            child.setTranslationY(child.getTranslationY() - offsetY);
        }

        // All of dy is reported as consumed, so the list itself does not scroll during this
        // callback.
        consumed[1] = dy;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int axes) {
        // A collapsed header over an empty list can still take nested scrolls, so it can be pulled
        // back open.
        atRestPosition = getItemCount(target) == 0 && child.getTranslationY() == getHeaderOffsetRange();
        return (ViewCompat.SCROLL_AXIS_VERTICAL & axes) != 0
                && isWithinHeaderRange(child, 0) && (!isHeaderCollapsed(child) || atRestPosition);
    }

    /**
     * In the dragged and scrolled callbacks the range argument is the positive collapseDistance.
     * Settling passes the negated offset range, which is also positive.
     */
    public interface ScrollListener {

        /**
         * translationY is the clamped drag distance, which is also the header's new translation.
         */
        void onHeaderDragged(float translationY, float headerOffsetRange);

        /**
         * translationY is the drag in [0, collapseDistance]. The header's translation is that
         * value minus collapseDistance.
         */
        void onHeaderScrolled(float translationY, float headerOffsetRange);

        void onHeaderSettling(float translationY, float headerOffsetRange, boolean expandMode);
    }

    /**
     * Moves the header frame by frame to the scroller's current Y.
     */
    private class SettleRunnable implements Runnable {

        private final View view;
        private final CoordinatorLayout layout;

        SettleRunnable(CoordinatorLayout layout, View view) {
            this.layout = layout;
            this.view = view;
        }

        @Override
        public void run() {
            // Each frame applies the current Y and reposts itself. When the scroller is done,
            // settle records the state.
            if (view != null && scroller != null) {
                if (scroller.computeScrollOffset()) {
                    ViewCompat.setTranslationY(view, scroller.getCurrY());
                    ViewCompat.postOnAnimation(view, this);
                } else {
                    settle(layout, view);
                }
            }
        }

        /**
         * Creates a fresh runnable and stores it in settleRunnable before posting. removeCallbacks
         * elsewhere can then find the runnable that is actually queued.
         */
        private void continueSettle() {
            if (scroller.computeScrollOffset()) {
                settleRunnable = new SettleRunnable(layout, view);
                ViewCompat.postOnAnimation(view, settleRunnable);
            } else {
                settle(layout, view);
            }
        }

        public void scrollToCollapsed(int duration) {
            float translationY = ViewCompat.getTranslationY(view);
            float distance = getHeaderOffsetRange() - translationY;
            // The start is nudged down by 0.1 and the distance up by 0.1 before rounding.
            scroller.startScroll(0, Math.round(translationY - 0.1f), 0,
                                Math.round(distance + 0.1f), duration);
            continueSettle();
        }

        public void scrollToExpanded(int duration) {
            float translationY = ViewCompat.getTranslationY(view);
            float distance = 0 - translationY;
            // Truncation toward zero keeps the end at 0. A translation of -123.7 starts at -123
            // and moves 123.
            scroller.startScroll(0, (int) translationY, 0,
                    (int) distance, duration);
            continueSettle();
        }
    }

}
