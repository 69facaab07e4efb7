/*
 * Robolectric tests that drive the app's date, year and time pickers, its tap-detecting layout,
 * its search box and its zoomable image through their real views and touch events. A fresh
 * activity is built before each test, and helpers show a dialog or view inside it. The `picked`
 * list and the `clears` counter collect what the listeners report, and assertions read them back.
 * The main looper is idled after clicks, layouts and drags, so that posted work and scroll
 * animations finish before anything is checked.
 */
package com.evrarel.next.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.evrarel.next.R;
import com.evrarel.next.dialog.YearPickerDialog;
import com.evrarel.next.view.timewheel.DatePicker;
import com.evrarel.next.view.timewheel.TimePicker;
import com.evrarel.next.view.timewheel.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickerViewsTest {

    private AppCompatActivity activity;
    /**
     * Receives every Calendar the date and time listeners report. JUnit makes a new instance for
     * each test, so each test starts with an empty list.
     */
    private final List<Calendar> picked = new ArrayList<>();
    /**
     * Counts the onClearTime calls from SelectTimeView.
     */
    private int clears;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so dialogs and content
        // views can attach to a live window.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private DatePicker showDatePicker(int year, int month, int day) {
        DatePicker dialog = new DatePicker(activity, new DatePicker.DatePickerListener() {
            @Override
            public void onDatePicked(Calendar date) {
                picked.add(date);
            }
        });
        // GregorianCalendar months are zero-based, so callers pass Calendar.JANUARY and the like
        // rather than 1 to 12.
        dialog.setDate(new GregorianCalendar(year, month, day));
        dialog.show();
        return dialog;
    }

    private static WheelView wheel(DatePicker dialog, int id) {
        return (WheelView) dialog.findViewById(id);
    }

    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog hands the click on through its handler.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertPicked(int year, int month, int day) {
        // Takes the newest entry, so a test checks the last date that was reported.
        Calendar date = picked.get(picked.size() - 1);
        assertEquals(year, date.get(Calendar.YEAR));
        assertEquals(month, date.get(Calendar.MONTH));
        assertEquals(day, date.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void monthChangeKeepsTheDayInsideTheMonth() {
        // lastDay is computed from this same year below, so the test holds whether this year's
        // February has 28 or 29 days.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        DatePicker dialog = showDatePicker(year, Calendar.JANUARY, 31);
        // January 31st turned to February must not roll over into March.
        wheel(dialog, R.id.month).setCurrentItem(Calendar.FEBRUARY);
        int lastDay = new GregorianCalendar(year, Calendar.FEBRUARY, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
        // Day items are zero-based, so in a common year the clamped day 28 sits at index 27.
        assertEquals(lastDay - 1, wheel(dialog, R.id.day).getCurrentItem());
        wheel(dialog, R.id.month).setCurrentItem(Calendar.APRIL);
        clickOk(dialog);
        // Moving on to April's 30 days keeps the clamped day; the 31st that was first chosen is
        // not restored.
        assertPicked(year, Calendar.APRIL, lastDay);
    }

    @Test
    public void yearChangeMovesFebruary29thToThe28th() {
        int leapYear = Calendar.getInstance().get(Calendar.YEAR);
        // Walks forward to the first leap year not before this one; for example, a year just after
        // a leap year takes three steps.
        while (!new GregorianCalendar().isLeapYear(leapYear)) {
            leapYear++;
        }
        DatePicker dialog = showDatePicker(leapYear, Calendar.FEBRUARY, 29);
        WheelView yearWheel = wheel(dialog, R.id.year);
        // Moving the year wheel one item later should give leapYear + 1, which is never a leap
        // year, so the 29th must drop to the 28th.
        yearWheel.setCurrentItem(yearWheel.getCurrentItem() + 1);
        clickOk(dialog);
        assertPicked(leapYear + 1, Calendar.FEBRUARY, 28);
    }

    @Test
    public void yearDialogReturnsTheChosenYear() {
        final int[] chosen = {0};
        YearPickerDialog dialog = new YearPickerDialog(activity);
        dialog.setOnYearSelectedListener(new YearPickerDialog.OnYearSelectedListener() {
            @Override
            public void onYearSelected(int year) {
                chosen[0] = year;
            }
        });
        dialog.show();
        // The year is set after show(), and OK must report exactly that value to the listener.
        dialog.setYear(2031);
        clickOk(dialog);
        assertEquals(2031, chosen[0]);
    }

    private SelectTimeView showSelectTimeView(int hour, int minute) {
        SelectTimeView view = new SelectTimeView(activity);
        activity.setContentView(view);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        view.setCalendar(calendar);
        view.setOnPickDayTimeListener(new SelectTimeView.PickDayTimeListener() {
            @Override
            public void onPickDayTime(Calendar calendar) {
                // Stores a copy, so later changes to the Calendar object the view passes cannot
                // alter what was recorded.
                picked.add((Calendar) calendar.clone());
            }

            @Override
            public void onClearTime() {
                clears++;
            }
        });
        // Running pending main-thread work lays the view out; dragWheel needs a nonzero wheel
        // height.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /**
     * Drags the wheel by rows (positive moves later items up into the middle) and lets it settle.
     */
    private static void dragWheel(WheelView wheel, float rows) {
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        // One row is taken as a fifth of the wheel height; for example, a 500 px wheel and 2.4
        // rows give dy = 480.
        float dy = rows * wheel.getHeight() / 5f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x, y - dy, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y - dy, 0));
        // Advancing the looper clock by a second lets the wheel's settle animation run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static WheelView hourWheel(SelectTimeView view) {
        TimePicker picker = (TimePicker) view.findViewById(R.id.fragment_pickday_picker);
        // The hour wheel is expected to be the picker's first child.
        return (WheelView) picker.getChildAt(0);
    }

    @Test
    public void timeWheelScrollIsTheTimeOkReports() {
        SelectTimeView view = showSelectTimeView(10, 15);
        // With a zero height, dy would be 0 and the drag would move nothing.
        assertTrue(hourWheel(view).getHeight() > 0);
        // 2.4 rows settles on the nearest item, two hours on.
        dragWheel(hourWheel(view), 2.4f);
        view.findViewById(R.id.fragment_pickday_ok).performClick();
        Calendar date = picked.get(0);
        assertEquals(12, date.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, date.get(Calendar.MINUTE));
    }

    @Test
    public void scrollAfterClearPicksATimeAgain() {
        SelectTimeView view = showSelectTimeView(8, 30);
        // Clear followed by OK must go to onClearTime once, not to onPickDayTime.
        view.findViewById(R.id.fragment_pickday_view_clean).performClick();
        view.findViewById(R.id.fragment_pickday_ok).performClick();
        assertEquals(1, clears);
        // A scroll that comes back to the same hour still picks it.
        dragWheel(hourWheel(view), 0.3f);
        view.findViewById(R.id.fragment_pickday_ok).performClick();
        // A 0.3-row drag settles back on 8, yet the OK after it must report a time rather than a
        // second clear.
        assertEquals(1, clears);
        assertEquals(8, picked.get(0).get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void yearPickAfterADateClickKeepsTheClickedDate() {
        SelectTimeView view = showSelectTimeView(9, 0);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 3);
        // A date three days ahead is clicked first; the year chosen afterwards must not replace
        // it.
        view.onMonthDateClick(day);
        // the year dialog only turns the calendar to another year
        view.onYearSelected(day.get(Calendar.YEAR) + 1);
        view.findViewById(R.id.fragment_pickday_ok).performClick();
        assertEquals(day.get(Calendar.YEAR), picked.get(0).get(Calendar.YEAR));
        assertEquals(day.get(Calendar.DAY_OF_YEAR), picked.get(0).get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void tapIsConfirmedOnlyWithoutAMove() {
        final int[] taps = {0};
        ClickCheckLayout layout = new ClickCheckLayout(activity);
        layout.setOnTapConfirmedListener(new ClickCheckLayout.OnTapConfirmedListener() {
            @Override
            public void onTapConfirmed() {
                taps[0]++;
            }
        });
        long t = SystemClock.uptimeMillis();
        // First gesture: down and up at the same point, which counts as a tap.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Second gesture: the finger moves 190 px before lifting, so it must not count; only one
        // tap is expected.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_MOVE, 200, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 200, 10, 0));
        assertEquals(1, taps[0]);
    }

    @Test
    public void searchTextTypedAfterDeleteCanBeDeletedAgain() {
        SearchView search = new SearchView(activity, null);
        EditText input = (EditText) search.findViewById(R.id.search_et_input);
        input.setText("milk");
        search.findViewById(R.id.search_iv_delete).performClick();
        // The delete icon empties the input.
        assertEquals("", input.getText().toString());
        input.setText("bread");
        // Text typed after a delete must show the delete icon again.
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_iv_delete).getVisibility());
    }

    /**
     * Builds a two-pointer touchscreen event with both fingers at y 200: pointer 0 at left and
     * pointer 1 at right.
     */
    private static MotionEvent twoFingers(long t, int action, float left, float right) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? left : right;
            coords[i].y = 200;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The arguments after the coordinates are meta state, button state, x and y precision,
        // device id, edge flags, source and flags.
        return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void zoomedImagePansBeforeThePagerTurns() {
        TouchImageView image = new TouchImageView(activity);
        image.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        // A 400×400 bitmap fills the 400×400 view, so at the starting scale there is nothing to
        // pan.
        image.layout(0, 0, 400, 400);
        assertFalse(image.canPanHorizontally(1));
        long t = SystemClock.uptimeMillis();
        image.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        // The pointer index shifted into the action marks pointer 1 as the finger going down.
        image.onTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300));
        for (int i = 1; i <= 10; i++) {
            // Over ten steps the fingers spread from 200 px apart (100 and 300) to 600 px apart
            // (-100 and 500), which zooms the image in.
            image.onTouchEvent(twoFingers(t + 20 * i, MotionEvent.ACTION_MOVE, 100 - 20 * i, 300 + 20 * i));
        }
        assertTrue(image.canPanHorizontally(1));
        assertTrue(image.canPanHorizontally(-1));
        // Lifting pointer 1 leaves one finger for the pan that follows.
        image.onTouchEvent(twoFingers(t + 300, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -100, 500));
        // One finger drags the image right as far as its left edge goes.
        image.onTouchEvent(MotionEvent.obtain(t, t + 320, MotionEvent.ACTION_MOVE, 1500, 200, 0));
        // A 1400 px drag right from x 100 is expected to reach the edge, so panning stays possible
        // in direction 1 only.
        assertFalse(image.canPanHorizontally(-1));
        assertTrue(image.canPanHorizontally(1));
    }
}
