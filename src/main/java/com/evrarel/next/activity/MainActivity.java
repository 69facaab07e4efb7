/*
 * Hosts the app's two main screens, a calendar alarm list and an event box, in a swipeable pager,
 * beside a left drawer menu. The lifecycle hooks run in a set order: parseIntent inflates the
 * layout and finds the views, initView installs the toolbar, initData builds the calendar state,
 * preferences and year dialog and routes any share or missed-alarm intent to EditActivity, and
 * initListener wires the clicks. Pager swipes and the events icon both pass through showMainMode
 * and showEventMode, which keep the mode, title and toolbar icons in step. Calendar heights
 * measured on the first draw feed the pager's touch-intercept height as the calendar expands or
 * collapses.
 */
package com.evrarel.next.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrarel.frame.utils.BitmapUtils;
import com.evrarel.graphics.drawables.LollipopDrawablesCompat;
import com.evrarel.next.R;
import com.evrarel.next.alarmlist.AlarmListFragment;
import com.evrarel.next.alarmlist.EventFragment;
import com.evrarel.next.alarmlist.MenuFragment;
import com.evrarel.next.animation.FlyAnimator;
import com.evrarel.next.base.BaseActivity;
import com.evrarel.next.bean.AlarmTemplate;
import com.evrarel.next.data.AlarmNotifier;
import com.evrarel.next.data.AlarmTemplateDao;
import com.evrarel.next.dialog.YearPickerDialog;
import com.evrarel.next.launcher.ActivityLauncher;
import com.evrarel.next.utils.LogUtils;
import com.evrarel.next.utils.PreferenceHelper;
import com.evrarel.next.utils.ScreenUtils;
import com.evrarel.next.utils.StatusBarUtils;
import com.evrarel.next.view.ContentViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener, DrawerLayout.DrawerListener,
        View.OnClickListener, YearPickerDialog.OnYearSelectedListener, AlarmListFragment.ScrollCallback, AlarmNotifier.Listener,
        MenuFragment.MenuListener {
    /**
     * Every view field is found in parseIntent, so none may be used before it runs.
     */
    private DrawerLayout drawerLayout;
    private View fabAdd;
    private Toolbar toolbar;
    private View eventDot, eventsIcon, todayLayout, menuIcon, yearLayout;
    private TextView titleView, todayView;
    private YearPickerDialog yearDialog;
    /**
     * calendar is the date the title shows, moved by the year picker; today is a copy taken once
     * in initData and never advanced.
     */
    private Calendar calendar, today;
    private ImageView eventIcon;
    private Bundle savedState;
    /**
     * Set once the first pre-draw pass has read the calendar heights, so they are read only once.
     */
    private boolean heightsMeasured;
    private EventFragment eventFragment;
    private int currentYear;
    private AlarmListFragment calendarFragment;
    private PreferenceHelper preferences;
    /**
     * Pager pages in order: index 0 is the calendar list and index 1 the event box; onPageSelected
     * relies on this order.
     */
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * The calendar's week-row and full-month heights, used as the pager's intercept height when
     * collapsed or expanded; both stay 0 until the first pre-draw.
     */
    private int calendarCollapsedHeight;
    private int calendarExpandedHeight;
    private int titleHeight;
    private int toolbarHeight;
    private ContentViewPager contentPager;
    private View arrowView;

    public enum Mode {
        Main,
        Event
    }

    /**
     * Public and read through getMode; it is changed only through setMode.
     */
    public Mode mode = Mode.Main;

    /**
     * A repeated mode is ignored, so calling showMainMode or showEventMode twice leaves the field
     * as it is.
     */
    private void setMode(Mode mode) {
        if (this.mode == mode) {
            return;
        }

        this.mode = mode;
    }

    private void updateTodayText() {
        todayView.setText(String.valueOf(today.get(Calendar.DAY_OF_MONTH)));
    }

    /**
     * Leaving a mode clears its preference flag before switching: entering event mode stores
     * "event_dot_show" false, which initData reads to decide whether the dot appears on the next
     * launch.
     */
    private void toggleEventMode() {
        if (mode == Mode.Main) {
            preferences.saveBoolean("event_dot_show", false);
            showEventMode();
        } else {
            preferences.saveBoolean("main_dot_show", false);
            showMainMode();
        }
    }

    /**
     * Depends on parseIntent having already found the toolbar; the title is hidden because
     * titleView shows it instead.
     */
    @Override
    protected void initView() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Moves the shown calendar to the picked year while keeping its month and day. When the day is
     * past the last day of the month in that year, the date moves to the first of the next month,
     * and the title and calendar pages are then redrawn from the adjusted date.
     */
    @Override
    public void onYearSelected(int year) {
        currentYear = year;
        calendar.set(Calendar.YEAR, year);
        if (calendar.get(Calendar.DATE) > calendar.getActualMaximum(Calendar.DATE)) {
            calendar.add(Calendar.MONTH, 1);
            calendar.set(Calendar.DATE, 1);
        }
        updateTitle(calendar);
        calendarFragment.updateCalendars(calendar);
    }

    /**
     * Only a non-null EXTRA_TEXT opens the editor, which receives the text under "_content"; a
     * share with no text does nothing.
     */
    void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        String title = intent.getStringExtra(Intent.EXTRA_TITLE);
        if (sharedText != null) {
            // Update UI to reflect text being shared
            Intent newIntent = new Intent(this, EditActivity.class);
            newIntent.putExtra("_content", sharedText);
            startActivity(newIntent);
        }
    }

    /**
     * The saved state is kept so onCreated can tell a fresh start from a recreation.
     */
    @Override
    protected void parseIntent(Bundle savedInstanceState) {
        this.savedState = savedInstanceState;

        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.activity_main_drawerlayout);
        fabAdd = findViewById(R.id.activity_main_fab_add);
        toolbar = findViewById(R.id.activity_main_toolbar);
        titleView = findViewById(R.id.activity_main_tv_title);
        eventDot = findViewById(R.id.activity_main_event_dot);
        eventsIcon = findViewById(R.id.activity_main_iv_events);
        todayLayout = findViewById(R.id.activity_main_rl_today);
        todayView = findViewById(R.id.activity_main_tv_today);
        eventIcon = findViewById(R.id.activity_main_iv_event);
        // A transparent scrim leaves the content undimmed while the drawer opens, since
        // onDrawerSlide scales and moves it instead.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        menuIcon = findViewById(R.id.activity_main_iv_menu);
        contentPager = findViewById(R.id.activity_main_vp_content);
        yearLayout = findViewById(R.id.activity_main_ll_year);
        arrowView = findViewById(R.id.activity_main_iv_arrow);

        LollipopDrawablesCompat.setBackground(eventsIcon, R.drawable.ripple_background_circle_white, null);
        LollipopDrawablesCompat.setBackground(todayLayout, R.drawable.ripple_background_circle_white, null);
        LollipopDrawablesCompat.setBackground(menuIcon, R.drawable.ripple_background_circle_white, null);
        LollipopDrawablesCompat.setBackground(yearLayout, R.drawable.ripple_background_demo, null);


    }

    /**
     * The flags give an abbreviated month and the year with no day of month, formatted for the
     * device locale.
     */
    public void updateTitle(Calendar calendar) {
        String title = DateUtils.formatDateTime(this, calendar.getTimeInMillis(),
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);
        titleView.setText(title);
    }

    @Override
    protected void onCreated() {
        super.onCreated();
        LogUtils.debugWithTag("!!!!!!!!!!!!!!!!", "mSavedInstanceState = " + savedState);
        // After recreation the fragment manager has restored the menu and the pages; those are
        // the ones shown, so they are used instead of new ones.
        if (savedState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.activity_main_fl_menu, new MenuFragment());
            transaction.commit();
        }

        // Fresh instances are made first and then replaced by any instance the fragment manager
        // already holds, so the list always has one page of each kind.
        calendarFragment = new AlarmListFragment();
        eventFragment = new EventFragment();
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof AlarmListFragment) {
                calendarFragment = (AlarmListFragment) f;
            } else if (f instanceof EventFragment) {
                eventFragment = (EventFragment) f;
            }
        }
        fragments.add(calendarFragment);
        fragments.add(eventFragment);
        // The callback must be set on the instance actually placed in the pager, or the slide-done
        // events that update the intercept height would not arrive.
        calendarFragment.setCallback(this);
        MainPagerAdapter pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        contentPager.setAdapter(pagerAdapter);
        contentPager.interceptEnabled = true;
        // The heights are read in a pre-draw pass because they are only known after layout; the
        // listener stays registered, and heightsMeasured makes every later pass skip the work.
        contentPager.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!heightsMeasured) {
                    calendarExpandedHeight = calendarFragment.getMonthHeight();
                    calendarCollapsedHeight = calendarFragment.getWeekHeight();
                    titleHeight = calendarFragment.getTitleHeight();
                    toolbarHeight = toolbar.getHeight();
                    LogUtils.debugWithTag("!!!!!!!!!!!!!!!!!", "calendarHeight = " + calendarExpandedHeight + ",weekHeight = " + calendarCollapsedHeight + ", titleHeight = " + titleHeight + ", toolbarHeight = " + toolbarHeight);
                    // The second argument is the title height plus the toolbar height, both
                    // measured in this same pass.
                    contentPager.setHeight(calendarExpandedHeight, titleHeight + toolbarHeight);
                    heightsMeasured = true;
                }
                // Returning true lets the frame draw; false would cancel it.
                return true;
            }
        });
    }

    /**
     * Runs after parseIntent, since it writes to todayView and eventDot; the yearDialog it creates
     * must exist before initListener registers on it.
     */
    @Override
    protected void initData() {
        calendar = Calendar.getInstance();
        // A clone, so later changes to calendar leave today unchanged.
        today = (Calendar) calendar.clone();
        currentYear = calendar.get(Calendar.YEAR);
        updateTodayText();

        // Registered here and removed in onDestroy, so the notifier keeps no reference to a
        // destroyed activity.
        AlarmNotifier.getInstance().addListener(this);

        //events reminder
        preferences = new PreferenceHelper(this);
        if (preferences.readBoolean("event_dot_show", false)) {
            showEventDot();
        }

        yearDialog = new YearPickerDialog(this);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Plain text and single images go to EditActivity through ACTION_SEND, several images
        // through ACTION_SEND_MULTIPLE, and the "intent_miss" action opens a missed alarm; any
        // other action, or a send with no type, changes nothing.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent); // Handle text being sent
            } else if (type.startsWith("image/")) {
                handleSendImage(intent); // Handle single image being sent
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSendMultiple(intent); // Handle multiple images being sent
            }
        } else if ("intent_miss".equals(action)) {
            // The screen size log and BitmapUtils.init below still run.
            openMissedAlarm(intent);
        }

        int width = ScreenUtils.getScreenWidth(this);
        int height = ScreenUtils.getScreenHeight(this);
        LogUtils.debugWithTag("!!!!!!!!!!!!!!!", "屏幕分辨率 width = " + width + ",height =  " + height);

        BitmapUtils.init(this);
    }

    /**
     * A share with no EXTRA_STREAM URI is ignored.
     */
    void handleSendImage(Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            // Update UI to reflect image being shared
            Intent newIntent = new Intent(this, EditActivity.class);
            // The picture's file path is passed on, as a string under "_image".
            newIntent.putExtra("_image", getImagePath(imageUri));
            startActivity(newIntent);
        }
    }


    /**
     * The file path of a shared picture. A content URI names no file, so its picture is first
     * copied into the cache; if that fails, the URI's path is given as before.
     */
    private String getImagePath(Uri uri) {
        // A URI with any other scheme, such as file, already carries the path, so it is returned
        // as it stands.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return uri.getPath();
        }
        try {
            // Each shared content picture gets its own uniquely named file in the cache directory.
            File file = File.createTempFile("IMG_", ".jpg", getCacheDir());
            try (InputStream in = getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KiB chunks until read returns -1 at end of stream; the try block
                // closes both streams even when a read or write throws.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return uri.getPath();
        }
    }

    /**
     * Stores a copy, so later changes to the caller's Calendar do not move the shown date.
     */
    public void setCurrentDate(final Calendar calendar) {
        this.currentYear = calendar.get(Calendar.YEAR);
        this.calendar = (Calendar) calendar.clone();
    }

    /**
     * Registers the activity on every clickable view; the menu icon has no case of its own in
     * onClick and falls to the default branch.
     */
    @Override
    protected void initListener() {
        fabAdd.setOnClickListener(this);
        eventsIcon.setOnClickListener(this);
        todayLayout.setOnClickListener(this);
        menuIcon.setOnClickListener(this);
        yearLayout.setOnClickListener(this);
        drawerLayout.addDrawerListener(this);
        contentPager.addOnPageChangeListener(this);
        yearDialog.setOnYearSelectedListener(this);
    }

    /**
     * The URIs are converted in order, one path per URI, and reach the editor as a string list
     * under "_images".
     */
    void handleSendMultiple(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            // Update UI to reflect multiple images being shared
            ArrayList<String> images = new ArrayList<>();
            for (Uri uri : imageUris) {
                images.add(getImagePath(uri));
            }

            Intent newIntent = new Intent(this, EditActivity.class);
            newIntent.putStringArrayListExtra("_images", images);
            startActivity(newIntent);
        }
    }

    /**
     * The status bar is tinted with the primary color through the drawer helper, matching the
     * color onDrawerClosed sets.
     */
    @Override
    protected void applyStatusBarColor() {
        int color = ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null);
        StatusBarUtils.setColorForDrawerLayout(this, (DrawerLayout) findViewById(R.id.activity_main_drawerlayout),
                color, 190);
    }

    /**
     * The null check lets this be called before parseIntent has found the drawer without failing.
     */
    public void lockDrawer() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    public void unlockDrawer() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * The dot appears 700 ms after the call, posted on the dot's own view; a hideEventDot in that
     * interval is overridden when the post runs.
     */
    public void showEventDot() {
        eventDot.postDelayed(new Runnable() {
            @Override
            public void run() {
                eventDot.setVisibility(View.VISIBLE);
            }
        }, 700);
    }

    public void hideEventDot() {
        eventDot.setVisibility(View.INVISIBLE);
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Shows page 0 with the calendar title; the today button and arrow reappear and the year title
     * accepts clicks again.
     */
    public void showMainMode() {
        hideEventDot();
        contentPager.setCurrentItem(0);
        setMode(Mode.Main);
        updateTitle(calendar);

        eventIcon.setImageResource(R.drawable.ic_event_box);

        todayLayout.setVisibility(View.VISIBLE);
        arrowView.setVisibility(View.VISIBLE);
        yearLayout.setClickable(true);
    }

    /**
     * Shows page 1 and replaces the date title with the events-box label; the today button and
     * arrow are hidden and the year picker is disabled, because neither applies to events.
     */
    public void showEventMode() {
        hideEventDot();
        contentPager.setCurrentItem(1);
        setMode(Mode.Event);
        titleView.setText(getString(R.string.events_box));
        eventIcon.setImageResource(R.drawable.ic_calendar);

        todayLayout.setVisibility(View.INVISIBLE);
        arrowView.setVisibility(View.INVISIBLE);
        yearLayout.setClickable(false);
    }

    /**
     * The calendar finished expanding, so the pager's intercept height becomes the full month
     * height.
     */
    @Override
    public void onSlideDownDone() {
        LogUtils.debugWithTag("!!!!!!!!!!!!!!!!!!!!", "日历展开 == " + calendarExpandedHeight);
        contentPager.setInterceptHeight(calendarExpandedHeight);
    }

    /**
     * The calendar finished collapsing to one week, so the intercept height becomes the week
     * height.
     */
    @Override
    public void onSlideUpDone() {
        LogUtils.debugWithTag("!!!!!!!!!!!!!!!!!!!!", "日历收缩 == " + calendarCollapsedHeight);
        contentPager.setInterceptHeight(calendarCollapsedHeight);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer closed does it leave the
        // activity.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    /** A drawer menu item was tapped: the drawer closes, as Back and the menu icon close it. */
    @Override
    public void onAction() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    public void onClick(View v) {
        // Click targets are told apart by view id; an id with no case of its own, such as the menu
        // icon's, toggles the drawer.
        switch (v.getId()) {
            case R.id.activity_main_ll_year:
                if (yearDialog != null) {
                    yearDialog.show();
                    yearDialog.setYear(currentYear);
                }
                break;
            case R.id.activity_main_iv_events:
                toggleEventMode();
                break;
            case R.id.activity_main_rl_today:
                // Only the title and year return to today; calendar keeps its old value, and the
                // fragment updates its own selection.
                updateTitle(today);
                currentYear = today.get(Calendar.YEAR);
                if (calendarFragment != null) {
                    calendarFragment.refreshCalendarSelection();
                }
                break;
            case R.id.activity_main_fab_add:
                ActivityLauncher.launch(this, EditActivity.class);
                break;
            default:
                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
                break;
            case R.id.fragment_menu_tv_setting:

                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AlarmNotifier.getInstance().removeListener(this);
    }

    /**
     * Open and closed drawers give the status bar different colors, primary when closed and the
     * menu background when open.
     */
    @Override
    public void onDrawerClosed(View drawerView) {
        StatusBarUtils.setStatusBarColor(this, ResourcesCompat.getColor(getResources()
                , R.color.colorPrimary, null), 0);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        StatusBarUtils.setStatusBarColor(this, ResourcesCompat.getColor(getResources()
                , R.color.menu_bg_color, null), 0);
    }

    /**
     * slideOffset runs from 0 when closed to 1 when open. The menu icon follows the offset through
     * FlyAnimator for every drawer, while the scale, fade and shift apply only to the drawer
     * tagged "START".
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onDrawerSlide(View drawerView, float slideOffset) {
        View content = drawerLayout.getChildAt(0);
        float reversedOffset = 1 - slideOffset;
        // Content scale falls from 1 when closed to 0.9 when open; at an offset of 0.5 it is 0.95.
        float contentScale = 0.9f + (0.1f * (1 - slideOffset));
        FlyAnimator.rotateView(menuIcon, slideOffset);
        if (drawerView.getTag().equals("START")) {

            // The drawer grows from 0.8 to full size while its alpha rises from 0.6 to 1; at an
            // offset of 0.5 it has scale 0.9 and alpha 0.8.
            float drawerScale = 1 - (0.2f * reversedOffset);
            ViewCompat.setScaleX(drawerView, drawerScale);
            ViewCompat.setScaleY(drawerView, drawerScale);
            ViewCompat.setAlpha(drawerView, 0.6f + (0.4f * (1 - reversedOffset)));
            // The content moves right by the drawer's width times the offset, so at full open its
            // left edge meets the drawer's right edge.
            ViewCompat.setTranslationX(content, drawerView.getMeasuredWidth() * (1 - reversedOffset));
            // The pivot is the content's left edge at mid height, so the shrink keeps it against
            // the drawer and centred vertically.
            ViewCompat.setPivotX(content, 0);
            ViewCompat.setPivotY(content, content.getMeasuredHeight() / 2);
            // Clipping off the status bar's height at the top keeps the shrinking content from
            // drawing under the status bar.
            Rect clipBounds = new Rect(0, StatusBarUtils.getStatusBarHeight(this), content.getWidth(),
                    content.getHeight());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                content.setClipBounds(clipBounds);
            content.invalidate();
            ViewCompat.setScaleX(content, contentScale);
            ViewCompat.setScaleY(content, contentScale);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    /**
     * A missed-alarm intent that reaches the running activity is handled as initData handles one
     * at launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        if ("intent_miss".equals(action)) {
            openMissedAlarm(intent);
        }
    }

    /**
     * Opens the editor on the missed alarm the intent names. -1 marks a missing "alarm_id" extra;
     * no lookup happens then. An alarm deleted since opens nothing.
     */
    private void openMissedAlarm(Intent intent) {
        long alarmId = intent.getLongExtra("alarm_id", -1);
        if (alarmId != -1) {
            AlarmTemplate template = AlarmTemplateDao.findById(getContentResolver(), alarmId);
            if (template != null) {
                startActivity(ActivityLauncher.buildIntent(this, EditActivity.class, template));
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


    }

    /**
     * Both swipes and setCurrentItem end here, so the intercept flag and the mode follow the
     * visible page: page 0 keeps touch interception on for the calendar, and page 1 turns it off.
     */
    @Override
    public void onPageSelected(int position) {
        if (position == 0) {
            contentPager.interceptEnabled = true;
            showMainMode();
        } else {
            contentPager.interceptEnabled = false;
            showEventMode();
        }
    }


    /**
     * Serves the fragments from the list built in onCreated, so its count and order are the
     * list's.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {
        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

}
