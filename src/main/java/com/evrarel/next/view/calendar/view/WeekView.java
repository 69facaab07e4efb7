/*
 * Shows the seven days of the selected day's week and lets a swipe or tap move that selection.
 * showWeek is the one place the state changes: it rebuilds the selected date with only year, month
 * and day set, asks the CalendarManager for that month's days grouped into week rows, and keeps
 * the row count, the selected row and that row's cells. A swipe drags offsetX, draws the
 * neighbouring week beside it, and hands over to the inherited settle and slide. onSlid then moves
 * the selection seven days and reports the new week. A tap goes through pick, which reselects and
 * notifies both click listeners.
 */
package com.evrarel.next.view.calendar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.evrarel.next.utils.ScreenUtils;
import com.evrarel.next.view.calendar.model.CalendarData;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * One-week strip (Sunday first) holding the selected day: the row of the month calendar the
 * selection is in, with the neighbouring month's days in grey. A tap picks a day, a horizontal
 * swipe moves the selection a week on or back.
 */
public class WeekView extends SwipeCalendarView {

    /**
     * The week a swipe brought into view: the month (1-12) of the new selection, that month's
     * number of week rows and the week's row in it (0-based, as MonthView.setLine).
     */
    public interface OnWeekChangeListener {
        void onWeekSlideSelected(int year, int month, int lineCount, int week);
    }

    public interface OnWeekClickListener {
        void onWeekDateClick(Calendar date);
    }

    /**
     * True while the week is swiped sideways. MonthViewScrollingBehavior does not drag the
     * calendar then.
     */
    public boolean isWeekMove;
    /**
     * True from the start of a sideways swipe until the new week has settled.
     */
    public boolean isSliding;

    /**
     * Always replaced through showWeek, so its time fields are cleared.
     */
    private Calendar selected = Calendar.getInstance();
    /**
     * The cells drawn when not swiping, taken from the month's week map at weekIndex.
     */
    private List<CalendarData> week;
    /**
     * The number of entries in the month's week map.
     */
    private int lineCount;
    private int weekIndex;

    private MonthView.OnDatePickedListener datePickedListener;
    private OnWeekChangeListener weekChangeListener;
    private OnWeekClickListener weekClickListener;

    public WeekView(Context context) {
        this(context, null);
    }

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fills week from today so that onDraw has cells before any date is set.
        showWeek(selected);
    }

    public void setOnDatePickedListener(MonthView.OnDatePickedListener listener) {
        datePickedListener = listener;
    }

    public void setOnWeekViewChangeListener(OnWeekChangeListener listener) {
        weekChangeListener = listener;
    }

    public void setOnWeekClickListener(OnWeekClickListener listener) {
        weekClickListener = listener;
    }

    public void setDate(int year, int month, int day) {
        showWeek(MonthView.dayCalendar(year, month, day));
    }

    /**
     * Selects date in its week without telling the listeners.
     */
    public void setDefaultSelect(Calendar date) {
        // Unlike setSelectDate, neither this nor changeDate calls a listener.
        showWeek(date);
    }

    public void changeDate(Calendar date) {
        showWeek(date);
    }

    /**
     * Selects date as a tap on it would: the OnWeekClickListener is told, so the list goes to
     * that day.
     */
    public void setSelectDate(Calendar date) {
        showWeek(date);
        if (weekClickListener != null) {
            // A copy, so the listener cannot change the selection it was given.
            weekClickListener.onWeekDateClick((Calendar) selected.clone());
        }
    }

    private void showWeek(Calendar date) {
        // A fresh calendar is built, so later changes to the caller's date do not reach the
        // selection.
        selected = MonthView.dayCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1,
                date.get(Calendar.DAY_OF_MONTH));
        Map<Integer, List<CalendarData>> weeks = weeksOf(selected);
        lineCount = weeks.size();
        // Padding cells are skipped in rowOf because a number such as 30 can appear in the first
        // row as a day of the previous month and again in a later row as this month's day. Only
        // the second match is the selected day.
        weekIndex = rowOf(weeks, selected);
        week = weeks.get(weekIndex);
        invalidate();
    }

    /**
     * The cells of date's month padded to whole weeks, by row.
     */
    private Map<Integer, List<CalendarData>> weeksOf(Calendar date) {
        return manager.groupByWeek(manager.getMonthDays(new CalendarData(date)));
    }

    private int rowOf(Map<Integer, List<CalendarData>> weeks, Calendar date) {
        String day = String.valueOf(date.get(Calendar.DAY_OF_MONTH));
        for (Map.Entry<Integer, List<CalendarData>> entry : weeks.entrySet()) {
            for (CalendarData data : entry.getValue()) {
                if (!data.isLastMonthDay && !data.isNextMonthDay && data.day.equals(day)) {
                    return entry.getKey();
                }
            }
        }
        // Reached only if no cell of this month has the day.
        return 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(ScreenUtils.dpToPx(51), heightMeasureSpec));
    }

    /**
     * During a swipe the neighbouring week is found by moving the selection seven days. With a
     * width of 700 and offsetX at -200, the current week is drawn from -200 and the next week from
     * 500.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        drawWeek(canvas, week, offsetX);
        if (offsetX != 0) {
            Calendar other = (Calendar) selected.clone();
            other.add(Calendar.DAY_OF_MONTH, offsetX < 0 ? 7 : -7);
            Map<Integer, List<CalendarData>> weeks = weeksOf(other);
            drawWeek(canvas, weeks.get(rowOf(weeks, other)), offsetX < 0 ? offsetX + getWidth() : offsetX - getWidth());
        }
    }

    private void drawWeek(Canvas canvas, List<CalendarData> days, float dx) {
        float cellWidth = getWidth() / 7f;
        for (int j = 0; j < days.size(); j++) {
            CalendarData data = days.get(j);
            int day = Integer.parseInt(data.day);
            cell.set((int) (dx + j * cellWidth), 0, (int) (dx + (j + 1) * cellWidth), getHeight());
            // Cells carry their own year and month, so a grey day of a neighbouring month is
            // compared by its full date.
            boolean isSelected = selected.get(Calendar.YEAR) == data.year
                    && selected.get(Calendar.MONTH) + 1 == data.month
                    && selected.get(Calendar.DAY_OF_MONTH) == day;
            MonthView.drawDay(canvas, textPaint, fillPaint, cell, data,
                    data.isLastMonthDay || data.isNextMonthDay, isSelected,
                    dots.contains(MonthView.dayKey(data.year, data.month, day)) ? decor : null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getRawX() - downX;
        float dy = event.getRawY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                // The swipe starts only once horizontal travel passes the touch slop and is larger
                // than vertical travel.
                if (!isWeekMove && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    isWeekMove = true;
                    isSliding = true;
                }
                if (isWeekMove) {
                    offsetX = dx;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // isSliding stays set through the settling animation until onSlid clears it.
                // isWeekMove is cleared here at release.
                if (isSliding) {
                    settle();
                } else if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
                    // A tap needs both axes within the slop, measured from the raw position kept
                    // at ACTION_DOWN.
                    pick(event.getX());
                }
                isWeekMove = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (isSliding) {
                    // Slides back to the current week; onSlid(0) then clears isSliding.
                    slide(0);
                }
                isWeekMove = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onSlid(int direction) {
        // Cleared before the early return, so a slide back also ends the sliding state.
        isSliding = false;
        if (direction == 0) {
            return;
        }
        Calendar next = (Calendar) selected.clone();
        // From Wednesday the 30th, direction 1 gives Wednesday the 6th of the next month. showWeek
        // then rebuilds that month's rows, so the listener gets the new month, its row count and
        // the row index.
        next.add(Calendar.DAY_OF_MONTH, 7 * direction);
        showWeek(next);
        if (weekChangeListener != null) {
            weekChangeListener.onWeekSlideSelected(selected.get(Calendar.YEAR),
                    selected.get(Calendar.MONTH) + 1, lineCount, weekIndex);
        }
    }

    private void pick(float x) {
        // With a width of 700 each column is 100 wide, so x = 250 gives column 2, the Tuesday. An
        // x at or beyond the width gives 7 and is ignored.
        int column = (int) (x / (getWidth() / 7f));
        if (column < 0 || column > 6) {
            return;
        }
        CalendarData data = week.get(column);
        // A grey cell moves the selection into the neighbouring month. After showWeek, lineCount
        // and weekIndex belong to that month.
        showWeek(MonthView.dayCalendar(data.year, data.month, Integer.parseInt(data.day)));
        // The one copy is passed to both listeners.
        Calendar date = (Calendar) selected.clone();
        if (datePickedListener != null) {
            datePickedListener.onDatePicked(date, MonthView.PICK_WEEK, lineCount);
        }
        if (weekClickListener != null) {
            weekClickListener.onWeekDateClick(date);
        }
    }
}
