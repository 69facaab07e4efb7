package com.evrarel.next.view.calendar.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.evrarel.next.utils.ScreenUtils;
import com.evrarel.next.view.calendar.core.CalendarManager;
import com.evrarel.next.view.calendar.core.DayMarkDrawer;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What MonthView and WeekView share: the day painting state with its dots, and a page that
 * follows a sideways swipe (offsetX) and settles on the next (1) or previous (-1) page, or back (0).
 */
abstract class SwipeCalendarView extends View {

    protected final CalendarManager manager = CalendarManager.getInstance();
    protected final Set<Integer> dots = new HashSet<>();
    protected DayMarkDrawer decor;
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Rect cell = new Rect();
    protected final int touchSlop;
    protected float downX;
    protected float downY;
    protected float offsetX;
    private ValueAnimator slideAnimator;

    SwipeCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(ScreenUtils.dpToPx(15));
    }

    /**
     * Called once a slide has settled, with offsetX back at 0: direction 1 or -1 shows the next
     * or previous page, 0 keeps the page.
     */
    protected abstract void onSlid(int direction);

    public void setDPDecor(DayMarkDrawer decor) {
        this.decor = decor;
        invalidate();
    }

    /**
     * Days that get a dot under their number.
     */
    public void setBottomDot(List<Calendar> dates) {
        dots.clear();
        if (dates != null) {
            for (Calendar c : dates) {
                dots.add(MonthView.dayKey(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)));
            }
        }
        invalidate();
    }

    /**
     * ACTION_DOWN: a slide still running ends at once, and the finger's raw place is kept, as the
     * scrolling behaviors move these views under the finger.
     */
    protected void touchDown(MotionEvent event) {
        if (slideAnimator != null) {
            slideAnimator.end();
        }
        downX = event.getRawX();
        downY = event.getRawY();
    }

    /**
     * At release: past a quarter of the width the swipe goes on to the next or previous page,
     * else it slides back.
     */
    protected void settle() {
        slide(Math.abs(offsetX) > getWidth() / 4f ? (offsetX < 0 ? 1 : -1) : 0);
    }

    /**
     * Animates the swipe out to the next (1) or previous (-1) page, or back (0).
     */
    protected void slide(final int direction) {
        slideAnimator = ValueAnimator.ofFloat(offsetX, -direction * getWidth());
        slideAnimator.setDuration(250);
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offsetX = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        slideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                slideAnimator = null;
                offsetX = 0;
                invalidate();
                onSlid(direction);
            }
        });
        slideAnimator.start();
    }
}
