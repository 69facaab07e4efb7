/*
 * Drives the main screen under Robolectric with alarms saved straight into the app's content
 * resolver through AlarmTemplateDao. Enabled planned alarms become stacked cards in the list,
 * events go to the events box, and the month and week calendars steer both the list and the title.
 * Each test saves its rows first and then calls start(), which builds the activity and lets it
 * settle through idle(). gesture() feeds touch sequences to the calendars, and playable() gives
 * every recording a minute's length so the play views can be tested.
 */
package com.evrarel.next.activity;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evrarel.next.R;
import com.evrarel.next.adapter.AlarmAdapter;
import com.evrarel.next.alarmlist.AlarmListFragment;
import com.evrarel.next.alarmlist.MenuFragment;
import com.evrarel.next.bean.AlarmTemplate;
import com.evrarel.next.data.AlarmTemplateDao;
import com.evrarel.next.dialog.YearPickerDialog;
import com.evrarel.next.launcher.ActivityLauncher;
import com.evrarel.next.utils.DateUtils2;
import com.evrarel.next.view.RecordPlayView;
import com.evrarel.next.view.calendar.view.MonthView;
import com.evrarel.next.view.calendar.view.WeekView;
import com.evrarel.next.view.collapse.MonthViewScrollingBehavior;
import com.evrarel.next.view.refersh.RefreshRecyclerView;
import com.evrarel.next.viewholder.AlarmViewHolder;
import com.evrarel.next.viewholder.CountDownViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen is fixed at 360 by 640 dp at xhdpi, so the fixed pixel coordinates used in the
 * gestures fall on the same views in every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

    private ContentResolver cr;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        cr = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Ends the screen as the app would, so its fragments stop listening to the stores. */
    @After
    public void tearDown() {
        // controller is null when no screen was started, or when a test has already destroyed the
        // screen itself.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Inserts an alarm days days from today (negative for the past), dated at the start of that
     * day and ringing at hour, with the given on state, event flag and note JSON. The same object
     * is returned, so a test can change it and update it.
     */
    private AlarmTemplate save(int days, int hour, boolean enabled, boolean event, String json) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        AlarmTemplate t = new AlarmTemplate();
        t.alarmDate = DateUtils2.getDayStart(c).getTimeInMillis();
        t.hour = hour;
        t.enabled = enabled;
        t.unPlanEvent = event;
        t.content = json;
        AlarmTemplateDao.insert(cr, t);
        return t;
    }

    private AlarmTemplate save(int days, String text) {
        // An enabled planned alarm at 9:00 whose note is a single text part.
        return save(days, 9, true, false, "{\"content\":[{\"text\":\"" + text + "\"}]}");
    }

    /** Any recording plays a minute; a released player refuses stop() as on a device. */
    private static void playable() {
        // Every data source reports 60000 ms; this applies to players created from now on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    private void start() {
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private void start(Intent intent) {
        // setup() takes the activity through create, start and resume; the 1000 ms idle lets the
        // first load and layout finish.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle(1000);
    }

    /** Lets ms pass, then draws a frame, as scrollers and view animations move on when drawn. */
    private void idle(long ms) {
        // The bitmap takes the decor view's current size, so the view must already be laid out;
        // the last idle runs whatever the draw posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * The RecyclerView sits inside the RefreshRecyclerView wrapper.
     */
    private RecyclerView list() {
        return ((RefreshRecyclerView) view(R.id.activity_main_rv_list)).getRecyclerView();
    }

    private CountDownViewHolder card(int position) {
        // Null when that position has no laid-out holder.
        return (CountDownViewHolder) list().findViewHolderForAdapterPosition(position);
    }

    private AlarmListFragment fragment() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AlarmListFragment) {
                return (AlarmListFragment) f;
            }
        }
        throw new AssertionError("no AlarmListFragment");
    }

    private String title() {
        return ((TextView) view(R.id.activity_main_tv_title)).getText().toString();
    }

    private String monthTitle(Calendar c) {
        // Abbreviated month and year with no day, the form the title takes for a month.
        return DateUtils.formatDateTime(activity, c.getTimeInMillis(),
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);
    }

    private MonthViewScrollingBehavior behavior() {
        // The collapse state is read from the month calendar's CoordinatorLayout behavior.
        return (MonthViewScrollingBehavior) ((CoordinatorLayout.LayoutParams) view(R.id.month_calendar).getLayoutParams()).getBehavior();
    }

    /** A finger going down at (x1, y1), moving in steps to (x2, y2) and lifting there. */
    private void gesture(View v, float x1, float y1, float x2, float y2) {
        // Down at t, then ten moves 16 ms apart, each covering a tenth of the way, then up at t +
        // 200. For example, dragCalendar(300, -300) moves y up by 60 px per step. Equal start and
        // end points make a tap, and the 1.5 s idle lets any fling or settle animation finish.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x2, y2, 0));
        idle(1500);
    }

    private void dragCalendar(float fromY, float toY) {
        // Drags at x = 200 on the month calendar's parent, the container whose drags collapse or
        // expand the calendar in the stacked-and-flat test.
        gesture((View) view(R.id.month_calendar).getParent(), 200, fromY, 200, toY);
    }

    /**
     * Gym (tomorrow at 9:00) and Dentist (in two days) are planned. Off is disabled and Event is
     * an event, so only two cards and the footer are listed, the earlier day first, and the second
     * card, Dentist, is shifted up over Gym.
     */
    @Test
    public void plannedAlarmsShowAsStackedCardsWithTheirNote() {
        save(2, 9, true, false, "{\"content\":[{\"text\":\"Dentist\"},{\"pic\":\"/sdcard/a.jpg\"},{\"record\":\"/data/a.amr\"}]}");
        save(1, "Gym");
        save(1, 10, false, false, "{\"content\":[{\"text\":\"Off\"}]}");
        save(1, 11, true, true, "{\"content\":[{\"text\":\"Event\"}]}");
        start();

        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Gym", card(0).label.getText().toString());
        assertEquals("09:00", ((TextView) card(0).itemView.findViewById(R.id.item_main_tv_time)).getText().toString());
        CountDownViewHolder dentist = card(1);
        assertEquals("Dentist", dentist.label.getText().toString());
        assertEquals(View.VISIBLE, dentist.image.getVisibility());
        assertEquals(View.VISIBLE, dentist.playView.getVisibility());
        assertTrue(dentist.itemView.getTranslationY() < 0);
        assertEquals(View.GONE, view(R.id.fragment_main_empty_view).getVisibility());
    }

    /**
     * Passing the same two alarms again to setAlarms or resetAlarms still leaves two rows and the
     * footer, not more.
     */
    @Test
    public void alarmsSetAgainCountOneRowEachAndTheFooter() {
        AlarmTemplate gym = save(1, "Gym");
        AlarmTemplate swim = save(2, "Swim");
        start();
        AlarmAdapter adapter = (AlarmAdapter) list().getAdapter();
        adapter.setAlarms(Arrays.asList(gym, swim));
        assertEquals(3, adapter.getItemCount());
        adapter.resetAlarms(Arrays.asList(gym, swim));
        assertEquals(3, adapter.getItemCount());
    }

    @Test
    public void cardsAndEventsWithEmptyContentShowNoEarlierPictureOrRecording() {
        playable();
        String media = "{\"content\":[{\"pic\":\"/sdcard/a.jpg\"},{\"record\":\"/data/a.amr\"}]}";
        AlarmTemplate gym = save(1, 9, true, false, media);
        // Thirty past events: the oldest, 30 days back, has a picture and a recording, and the
        // rest have empty content.
        for (int i = 30; i > 0; i--) {
            save(-i, 9, true, true, i == 30 ? media : "");
        }
        start();
        // Emptying Gym's note after its card was shown must hide the picture and play views bound
        // earlier.
        gym.content = "";
        AlarmTemplateDao.update(cr, gym);
        idle(2000);
        assertEquals(View.GONE, card(0).image.getVisibility());
        assertEquals(View.GONE, card(0).playView.getVisibility());

        // the first event's holder, its recording playing, is reused further down
        view(R.id.activity_main_iv_events).performClick();
        RecyclerView events = (RecyclerView) view(R.id.fragment_event_rv_list);
        // The events list runs in time order, so position 0 is the oldest event, the one with
        // media.
        AlarmViewHolder first = (AlarmViewHolder) events.findViewHolderForAdapterPosition(0);
        first.playView.findViewById(R.id.item_alarm_iv_pauseorstart).performClick();
        // Ten 300 px scrolls carry this holder off screen, and the list rebinds it to a later
        // event with empty content.
        for (int i = 0; i < 10; i++) {
            events.scrollBy(0, 300);
            idle(50);
        }
        assertTrue(first.getAdapterPosition() > 0);
        assertEquals(View.GONE, first.image.getVisibility());
        assertEquals(View.GONE, first.playView.getVisibility());
        assertFalse(first.playView.isPlaying());
    }

    @Test
    public void aPlayingCardsHolderReusedForAnotherCardStopsPlaying() {
        playable();
        // Twelve cards, one a day from tomorrow on, each with only a recording.
        for (int i = 1; i <= 12; i++) {
            save(i, 9, true, false, "{\"content\":[{\"record\":\"/data/" + i + ".amr\"}]}");
        }
        start();
        CountDownViewHolder first = card(0);
        first.playView.findViewById(R.id.item_alarm_iv_pauseorstart).performClick();
        assertTrue(first.playView.isPlaying());
        // scrolled a card at a time, so the holder is soon bound to a later card
        for (int i = 0; i < 6; i++) {
            list().scrollBy(0, 300);
            idle(50);
        }
        assertTrue(first.getAdapterPosition() > 0);
        assertFalse(first.playView.isPlaying());
    }

    @Test
    public void emptyViewShowsWhenNothingIsPlanned() {
        start();
        assertEquals(View.VISIBLE, view(R.id.fragment_main_empty_view).getVisibility());
    }

    @Test
    public void countdownIsRefreshedEachMinute() {
        save(1, "Gym");
        start();
        TextView countDown = (TextView) card(0).itemView.findViewById(R.id.item_main_tv_count_down);
        // The text is blanked, so text present afterwards shows that the TIME_TICK broadcast
        // refreshed the countdown.
        countDown.setText("");
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(0);
        assertFalse(countDown.getText().toString().isEmpty());
    }

    /**
     * Native graphics makes drawing produce real pixels, so two drawings can be compared.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void daysWithAlarmsGetADot() {
        // One alarm today gives that day a dot; redrawing after the dots are cleared must change
        // some pixel.
        save(0, 23, true, false, "{\"content\":[]}");
        start();
        MonthView month = (MonthView) view(R.id.month_calendar);
        Bitmap withDot = Bitmap.createBitmap(month.getWidth(), month.getHeight(), Bitmap.Config.ARGB_8888);
        month.draw(new Canvas(withDot));
        month.setBottomDot(Collections.<Calendar>emptyList());
        Bitmap without = Bitmap.createBitmap(month.getWidth(), month.getHeight(), Bitmap.Config.ARGB_8888);
        month.draw(new Canvas(without));
        assertFalse(withDot.sameAs(without));
    }

    @Test
    public void monthDayTapCollapsesTheCalendarToItsWeek() {
        start();
        View month = view(R.id.month_calendar);
        // A gesture with no movement is a tap on a day in the middle of the month; the month then
        // slides up, its behavior reports expanded, and the week strip appears.
        gesture(month, month.getWidth() / 2, month.getHeight() / 2, month.getWidth() / 2, month.getHeight() / 2);
        assertTrue(behavior().isExpanded());
        assertTrue(month.getTranslationY() < 0);
        assertEquals(View.VISIBLE, view(R.id.week_calendar).getVisibility());
    }

    @Test
    public void weekDayTapJumpsToThatDaysFirstAlarm() {
        for (int i = 1; i <= 6; i++) {
            save(i, "Day " + i);
        }
        start();
        // Dragging up first collapses the month to the week strip.
        dragCalendar(300, -300);
        WeekView week = (WeekView) view(R.id.week_calendar);
        Calendar target = Calendar.getInstance();
        target.add(Calendar.DAY_OF_MONTH, 4);
        // Shows the week holding the target day, which may be the next week.
        week.setDefaultSelect(target);
        // Seven equal columns with DAY_OF_WEEK 1, Sunday, first, so x is the centre of the
        // target's column: a Wednesday (4) gives 3.5 sevenths of the width. The alarm four days
        // ahead comes after those on days 1 to 3, so the list's first visible row becomes 3.
        float x = (target.get(Calendar.DAY_OF_WEEK) - 0.5f) * week.getWidth() / 7;
        gesture(week, x, 20, x, 20);
        assertEquals(3, ((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void aWeekDayTapStillPendingWhenTheScreenCloses() {
        start();
        // as a tap on the week strip under the open month does; its jump waits 400 ms
        fragment().onWeekDateClick(Calendar.getInstance());
        // The jump from the tap above runs 400 ms later. The screen is destroyed before then, and
        // controller is cleared so tearDown does not destroy it again. Idling 1000 ms lets the
        // jump fire on the closed screen, and the test passes if nothing throws.
        controller.pause().stop().destroy();
        controller = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void aRebuiltScreenHasOneMenuAndItsCalendarFollowsTheYearPicker() {
        start();
        // After recreate(), the rebuilt screen must hold exactly one MenuFragment.
        activity = controller.recreate().get();
        idle(1000);
        int menus = 0;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            menus += f instanceof MenuFragment ? 1 : 0;
        }
        assertEquals(1, menus);

        view(R.id.activity_main_ll_year).performClick();
        YearPickerDialog dialog = (YearPickerDialog) ShadowDialog.getLatestDialog();
        // Picks a year three ahead, then swipes right to left on the month's container: the title
        // must name the month after the current one, three years on.
        dialog.setYear(Calendar.getInstance().get(Calendar.YEAR) + 3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View month = view(R.id.month_calendar);
        gesture((View) month.getParent(), month.getWidth() - 20, 200, 20, 210);
        Calendar next = Calendar.getInstance();
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.add(Calendar.YEAR, 3);
        next.add(Calendar.MONTH, 1);
        assertEquals(monthTitle(next), title());
    }

    @Test
    public void swipingMonthsAndWeeksUpdatesTheTitle() {
        start();
        View month = view(R.id.month_calendar);
        // A right-to-left swipe moves the month calendar to the next month.
        gesture((View) month.getParent(), month.getWidth() - 20, 200, 20, 210);
        Calendar next = Calendar.getInstance();
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.add(Calendar.MONTH, 1);
        assertEquals(monthTitle(next), title());

        View week = view(R.id.week_calendar);
        // A left-to-right swipe on the week strip brings the title back to the current month.
        gesture(week, 20, 20, week.getWidth() - 20, 25);
        assertEquals(monthTitle(Calendar.getInstance()), title());
    }

    @Test
    public void draggingTheCalendarSwitchesStackedAndFlatList() {
        save(1, "A");
        save(2, "B");
        save(3, "C");
        start();
        // Card 1's negative translation is the stacking. Dragging up expands the calendar and lays
        // the cards flat; dragging down from near the top collapses it and stacks them again.
        View second = card(1).itemView;
        assertTrue(second.getTranslationY() < 0);

        dragCalendar(300, -300);
        assertTrue(behavior().isExpanded());
        assertEquals(0f, second.getTranslationY(), 0.5f);

        dragCalendar(40, 700);
        assertFalse(behavior().isExpanded());
        assertTrue(second.getTranslationY() < 0);
    }

    @Test
    public void pullToRefreshBringsEarlierAlarmsAPageAtATime() {
        // Twenty-five disabled alarms in the past, one a day, plus two planned ones; at first only
        // the planned ones and the footer show.
        for (int i = 1; i <= 25; i++) {
            save(-i, 9, false, false, "{\"content\":[{\"text\":\"Rang\"}]}");
        }
        save(1, "Gym");
        save(2, "Swim");
        start();
        // the two planned alarms and the footer
        assertEquals(3, list().getAdapter().getItemCount());
        // the list's pull gesture ends in this call once the spinner has settled; 20 a page, the
        // first page from the first alarm's day on, which it holds already
        int[] counts = {22, 28, 28};
        // The counts fit a 20-alarm page reaching back from the first alarm's day, which already
        // holds Gym: 19 past alarms, the 2 planned ones and the footer make 22. The next pull adds
        // the other 6 past alarms for 28, and a third pull finds nothing more.
        for (int count : counts) {
            fragment().onPullRefresh();
            idle(1000);
            assertEquals(count, list().getAdapter().getItemCount());
        }
    }

    @Test
    public void listEndLoadsLaterAlarms() {
        for (int i = 1; i <= 22; i++) {
            // the two later ones ring at an earlier hour of their day
            save(i, i > 20 ? 7 : 9, true, false, "{\"content\":[]}");
        }
        // Twenty cards and the footer show at first; scrolling far past the end loads the last two
        // alarms, making 23.
        start();
        assertEquals(21, list().getAdapter().getItemCount());
        list().scrollBy(0, 100000);
        idle(1000);
        assertEquals(23, list().getAdapter().getItemCount());
    }

    @Test
    public void yearPickerAndTodayButtonMoveTheTitle() {
        start();
        view(R.id.activity_main_ll_year).performClick();
        YearPickerDialog dialog = (YearPickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Three years ahead; the title must then contain that year, and the today button returns
        // it to the current month.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 3;
        dialog.setYear(year);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(title(), title().contains(String.valueOf(year)));

        view(R.id.activity_main_rl_today).performClick();
        assertEquals(monthTitle(Calendar.getInstance()), title());
    }

    @Test
    public void eventsIconAndSwipeToggleTheEventsBox() {
        // One event yesterday, so the events box has a row to tap.
        AlarmTemplate event = save(-1, 9, true, true, "{\"content\":[{\"text\":\"Rang\"}]}");
        start();
        ViewPager pager = (ViewPager) view(R.id.activity_main_vp_content);
        view(R.id.activity_main_iv_events).performClick();
        idle(500);
        // Page 1 of the pager is the events box; tapping its row opens the editor with that
        // event's template.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.events_box), title());

        RecyclerView events = (RecyclerView) view(R.id.fragment_event_rv_list);
        events.getChildAt(0).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(event.id, ((AlarmTemplate) edit.getParcelableExtra(ActivityLauncher.EXTRA_TEMPLATE)).id);

        view(R.id.activity_main_iv_events).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(monthTitle(Calendar.getInstance()), title());
        // Selecting page 1 directly, as a swipe does, also sets the events title.
        pager.setCurrentItem(1);
        assertEquals(activity.getString(R.string.events_box), title());
    }

    @Test
    public void eventsAMinuteApartListInTimeOrder() {
        // saved latest first, so the earlier events have the larger ids
        for (int minute = 2; minute >= 0; minute--) {
            // Inserted 9:02, 9:01, 9:00 in that order, yet the list must show 9:00 first, so the
            // order follows the time, not the insertion.
            AlarmTemplate t = new AlarmTemplate();
            t.alarmDate = DateUtils2.getDayStart(Calendar.getInstance()).getTimeInMillis();
            t.hour = 9;
            t.minutes = minute;
            t.unPlanEvent = true;
            t.content = "{\"content\":[{\"text\":\"9:0" + minute + "\"}]}";
            AlarmTemplateDao.insert(cr, t);
        }
        start();
        RecyclerView events = (RecyclerView) view(R.id.fragment_event_rv_list);
        for (int i = 0; i < 3; i++) {
            assertEquals("9:0" + i, ((AlarmViewHolder) events.findViewHolderForAdapterPosition(i)).label.getText().toString());
        }
    }

    @Test
    public void startingAnEventsRecordingAfterARebindStopsTheOneThatPlays() {
        playable();
        save(-2, 9, true, true, "{\"content\":[{\"record\":\"/data/a.amr\"}]}");
        save(-1, 9, true, true, "{\"content\":[{\"record\":\"/data/b.amr\"}]}");
        start();
        RecyclerView events = (RecyclerView) view(R.id.fragment_event_rv_list);
        RecordPlayView first = ((AlarmViewHolder) events.findViewHolderForAdapterPosition(0)).playView;
        RecordPlayView second = ((AlarmViewHolder) events.findViewHolderForAdapterPosition(1)).playView;
        // The second event plays, then every row is rebound; starting the first afterwards must
        // still stop the second.
        second.findViewById(R.id.item_alarm_iv_pauseorstart).performClick();
        events.getAdapter().notifyDataSetChanged();
        idle(0);
        first.findViewById(R.id.item_alarm_iv_pauseorstart).performClick();
        assertTrue(first.isPlaying());
        assertFalse(second.isPlaying());
    }

    @Test
    public void alarmSwitchedToAnEventMovesToTheEventsBox() {
        AlarmTemplate gym = save(1, "Gym");
        start();
        // Turning Gym into an event leaves only the footer in the list, puts one row in the events
        // box and shows the dot on the events icon.
        gym.unPlanEvent = true;
        AlarmTemplateDao.update(cr, gym);
        idle(2000);
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) view(R.id.fragment_event_rv_list)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, view(R.id.activity_main_event_dot).getVisibility());
    }

    @Test
    public void menuIconOpensTheDrawerAndAnItemOrBackClosesItThenAsksBeforeLeaving() {
        // Built before the main screen, so the last back press can be shown to finish this screen
        // as well.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        start();
        DrawerLayout drawer = (DrawerLayout) view(R.id.activity_main_drawerlayout);
        view(R.id.activity_main_iv_menu).performClick();
        idle(1000);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(view(R.id.fragment_menu_tv_setting).isShown());

        // The settings item starts SettingActivity and closes the drawer.
        view(R.id.fragment_menu_tv_setting).performClick();
        idle(1000);
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        view(R.id.activity_main_iv_menu).performClick();
        idle(1000);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // The first back press closes the drawer, the second only shows the exit toast, and the
        // third finishes the activity.
        activity.onBackPressed();
        idle(1000);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue("the app leaves every screen", settings.isFinishing());
    }

    @Test
    public void cardTapAndAddButtonOpenTheEditor() {
        AlarmTemplate gym = save(1, "Gym");
        start();
        view(R.id.activity_main_fab_add).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), add.getComponent().getClassName());
        // The add button opens an empty editor with no template extra; a card tap passes its own
        // alarm's template.
        assertFalse(add.hasExtra(ActivityLauncher.EXTRA_TEMPLATE));

        card(0).itemView.performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(gym.id, ((AlarmTemplate) edit.getParcelableExtra(ActivityLauncher.EXTRA_TEMPLATE)).id);
    }

    @Test
    public void aMissedAlarmDeletedSinceOpensNothing() {
        start();
        // 4242 is an id that no saved alarm has, so the missed-alarm intent must start nothing.
        controller.newIntent(new Intent("intent_miss").putExtra("alarm_id", 4242L));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void picturesSharedFromAGalleryReachTheEditorAsFiles() throws Exception {
        Uri one = Uri.parse("content://media/external/images/media/1");
        Uri two = Uri.parse("content://media/external/images/media/2");
        // Each content URI serves fixed bytes, and the editor must receive a file path whose bytes
        // match them.
        shadowOf(cr).registerInputStream(one, new ByteArrayInputStream(new byte[]{1, 2}));
        shadowOf(cr).registerInputStream(two, new ByteArrayInputStream(new byte[]{3}));
        start(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, one));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(new File(edit.getStringExtra("_image")).toPath()));
        // The first screen is closed here because start() replaces controller, and tearDown only
        // closes the last one.
        controller.pause().stop().destroy();

        start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Collections.singletonList(two))));
        edit = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(new byte[]{3}, Files.readAllBytes(new File(edit.getStringArrayListExtra("_images").get(0)).toPath()));
    }
}
