/*
 * Shows the week strip only when the month calendar has been translated up far enough. The view
 * with id month_calendar is the only dependency, and each change to it runs updateVisibility.
 * onLayoutChild caches the month view from parent index 1 and reads getLine and getLineCount on
 * every layout. It then lets the parent lay out the child directly, bypassing the base class's
 * placement and offset helper.
 */
package com.evrarel.next.view.collapse;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

import com.evrarel.next.R;
import com.evrarel.next.utils.ScreenUtils;
import com.evrarel.next.view.calendar.view.MonthView;

import java.util.List;

public class WeekViewScrollingBehavior extends HeaderScrollingViewBehavior {

    private MonthView monthView;
    private boolean weekVisible;
    private int line;
    private int lineCount;

    public WeekViewScrollingBehavior() {
        super();
    }

    public WeekViewScrollingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {

        // Assumes the month view is the parent's child at index 1; the cast fails otherwise.
        if (monthView == null) {
            monthView = (MonthView) parent.getChildAt(1);
        }

        // Both values are refreshed on every layout, so the threshold follows the current month.
        lineCount = monthView.getLineCount();
        line = monthView.getLine();

        parent.onLayoutChild(child, layoutDirection);
        return true;

    }

    private void updateVisibility(CoordinatorLayout parent, View child, View dependency) {
        float offsetY = dependency.getTranslationY();

        // At translation 0 the month is fully open, so the strip is hidden.
        if (offsetY == 0) {
            child.setVisibility(View.INVISIBLE);
            weekVisible = false;
        } else if (Math.abs(offsetY) >= 1f * line/lineCount*monthView.getHeight() - ScreenUtils.dpToPx(13.0F) * (1f * line/lineCount)) {
            child.setVisibility(View.VISIBLE);
        } else {
            child.setVisibility(View.INVISIBLE);
            weekVisible = false;
        }
    }

    /**
     * Whether the view is the month calendar this view depends on.
     */
    private boolean isCalendarHeader(View view) {
        return view != null && view.getId() == R.id.month_calendar;
    }

    @Override
    protected View findDependentHeader(List<View> dependencies) {
        for (int i = 0, z = dependencies.size(); i < z; i++) {
            View view = dependencies.get(i);
            if (isCalendarHeader(view)) {
                return view;
            }
        }

        return null;
    }

    @Override
    protected void layoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        super.layoutChild(parent, child, layoutDirection);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return isCalendarHeader(dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        updateVisibility(parent, child, dependency);
        // Returning false tells CoordinatorLayout that only visibility changed, not the child's
        // size or position.
        return false;
    }

}
