package com.evrarel.next.view.calendar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.evrarel.next.utils.ScreenUtils;
import com.evrarel.next.view.calendar.core.DayMarkDrawer;
import com.evrarel.next.view.calendar.model.CalendarData;

import java.util.Calendar;

/**
 * Month grid of days, Sunday first, one row per week of the month (5 or 6, getLineCount), each row
 * getHeight() / getLineCount() tall. A horizontal swipe shows the next or previous month, a tap
 * picks a day. Months are 1-based, as in CalendarData.
 */
public class MonthView extends SwipeCalendarView {

    /**
     * type of onDatePicked: the day was tapped in a MonthView or in a WeekView.
     */
    public static final int PICK_MONTH = 0;
    public static final int PICK_WEEK = 1;

    static final int COLOR_ACCENT = 0xFF27A2F1;
    private static final int COLOR_TEXT = 0xFF333333;
    private static final int COLOR_OTHER_MONTH = 0xFFBBBBBB;
    private static final int COLOR_LINE = 0xFFEEF6FD;

    /**
     * A tapped day. count is the number of week rows of the day's month.
     */
    public interface OnDatePickedListener {
        void onDatePicked(Calendar date, int type, int count);
    }

    /**
     * The month a swipe brought into view, month 1-12.
     */
    public interface OnMonthChangeListener {
        void onMonthChanged(int year, int month);
    }

    public interface OnMonthDateClickListener {
        void onMonthDateClick(Calendar date);
    }

    /**
     * True while the month is swiped sideways. MonthViewScrollingBehavior clears it at release.
     */
    public boolean isMonthMove;
    /**
     * Set by MonthViewScrollingBehavior while it settles the calendar up or down.
     */
    public boolean isSettling;
    /**
     * When true a tap also moves the selection here; otherwise the listeners decide
     * (setSelectDate).
     */
    public boolean dateSelectable;

    private int year;
    private int month;
    private CalendarData[][] grid;
    private int lineCount;
    private int line;
    private Calendar selected = Calendar.getInstance();

    private OnDatePickedListener datePickedListener;
    private OnMonthChangeListener monthChangeListener;
    private OnMonthDateClickListener dateClickListener;

    private boolean swiping;

    public MonthView(Context context) {
        this(context, null);
    }

    public MonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDate(selected.get(Calendar.YEAR), selected.get(Calendar.MONTH) + 1,
                selected.get(Calendar.DAY_OF_MONTH));
    }

    public void setOnDatePickedListener(OnDatePickedListener listener) {
        datePickedListener = listener;
    }

    public void setOnMonthViewChangeListener(OnMonthChangeListener listener) {
        monthChangeListener = listener;
    }

    public void setOnMonthDateClickListener(OnMonthDateClickListener listener) {
        dateClickListener = listener;
    }

    /**
     * Shows the month of day and selects it; the highlighted line is the day's row.
     */
    public void setDate(int year, int month, int day) {
        selected = dayCalendar(year, month, day);
        showMonth(year, month);
    }

    public void setSelectDate(Calendar date) {
        setDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
    }

    public void changeDate(Calendar date) {
        setSelectDate(date);
    }

    /**
     * Selects date and shows its month, keeping the highlighted line (set by setLine).
     */
    public void setDefaultSelect(Calendar date) {
        int keep = line;
        selected = dayCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
        showMonth(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1);
        setLine(keep);
    }

    /**
     * Shows the month of calendar; the selection stays.
     */
    public void setDisplayCalendar(Calendar calendar) {
        showMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
    }

    /**
     * The week row (0-based) that the week strip shows when the calendar is collapsed.
     */
    public void setLine(int line) {
        // kept as given: AlarmListFragment sets it before showing the month it belongs to
        this.line = line;
        invalidate();
        requestLayout();
    }

    public int getLine() {
        return Math.max(0, Math.min(line, lineCount - 1));
    }

    public int getLineCount() {
        return lineCount;
    }

    private void showMonth(int year, int month) {
        this.year = year;
        this.month = month;
        grid = manager.buildMonth(year, month);
        lineCount = rowCount(grid);
        // After a swipe the line follows the selection if it is in this month, else the 1st
        line = rowOf(isSelectedMonth(year, month) ? selected.get(Calendar.DAY_OF_MONTH) : 1);
        invalidate();
        // the behaviors read getLineCount and getLine when they lay out
        requestLayout();
    }

    private boolean isSelectedMonth(int year, int month) {
        return selected.get(Calendar.YEAR) == year && selected.get(Calendar.MONTH) + 1 == month;
    }

    private int rowOf(int day) {
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < 7; j++) {
                if (grid[i][j].day.equals(String.valueOf(day))) {
                    return i;
                }
            }
        }
        return 0;
    }

    static int rowCount(CalendarData[][] grid) {
        int count = 0;
        for (CalendarData[] row : grid) {
            if (!row[0].day.isEmpty() || !row[6].day.isEmpty()) {
                count++;
            }
        }
        return count;
    }

    static int dayKey(int year, int month, int day) {
        return year * 10000 + month * 100 + day;
    }

    static Calendar dayCalendar(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(ScreenUtils.dpToPx(253), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawMonth(canvas, year, month, grid, lineCount, offsetX, true);
        if (offsetX != 0) {
            CalendarData current = new CalendarData(year, month, 1);
            CalendarData other = offsetX < 0 ? manager.nextMonth(current) : manager.previousMonth(current);
            CalendarData[][] otherGrid = manager.buildMonth(other.year, other.month);
            drawMonth(canvas, other.year, other.month, otherGrid, rowCount(otherGrid),
                    offsetX < 0 ? offsetX + getWidth() : offsetX - getWidth(), false);
        }
    }

    private void drawMonth(Canvas canvas, int year, int month, CalendarData[][] grid, int rows,
                           float dx, boolean withLine) {
        float cellWidth = getWidth() / 7f;
        float rowHeight = 1f * getHeight() / rows;
        if (withLine) {
            fillPaint.setColor(COLOR_LINE);
            canvas.drawRect(dx, getLine() * rowHeight, dx + getWidth(), (getLine() + 1) * rowHeight, fillPaint);
        }
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < 7; j++) {
                CalendarData data = grid[i][j];
                if (data.day.isEmpty()) {
                    continue;
                }
                int day = Integer.parseInt(data.day);
                cell.set((int) (dx + j * cellWidth), (int) (i * rowHeight),
                        (int) (dx + (j + 1) * cellWidth), (int) ((i + 1) * rowHeight));
                drawDay(canvas, textPaint, fillPaint, cell, data, false,
                        isSelectedMonth(year, month) && selected.get(Calendar.DAY_OF_MONTH) == day,
                        dots.contains(dayKey(year, month, day)) ? decor : null);
            }
        }
    }

    /**
     * One day cell: a filled circle behind the selected day, today in the accent colour, days of
     * a neighbouring month in grey, and the decor's dot under the number.
     */
    static void drawDay(Canvas canvas, Paint textPaint, Paint fillPaint, Rect cell, CalendarData data,
                        boolean otherMonth, boolean selected, DayMarkDrawer decor) {
        float cx = cell.exactCenterX();
        float cy = cell.exactCenterY();
        float radius = Math.min(cell.width(), cell.height()) * 0.3f;
        int color = otherMonth ? COLOR_OTHER_MONTH : COLOR_TEXT;
        if (data.isToday(data)) {
            color = COLOR_ACCENT;
        }
        if (selected) {
            fillPaint.setColor(COLOR_ACCENT);
            canvas.drawCircle(cx, cy, radius, fillPaint);
            color = 0xFFFFFFFF;
        }
        textPaint.setColor(color);
        canvas.drawText(data.day, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        if (decor != null) {
            int dotY = (int) (cy + Math.min(cell.height() / 2f - ScreenUtils.dpToPx(5), radius + ScreenUtils.dpToPx(4)));
            int half = ScreenUtils.dpToPx(2);
            decor.draw(canvas, new Rect((int) cx - half, dotY - half, (int) cx + half, dotY + half), fillPaint);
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
                if (!swiping && getTranslationY() == 0 && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    swiping = true;
                    isMonthMove = true;
                }
                if (swiping && getTranslationY() != 0) {
                    // the behavior took the drag to collapse the calendar
                    swiping = false;
                }
                offsetX = swiping ? dx : 0;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (swiping) {
                    settle();
                } else if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
                    pick(event.getX(), event.getY());
                }
                swiping = false;
                isMonthMove = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    slide(0);
                }
                swiping = false;
                isMonthMove = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onSlid(int direction) {
        if (direction == 0) {
            return;
        }
        CalendarData current = new CalendarData(year, month, 1);
        CalendarData shown = direction > 0 ? manager.nextMonth(current) : manager.previousMonth(current);
        showMonth(shown.year, shown.month);
        if (monthChangeListener != null) {
            monthChangeListener.onMonthChanged(year, month);
        }
    }

    private void pick(float x, float y) {
        int row = (int) (y / (1f * getHeight() / lineCount));
        int column = (int) (x / (getWidth() / 7f));
        if (row < 0 || row >= lineCount || column < 0 || column > 6 || grid[row][column].day.isEmpty()) {
            return;
        }
        Calendar date = dayCalendar(year, month, Integer.parseInt(grid[row][column].day));
        if (dateSelectable) {
            selected = (Calendar) date.clone();
            setLine(row);
        }
        if (datePickedListener != null) {
            datePickedListener.onDatePicked(date, PICK_MONTH, lineCount);
        }
        if (dateClickListener != null) {
            dateClickListener.onMonthDateClick(date);
        }
    }
}
