/*
 * A date and time picker panel: a month calendar, a time wheel, a countdown line and OK, cancel,
 * clean and year buttons. Date clicks and time picks write into selectedCalendar and refresh the
 * countdown, while month swipes and the year dialog move only displayCalendar and the header text.
 * OK hands the listener either selectedCalendar or a clear request, and both OK and cancel slide
 * the panel out. setCalendar loads a moment into both calendars, the calendar view and the wheel.
 * While attached, a minute-tick receiver keeps the countdown current.
 */
package com.evrarel.next.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrarel.graphics.drawables.LollipopDrawablesCompat;
import com.evrarel.next.R;
import com.evrarel.next.animation.SlideAnimations;
import com.evrarel.next.dialog.YearPickerDialog;
import com.evrarel.next.utils.DateUtils2;
import com.evrarel.next.utils.LogUtils;
import com.evrarel.next.utils.ScreenUtils;
import com.evrarel.next.view.calendar.core.DayMarkDrawer;
import com.evrarel.next.view.calendar.view.MonthView;
import com.evrarel.next.view.timewheel.TimePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class SelectTimeView extends LinearLayout implements View.OnClickListener,
        YearPickerDialog.OnYearSelectedListener, MonthView.OnMonthChangeListener, MonthView.OnMonthDateClickListener,
        TimePicker.OnTimePickerListener {
    private MonthView calendarView;
    private TimePicker timePicker;
    private TextView countDownText;
    /**
     * displayCalendar is the month shown; selectedCalendar is what OK reports. A date click sets
     * displayCalendar to a copy of selectedCalendar.
     */
    private Calendar displayCalendar;
    private Calendar selectedCalendar;
    private View okButton;
    private View cancelButton;
    private TextView dateText;
    private View cleanView;
    private View bottomView;
    private View rootView;
    private View clickView;
    private YearPickerDialog pickDialog;
    private PickDayTimeListener pickListener;
    /**
     * Year passed to the year dialog when it opens; kept in step by setCalendar, onYearSelected
     * and onMonthChanged.
     */
    private int year;
    /**
     * When true the clean button is hidden, and the flag is also passed to the slide-out
     * animation.
     */
    private boolean remindPage;
    private View arrowView;
    private View titleView;
    /**
     * Set by the clean button and reset by any date click or time pick; decides whether OK sends
     * onClearTime or the calendar.
     */
    private boolean cleared;


    public SelectTimeView(Context context) {
        this(context, null);
    }

    public SelectTimeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void updateDate() {
        // MonthView takes a 1-based month, hence the +1 on Calendar's 0-based value;
        // onMonthChanged subtracts it again.
        calendarView.setDate(selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH) + 1, selectedCalendar.get(Calendar.DATE));
        calendarView.setDPDecor(new DayMarkDrawer());
        updateDateText(selectedCalendar.getTimeInMillis());
        Calendar calendar = Calendar.getInstance();
        calendar.set(selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH), selectedCalendar.get(Calendar.DATE));
    }

    private void updateDateText(long millis) {
        GregorianCalendar localeCalendar = new GregorianCalendar(Locale.getDefault());
        localeCalendar.setTimeInMillis(millis);
        // The header shows only month and year, abbreviated, in the device's date format.
        String dateTimeString = android.text.format.DateUtils.formatDateTime(
                getContext(), millis, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_ABBREV_ALL);
        dateText.setText(dateTimeString);

    }

    private void initViews(Context context) {
        displayCalendar = Calendar.getInstance();
        selectedCalendar = Calendar.getInstance();
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_pick_daytime_dialog, this);

        calendarView = view.findViewById(R.id.fragment_pickday_calendar);
        timePicker = view.findViewById(R.id.fragment_pickday_picker);
        countDownText = view.findViewById(R.id.fragment_pickday_tv_count_down);
        okButton = view.findViewById(R.id.fragment_pickday_ok);
        cancelButton = view.findViewById(R.id.fragment_pickday_cancel);
        dateText = view.findViewById(R.id.fragment_pickday_date);
        cleanView = view.findViewById(R.id.fragment_pickday_view_clean);
        bottomView = view.findViewById(R.id.fragment_pickday_bottom);
        rootView = view.findViewById(R.id.pickday_dialog_root);
        clickView = view.findViewById(R.id.fragment_pickday_click);
        arrowView = view.findViewById(R.id.fragment_pickday_arrow);
        titleView = view.findViewById(R.id.top_title);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        cleanView.setOnClickListener(this);
        clickView.setOnClickListener(this);

        calendarView.setOnMonthViewChangeListener(this);
        timePicker.setOnTimePickerListener(this);
        calendarView.dateSelectable = true;
        calendarView.setOnMonthDateClickListener(this);


        LollipopDrawablesCompat.setBackground(cleanView, R.drawable.ripple_background_white,null);
        LollipopDrawablesCompat.setBackground(clickView, R.drawable.ripple_background_white,null);

        pickDialog = new YearPickerDialog(getContext(), true);
        pickDialog.setOnYearSelectedListener(this);
    }

    private void updateCountDown() {
        Calendar calendar = Calendar.getInstance();
        // A clone is passed, so whatever daysBetween does to its argument leaves selectedCalendar
        // as is.
        int daysSpacing = DateUtils2.daysBetween(
                calendar,
                (Calendar) selectedCalendar.clone()
        );
        LogUtils.debugWithTag("!!!!!!!!!!!!!!!!!", "daysSpacing == " + daysSpacing + ",");
        // A selected day before today hides the countdown and stops here.
        if(daysSpacing < 0 ){
            countDownText.setText("");
            countDownText.setVisibility(View.INVISIBLE);
            return;
        }
        // A moment that isExpired reports as past hides the line too; otherwise the interval is
        // put into count_down_tips and shown as HTML.
        if (DateUtils2.isExpired(selectedCalendar.getTimeInMillis())) {
            countDownText.setText("");
            countDownText.setVisibility(View.INVISIBLE);
        } else {
            String dayInterval = DateUtils2.formatInterval(getContext(), selectedCalendar.getTimeInMillis());
            countDownText.setVisibility(View.VISIBLE);
            String countDownTips = getContext().getString(R.string.count_down_tips, dayInterval);
            LogUtils.debugWithTag("!!!!!!!!!!!!!!!!!", "dayInterval == " + dayInterval + ", string = " + Html.fromHtml(countDownTips));
            countDownText.setText(Html.fromHtml(countDownTips));
        }
    }


    @Override
    public void onYearSelected(int newYear) {
        year = newYear;
        displayCalendar.set(Calendar.YEAR, newYear);
        // If the new year leaves the day past the month's last day, the display moves to the first
        // day of the next month.
        if (displayCalendar.get(Calendar.DATE) > displayCalendar.getActualMaximum(Calendar.DATE)) {
            displayCalendar.add(Calendar.MONTH, 1);
            displayCalendar.set(Calendar.DATE, 1);
        }
        updateDateText(displayCalendar.getTimeInMillis());
        // Only the display moves; selectedCalendar keeps its date until a day is clicked.
        calendarView.setDisplayCalendar(displayCalendar);
    }

    @Override
    public void onMonthChanged(int year, int month) {
        // A fresh calendar for day 1 of the shown month; it keeps the current time of day and
        // replaces displayCalendar, so a later onYearSelected works from it.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        // Listener months are 1-based, Calendar's are 0-based.
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DATE, 1);
        updateDateText(calendar.getTimeInMillis());
        this.year = year;
        this.displayCalendar = calendar;
    }

    @Override
    public void onTimePicked(TimePicker.PickedTime pickTime) {
        // Only hour and minute change; the chosen date stays.
        selectedCalendar.set(Calendar.HOUR_OF_DAY, pickTime.hour);
        selectedCalendar.set(Calendar.MINUTE, pickTime.minute);
        cleared = false;
        updateCountDown();
    }

    @Override
    public void onMonthDateClick(Calendar calendar) {
        timePicker.resetTime();
        cleared = false;
        // Only year, month and day are copied, so selectedCalendar keeps its earlier hour and
        // minute until the next time pick.
        selectedCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        selectedCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        selectedCalendar.set(Calendar.DATE, calendar.get(Calendar.DATE));
        // A copy, so a later onYearSelected turns the calendar and leaves the selected date.
        displayCalendar = (Calendar) selectedCalendar.clone();
        updateCountDown();
    }

    /**
     * ACTION_TIME_TICK arrives once a minute, so the countdown follows the clock while the panel
     * is attached.
     */
    private BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.debugWithTag("!!!!!!!!!!!!!!!!!", "改变时间。。。。");
            updateCountDown();
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        // Registered on each attach and unregistered on each detach; the two must stay paired,
        // since unregistering a receiver that isn't registered throws.
        getContext().registerReceiver(timeChangeReceiver, intentFilter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_pickday_click:
                if (pickDialog != null) {
                    pickDialog.show();
                    // The dialog is preset to the year kept in the year field.
                    pickDialog.setYear(year);
                }
                break;
            case R.id.fragment_pickday_view_clean:
                timePicker.clearTime();
                // OK now reports onClearTime instead of the calendar until a date or time is
                // chosen again.
                cleared = true;
                countDownText.setText("");
                countDownText.setVisibility(View.INVISIBLE);
                break;
            case R.id.fragment_pickday_cancel:
                // Cancel slides out without telling the listener.
                SlideAnimations.slideOut(this,remindPage);
                break;
            case R.id.fragment_pickday_ok:
                if (cleared) {
                    if(pickListener != null){
                        pickListener.onClearTime();
                    }
                } else {
                    if (pickListener != null) {
                        // Passes the view's own selectedCalendar, not a copy, so later picks
                        // change the object the listener holds.
                        pickListener.onPickDayTime(selectedCalendar);
                    }
                }
                SlideAnimations.slideOut(this,remindPage);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(timeChangeReceiver);
    }

    public void setCalendar(Calendar calendar) {
        // Both fields take clones, so later picks leave the caller's calendar unchanged.
        selectedCalendar = (Calendar) calendar.clone();
        displayCalendar = (Calendar) calendar.clone();
        year = selectedCalendar.get(Calendar.YEAR);
        updateDate();
        updateCountDown();
        timePicker.resetTime();
        timePicker.setTime(selectedCalendar.get(Calendar.HOUR_OF_DAY),selectedCalendar.get(Calendar.MINUTE));
    }
    public void setClearTime(){
        // Shows the selected date but empties the wheel; the cleared flag is left as it was, so OK
        // reports onClearTime only once the clean button has been tapped.
        updateDate();
        timePicker.clearTime();
    }

    public void setOnPickDayTimeListener(PickDayTimeListener listener) {
        pickListener = listener;
    }

    public void setRemindPage(boolean remindPage) {
        this.remindPage = remindPage;
        // On the reminder page the clean button is hidden, so clearing is not offered there, and
        // the title gets a 30dp top margin.
        cleanView.setVisibility(remindPage ? View.GONE : View.VISIBLE);
        if(remindPage){
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleView.getLayoutParams();
            params.topMargin = ScreenUtils.dpToPx(30);
            titleView.setLayoutParams(params);
        }
    }

    public interface PickDayTimeListener {
        void onPickDayTime(Calendar calendar);
        void onClearTime();
    }
}
