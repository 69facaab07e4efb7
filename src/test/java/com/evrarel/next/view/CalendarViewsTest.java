/*
 * Tests the main screen's calendar and list views inside fragment_main, inflated into a plain
 * Activity. MonthView and WeekView listeners all append to one reports list, and touch gestures go
 * through the window's root view, so the CoordinatorLayout behaviors see them as they would see a
 * finger. The list tests put their own adapters on RefreshRecyclerView to check load-more, the
 * removal and add animations of its item animator, and the scaling of the two stack layout
 * managers. Time only moves through idle, which advances the main looper's clock and runs what
 * falls due.
 */
package com.evrarel.next.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.evrarel.next.R;
import com.evrarel.next.view.calendar.view.MonthView;
import com.evrarel.next.view.calendar.view.WeekView;
import com.evrarel.next.view.loadmorerecyclerview.ArrowRefreshHeader;
import com.evrarel.next.view.refersh.BaseViewHolder;
import com.evrarel.next.view.refersh.RefreshListener;
import com.evrarel.next.view.refersh.RefreshRecyclerView;
import com.evrarel.next.view.stacklist.HeapStackLayoutManager;
import com.evrarel.next.view.stacklist.StackLayoutManager;
import com.evrarel.next.viewholder.AlarmViewHolder;
import com.evrarel.next.viewholder.CountDownViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The calendar of the main screen (fragment_main: list, MonthView and WeekView in a
 * CoordinatorLayout with their behaviors), touched through the window as a finger would.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarViewsTest {

    private View root;
    private MonthView monthView;
    private WeekView weekView;
    private final List<String> reports = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme wrapper lets the layout's attributes and styles resolve against AppTheme,
        // which a plain Activity does not carry.
        root = LayoutInflater.from(new ContextThemeWrapper(activity, R.style.AppTheme))
                .inflate(R.layout.fragment_main, null);
        activity.setContentView(root);
        monthView = (MonthView) root.findViewById(R.id.month_calendar);
        weekView = (WeekView) root.findViewById(R.id.week_calendar);
        monthView.setOnMonthDateClickListener(new MonthView.OnMonthDateClickListener() {
            @Override
            public void onMonthDateClick(Calendar date) {
                reports.add("monthClick " + format(date));
            }
        });
        monthView.setOnMonthViewChangeListener(new MonthView.OnMonthChangeListener() {
            @Override
            public void onMonthChanged(int year, int month) {
                reports.add("month " + year + "-" + month);
            }
        });
        // One listener is shared by both views. The tests expect type 0 when the month view picks
        // a date and type 1 when the week view does.
        MonthView.OnDatePickedListener picked = new MonthView.OnDatePickedListener() {
            @Override
            public void onDatePicked(Calendar date, int type, int count) {
                reports.add("picked " + format(date) + " " + type);
            }
        };
        monthView.setOnDatePickedListener(picked);
        weekView.setOnDatePickedListener(picked);
        weekView.setOnWeekClickListener(new WeekView.OnWeekClickListener() {
            @Override
            public void onWeekDateClick(Calendar date) {
                reports.add("weekClick " + format(date));
            }
        });
        weekView.setOnWeekViewChangeListener(new WeekView.OnWeekChangeListener() {
            @Override
            public void onWeekSlideSelected(int year, int month, int lineCount, int week) {
                reports.add("week " + year + "-" + month + " lines " + lineCount + " row " + week);
            }
        });
        // idle(0) runs the layout and posted work already due, so the views have sizes before any
        // cell position is computed.
        idle(0);
    }

    @Test
    public void monthTapReportsTheDay() {
        // Months here are 1-based: 3 is March, as format also prints them.
        monthView.setDate(2024, 3, 15);
        idle(0);
        // March 2024 starts on a Friday: six rows, the 20th is a Wednesday in row 3
        assertEquals(6, monthView.getLineCount());
        float[] p = monthCell(3, 3);
        gesture(p[0], p[1], p[0], p[1]);
        // A tap first reports the pick, then the click, both for the same date.
        assertEquals("[picked 2024-3-20 0, monthClick 2024-3-20]", reports.toString());
    }

    @Test
    public void monthSwipeShowsNextAndPreviousMonth() {
        monthView.setDate(2024, 3, 15);
        idle(0);
        float[] p = monthCell(2, 5);
        // A leftward swipe of 60 % of the width pages forward; idle(400) lets the paging animation
        // end before the report is read.
        gesture(p[0], p[1], p[0] - monthView.getWidth() * 0.6f, p[1]);
        idle(400);
        assertEquals("[month 2024-4]", reports.toString());
        // April 2024 starts on a Monday: five rows
        assertEquals(5, monthView.getLineCount());

        monthView.setDate(2024, 1, 10);
        reports.clear();
        // The swipe reuses the March cell coordinates: only the horizontal travel matters.
        // Rightward from January pages back across the year, to December 2023.
        gesture(p[0] - monthView.getWidth() * 0.6f, p[1], p[0], p[1]);
        idle(400);
        assertEquals("[month 2023-12]", reports.toString());
    }

    @Test
    public void draggingTheCalendarUpIsNoTap() {
        monthView.setDate(2024, 3, 15);
        idle(0);
        float[] p = monthCell(3, 3);
        // A 100 px vertical drag moves the calendar itself through translationY and must report
        // neither a pick nor a click.
        gesture(p[0], p[1], p[0], p[1] - 100);
        idle(400);
        assertNotEquals(0f, monthView.getTranslationY());
        assertTrue(reports.toString(), reports.isEmpty());
    }

    @Test
    public void weekTapAndSelectionReportTheDay() {
        weekView.setVisibility(View.VISIBLE);
        // Sunday the 31st: the strip runs to Saturday April 6
        weekView.setDate(2024, 3, 31);
        idle(0);
        // Column 6 is the Saturday of the strip, 6 April.
        float[] p = weekCell(6);
        gesture(p[0], p[1], p[0], p[1]);
        assertEquals("[picked 2024-4-6 1, weekClick 2024-4-6]", reports.toString());

        // AlarmListFragment selects the day tapped in the month this way, to jump to it
        reports.clear();
        Calendar day = Calendar.getInstance();
        day.set(2024, Calendar.MAY, 2);
        // Selecting a date from code reports only the click, with no pick.
        weekView.setSelectDate(day);
        assertEquals("[weekClick 2024-5-2]", reports.toString());
    }

    @Test
    public void weekSwipeShowsNextWeek() {
        weekView.setVisibility(View.VISIBLE);
        // Thursday 28 March, so the strip shows 24–30 March and column 4 is the Thursday.
        weekView.setDate(2024, 3, 28);
        idle(0);
        float[] p = weekCell(4);
        gesture(p[0], p[1], p[0] - weekView.getWidth() * 0.6f, p[1]);
        idle(400);
        // Thursday April 4 lies in row 0 of April's five rows
        assertEquals("[week 2024-4 lines 5 row 0]", reports.toString());
        gesture(p[0], p[1], p[0], p[1]);
        assertEquals("weekClick 2024-4-4", reports.get(reports.size() - 1));
    }

    @Test
    public void listLoadsMoreAtTheEndAndFinishesRemovalsAndAdds() {
        RefreshRecyclerView list = (RefreshRecyclerView) root.findViewById(R.id.activity_main_rv_list);
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            rows.add("row " + i);
        }
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                // Thirty rows of 100 px each, many more than the list's height, so the list can be
                // scrolled to its end.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new BaseViewHolder<String>(row);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(rows.get(position));
            }

            @Override
            public int getItemCount() {
                return rows.size();
            }
        };
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        // The no-argument form installs the list's own item animator, which the removal and
        // insertion checks below rely on.
        list.setItemAnimator();
        list.setAdapter(adapter);
        list.setLoadMoreAction(new RefreshListener() {
            @Override
            public void onPullRefresh() {
            }

            @Override
            public void onLoadMore() {
                reports.add("more");
            }
        });
        idle(20);
        RecyclerView recyclerView = list.getRecyclerView();
        // Scrolls to the end, then back and forth by 100 px. After these moves exactly one
        // load-more is reported.
        recyclerView.scrollBy(0, 5000);
        recyclerView.scrollBy(0, -100);
        recyclerView.scrollBy(0, 100);
        assertEquals("[more]", reports.toString());
        // After finishLoadMore, the same back-and-forth at the end reports load-more once more.
        list.finishLoadMore();
        recyclerView.scrollBy(0, -100);
        recyclerView.scrollBy(0, 100);
        assertEquals("[more, more]", reports.toString());

        rows.remove(29);
        adapter.notifyItemRemoved(29);
        // One second is enough for the remove animation to end; the removed row's view must be
        // gone from the children by then.
        idle(1000);
        assertFalse(recyclerView.getItemAnimator().isRunning());
        // the removed row's view has left the list
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            assertNotEquals("row 29", ((TextView) recyclerView.getChildAt(i)).getText().toString());
        }

        // Inserting at the last visible position puts the new row on screen, so the add animation
        // must also run to its end.
        int shown = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        rows.add(shown, "new row");
        adapter.notifyItemInserted(shown);
        idle(1000);
        assertFalse(recyclerView.getItemAnimator().isRunning());
    }

    @Test
    public void revealedRemovalsFinishAndTintTheirOwnCards() {
        RefreshRecyclerView list = (RefreshRecyclerView) root.findViewById(R.id.activity_main_rv_list);
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // Row 2 uses the countdown holder type and the other rows use plain event cards.
            rows.add(i == 2 ? "countdown" : "row " + i);
        }
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        list.setItemAnimator();
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemViewType(int position) {
                return rows.get(position).equals("countdown") ? 1 : 0;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                AlarmViewHolder holder = viewType == 1 ? new CountDownViewHolder(parent.getContext(), parent, R.layout.item_main)
                        : new AlarmViewHolder(parent.getContext(), parent, R.layout.item_event);
                // a card that is no longer clickable goes with a red circular collapse
                holder.clickable = false;
                return holder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((AlarmViewHolder) holder).label.setText(rows.get(position));
            }

            @Override
            public int getItemCount() {
                return rows.size();
            }
        });
        idle(20);
        RecyclerView recyclerView = list.getRecyclerView();
        RecyclerView.ViewHolder countdown = recyclerView.findViewHolderForAdapterPosition(2);
        rows.remove(2);
        recyclerView.getAdapter().notifyItemRemoved(2);
        idle(1000);
        assertFalse(recyclerView.getItemAnimator().isRunning());
        // The countdown card's view is visible again once its removal has finished, ready to be
        // reused.
        assertEquals(View.VISIBLE, countdown.itemView.getVisibility());

        // two plain cards removed together: each is tinted, then both finish and come back clean
        AlarmViewHolder first = (AlarmViewHolder) recyclerView.findViewHolderForAdapterPosition(0);
        AlarmViewHolder second = (AlarmViewHolder) recyclerView.findViewHolderForAdapterPosition(1);
        Drawable firstCard = first.card.getBackground();
        Drawable secondCard = second.card.getBackground();
        rows.subList(0, 2).clear();
        recyclerView.getAdapter().notifyItemRangeRemoved(0, 2);
        boolean tinted = false;
        // Runs main-looper tasks one at a time, up to ten, until both removed cards show a
        // ColorDrawable. This shows the two cards are tinted at the same time.
        for (int i = 0; i < 10 && !tinted; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            tinted = first.card.getBackground() instanceof ColorDrawable && second.card.getBackground() instanceof ColorDrawable;
        }
        assertTrue(tinted);
        idle(1000);
        assertFalse(recyclerView.getItemAnimator().isRunning());
        assertEquals(View.VISIBLE, first.card.getVisibility());
        assertEquals(View.VISIBLE, second.card.getVisibility());
        // After the animations both cards keep the very background objects they had before, so the
        // tint is undone on each card's own view.
        assertSame(firstCard, first.card.getBackground());
        assertSame(secondCard, second.card.getBackground());
    }

    @Test
    public void heapStackPlacesEachCardOnceScaledBehindTheFront() {
        RecyclerView list = ((RefreshRecyclerView) root.findViewById(R.id.activity_main_rv_list)).getRecyclerView();
        // The manager shows three cards at once. Each card behind the front one is scaled down by
        // a further 10 %.
        HeapStackLayoutManager manager = new HeapStackLayoutManager(list.getContext(), 3);
        list.setLayoutManager(manager);
        list.setAdapter(cards(false));
        idle(20);
        // cards 1 to 3, the front one full size, then 90 % and 80 %
        assertEquals(3, list.getChildCount());
        assertEquals(0.9f, manager.findViewByPosition(2).getScaleX(), 0.001f);
        assertEquals(0.8f, manager.findViewByPosition(3).getScaleX(), 0.001f);
        // After scrolling to position 5, positions 5, 6 and 7 are shown at scales 1, 0.9 and 0.8.
        manager.scrollToPosition(5);
        idle(20);
        assertEquals(3, list.getChildCount());
        assertEquals(1f, manager.findViewByPosition(5).getScaleX(), 0.001f);
        assertEquals(0.9f, manager.findViewByPosition(6).getScaleX(), 0.001f);
        assertEquals(0.8f, manager.findViewByPosition(7).getScaleX(), 0.001f);
    }

    @Test
    public void stackLeavesTheRefreshHeaderOut() {
        RecyclerView list = ((RefreshRecyclerView) root.findViewById(R.id.activity_main_rv_list)).getRecyclerView();
        StackLayoutManager manager = new StackLayoutManager(list.getContext());
        list.setLayoutManager(manager);
        list.setAdapter(cards(true));
        idle(20);
        // In the stack, the header at child 0 keeps full size. The first real card is the front at
        // 1, and the next is scaled to 0.9.
        manager.animateToStack();
        idle(500);
        assertEquals(1f, manager.getChildAt(0).getScaleX(), 0.001f);
        assertEquals(1f, manager.getChildAt(1).getScaleX(), 0.001f);
        assertEquals(0.9f, manager.getChildAt(2).getScaleX(), 0.001f);
    }

    /** Ten rows 100 px high, the first a refresh header if asked. */
    private static RecyclerView.Adapter<RecyclerView.ViewHolder> cards(final boolean header) {
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemViewType(int position) {
                return header && position == 0 ? 1 : 0;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = viewType == 1 ? new ArrowRefreshHeader(parent.getContext()) : new TextView(parent.getContext());
                // Rows are 100 px high. onBindViewHolder is empty, so the views show nothing.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new BaseViewHolder<String>(row);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 10;
            }
        };
    }

    private float[] monthCell(int row, int column) {
        int[] location = new int[2];
        monthView.getLocationInWindow(location);
        // Gives the window coordinates of a cell's centre. For a 700 px wide view, column 3 is 350
        // px from its left. For 600 px of height and 6 lines, row 3 is 350 px from its top.
        return new float[]{location[0] + (column + 0.5f) * monthView.getWidth() / 7f,
                location[1] + (row + 0.5f) * monthView.getHeight() / monthView.getLineCount()};
    }

    private float[] weekCell(int column) {
        int[] location = new int[2];
        weekView.getLocationInWindow(location);
        return new float[]{location[0] + (column + 0.5f) * weekView.getWidth() / 7f,
                location[1] + weekView.getHeight() / 2f};
    }

    private void gesture(float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        send(down, MotionEvent.ACTION_DOWN, x0, y0);
        // Five moves in equal steps between the two points, all sharing the down time, so views
        // read them as one gesture. Equal start and end points make a tap.
        for (int i = 1; i <= 5; i++) {
            send(down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
        }
        send(down, MotionEvent.ACTION_UP, x1, y1);
    }

    private void send(long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        // Dispatching from the root view lets the CoordinatorLayout and its behaviors intercept,
        // as they would for a real touch.
        root.getRootView().dispatchTouchEvent(event);
        // The event was dispatched synchronously, so it can go back to the pool here.
        event.recycle();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due; 0 runs
        // only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String format(Calendar date) {
        // Calendar.MONTH is 0-based, so 1 is added to match the 1-based months passed to setDate.
        return date.get(Calendar.YEAR) + "-" + (date.get(Calendar.MONTH) + 1) + "-" + date.get(Calendar.DAY_OF_MONTH);
    }
}
