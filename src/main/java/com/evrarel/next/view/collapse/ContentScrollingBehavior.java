/*
 * Keeps a content view beneath the month calendar and moving with it. The only dependency is the
 * view with id month_calendar. The base class measures and places the child below that header
 * using getHeaderHeight, which here returns the collapsed scroll range. Every change to the header
 * copies its translationY onto the child.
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

public class ContentScrollingBehavior extends HeaderScrollingViewBehavior {

    public ContentScrollingBehavior() {
        super();
    }

    public ContentScrollingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Height the month view can scroll away: all rows but one, less a small margin for
     * six-row months.
     */
    private float getCollapsedScrollRange(View view) {
        if (view != null) {
            int line = ((MonthView)view).getLineCount();
            float factor = 6 == line ? ScreenUtils.dpToPx(6.0F) : 0;
            // Worked example: a 600px view with five rows gives 4/5 * 600 = 480. With six rows it
            // gives 500, less 6dp converted to pixels. The view must be a MonthView or the cast
            // fails.
            return 1.0f * (line - 1) / line * view.getMeasuredHeight() - factor;
        }

        return ScreenUtils.dpToPx(253.0F);
    }

    /**
     * Whether the view is the month calendar header.
     *
     * @param view the header view to check.
     * @return true if {@code view} is the month calendar.
     */
    private boolean isMonthCalendar(View view) {
        return view != null && view.getId() == R.id.month_calendar;
    }

    @Override
    protected int getHeaderHeight(View header) {
        // The base onMeasureChild uses available height - measured height + this value. So a 600px
        // five-row calendar leaves the child 120px shorter than the parent, which is one row.
        return isMonthCalendar(header)
                ? (int) getCollapsedScrollRange(header) : super.getHeaderHeight(header);
    }

    @Override
    protected View findDependentHeader(List<View> dependencies) {
        for (int i = 0, z = dependencies.size(); i < z; i++) {
            View view = dependencies.get(i);
            if (isMonthCalendar(view)) {
                return view;
            }
        }

        return null;
    }

    /**
     * Mirrors the header's vertical translation so the content shifts by exactly the same amount;
     * parent is not read.
     */
    public void syncTranslation(CoordinatorLayout parent, View child, View header) {
        child.setTranslationY(header.getTranslationY());
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return isMonthCalendar(dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Returning true tells CoordinatorLayout that the child's position changed.
        syncTranslation(parent, child, dependency);
        return true;
    }

}
