/*
 * Shows alarms in a stacked RecyclerView under a month calendar and a week calendar whose collapse
 * and expand is driven by a MonthViewScrollingBehavior, and keeps both in step with alarm data
 * changes. Database work runs as AlarmTask runnables posted to the fragment's Handler; each task
 * that changes the list sends a *_DONE message back to the same Handler, which then updates the
 * adapter, ends refresh or load-more, and toggles the empty view. The field alarms is the working
 * list that tasks query, merge and sort, while targetPosition, isJumping, slidUp and firstMove
 * coordinate scrolling with the header drag callbacks. onCreateView must bind views, then load
 * data, then bind listeners, because each step uses objects the one before creates.
 */
package com.evrarel.next.alarmlist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evrarel.next.R;
import com.evrarel.next.activity.EditActivity;
import com.evrarel.next.activity.MainActivity;
import com.evrarel.next.adapter.AlarmAdapter;
import com.evrarel.next.animation.FlyAnimator;
import com.evrarel.next.base.BaseFragment;
import com.evrarel.next.bean.AlarmTemplate;
import com.evrarel.next.data.AlarmCache;
import com.evrarel.next.data.AlarmDataNotifier;
import com.evrarel.next.data.AlarmNotificationManager;
import com.evrarel.next.data.AlarmStateNotifier;
import com.evrarel.next.data.AlarmTemplateDao;
import com.evrarel.next.launcher.ActivityLauncher;
import com.evrarel.next.receiver.AlarmStateManager;
import com.evrarel.next.utils.CommonUtils;
import com.evrarel.next.utils.DateUtils2;
import com.evrarel.next.utils.LogUtils;
import com.evrarel.next.utils.PreferenceHelper;
import com.evrarel.next.utils.ScreenUtils;
import com.evrarel.next.view.calendar.core.DayMarkDrawer;
import com.evrarel.next.view.calendar.view.MonthView;
import com.evrarel.next.view.calendar.view.WeekTitleLayout;
import com.evrarel.next.view.calendar.view.WeekView;
import com.evrarel.next.view.collapse.MonthViewScrollingBehavior;
import com.evrarel.next.view.refersh.RefreshListener;
import com.evrarel.next.view.refersh.RefreshRecyclerView;
import com.evrarel.next.view.stacklist.StackLayoutManager;
import com.evrarel.next.viewholder.CountDownViewHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlarmListFragment extends BaseFragment implements
        AlarmAdapter.OnAlarmActionListener,
        AlarmDataNotifier.AlarmDataListener,
        AlarmCache.TimeChangeListener,
        AlarmStateNotifier.AlarmStateListener,
        AlarmNotificationManager.SettingsListener,
        MonthView.OnDatePickedListener,
        MonthView.OnMonthChangeListener, MonthView.OnMonthDateClickListener,
        WeekTitleLayout.OnWeekTitleSlideListener, WeekView.OnWeekChangeListener, WeekView.OnWeekClickListener,
        MonthViewScrollingBehavior.ScrollListener,
        RefreshListener, StackLayoutManager.Listener, Comparator {

    /**
     * Codes below 10 choose the AlarmTask branch, and codes of 10 and above are Message.what
     * values read by the handler. Posted runnables never go through handleMessage, so the two sets
     * cannot be confused.
     */
    private final int ALARM_LOAD_TASK = 1;//加载闹钟任务
    private final int ALARM_LOAD_DONE = 10;//加载完毕
    private final int LOAD_DOTS_TASK = 2;//重新加载日历上的事件标记
    private final int LOAD_DOTS_DONE = 30;
    private final int ADD_ALARMS_DONE = 20; // 添加闹钟完成
    private final int REMOVE_ALARM_DONE = 40;//删除闹钟
    private final int JUMP_TO_ALARM_DONE = 50;//跳转完毕
    private final int REFRESH_DONE = 60;//刷新完毕

    private final int REFRESH_DATA_TASK = 3;//刷新数据
    private final int LOAD_MORE_TASK = 4;//加载更多
    private final int SORT_ALARMS_TASK = 5;//重新排序
    private final int MOVE_TO_TARGET_TASK = 6;//移动
    //是否由选择日期跳转到指定位置
    private boolean isJumping;

    /**
     * Set by onDatePicked so that onHeaderScrolled ignores the next move of four pixels or less,
     * which comes from picking a date rather than from a drag.
     */
    private boolean skipNextMove;

    /**
     * -1 means no target. Calendar jumps, inserts and slide callbacks write it, and the idle
     * scroll callback reads it to line up the target item.
     */
    private int targetPosition = -1;//目标位置，主要用在从日历中选择一天的时候
    /**
     * Page counters give query offsets of page × 20. For example, after two successful refreshes
     * newerPage is 2, so the next refresh starts at row 40.
     */
    private int newerPage = 0;//用来加载新闹钟的页数
    private int olderPage = 0;//用来加载收集闹钟的页数

    /**
     * Set by the refresh and load-more tasks just before they send ADD_ALARMS_DONE, which reads it
     * to pick finishRefresh (1) or finishLoadMore (any other value).
     */
    private int loadMode = 0; //0 正常加载，1 从最新的分页加载，2 从最旧的分页加载，3到尾部
    private boolean loadingMore = false;//加载更多模式

    /**
     * Set only when scrollToPosition had to jump past the last visible item. The next idle scroll
     * state then nudges the list by the target child's top and clears this flag.
     */
    private boolean needScrollToPosition;//在刷新后需要移动到正确的位置

    /**
     * Only the most recently created task is kept here. Every post builds a new AlarmTask, so
     * tasks posted earlier still run.
     */
    private AlarmTask pendingTask;//全局的一个Runable
    private ScrollCallback callback;

    /**
     * Working copy that the tasks merge into and re-sort through CommonUtils.sortAlarms. Because
     * that call's result replaces the field, never hold on to an old reference to this list.
     */
    private List<AlarmTemplate> alarms = new ArrayList<>();
    /**
     * Day calendars of every alarm that is not an unplanned event. reloadEventDates rebuilds it,
     * and LOAD_DOTS_DONE passes it to both calendar views as their dot markers.
     */
    private List<Calendar> eventDates = new ArrayList<>();

    private FrameLayout rootLayout;

    /**
     * Alarm opened for editing by onItemClicked. MOVE_TO_TARGET_TASK clears it and skips the
     * scroll when the switched alarm still has the same date, hour and minute.
     */
    private AlarmTemplate lastEditedAlarm;

    private View emptyView;
    private WeekView weekView;
    private MonthView monthView;
    private RefreshRecyclerView listView;

    private WeekTitleLayout weekTitleLayout;

    private AlarmAdapter adapter;
    private StackLayoutManager layoutManager;
    private MonthViewScrollingBehavior scrollBehavior;

    private PreferenceHelper settings;

    private Calendar today;
    /**
     * Updated only when a month date is clicked while the header is not expanded. onMonthChanged
     * uses it to keep the selected day when the view returns to the same month.
     */
    private int selectedDay;//选择的日期，默认为当前的日期，每次点击月视图的时候改变

    private int selectedMonth;// 选择的月份

    private View contentView;
    private FlyAnimator dotAnimator;

    /**
     * True after onExpanded. It is false again after collapse and on the first header move, and
     * while it is true onScrolled does nothing and idle scroll stops record the first visible
     * item.
     */
    private boolean slidUp = false;

    /**
     * Reset to true by onCollapsed and onExpanded, so that only the first onHeaderScrolled of each
     * gesture realigns the list to targetPosition.
     */
    private boolean firstMove = true;

    /**
     * Raised by onMonthDateClick. Item transforms are reset on every settling or idle state until
     * the list reaches idle, which clears the flag.
     */
    private boolean expandingMonth;//星期月视图之间的切换

    private boolean wasExpanded = false;

    /**
     * Written only in onScrolled, and only to true, so the header shrink effect there runs at most
     * once for each fragment instance.
     */
    private boolean hasScrolled;


    /**
     * Runs in three independent steps on every state change, in this order: record the resting
     * item, finish a pending scroll correction, and clear transforms during a month expand.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Only when expanded and no correction is pending: the first visible item becomes the
            // target, so a later collapse or slide returns to where the user stopped.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && slidUp && !needScrollToPosition) {
                LogUtils.debugWithTag("!!!!!!!!!!!!!!!!!!!", "移动到最后的位置1");
                //当滑动停止的时候,需要明确第一个是哪把
                int firstVisible = layoutManager.findFirstVisibleItemPosition();
                if (targetPosition != firstVisible) {
                    targetPosition = firstVisible;
                }
            }

            // Finishes a jump made by scrollToPosition. The index relative to the first visible
            // item finds the attached child. For example, with target 12 and first visible 10,
            // child 2 is used, and the list scrolls by its top so that the item sits at the top.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && needScrollToPosition) {
                needScrollToPosition = false;
                int index = targetPosition - layoutManager.findFirstVisibleItemPosition();
                RecyclerView rv = listView.getRecyclerView();

                if (index >= 0 && index < rv.getChildCount()) {//当前页可以看到的项
                    View view = rv.getChildAt(index);

                    int top = view.getTop();

                    LogUtils.debugWithTag("!!!!!!!!!!!!!", "最后距离 = " + top);
                    listView.scrollByOffset(top);
                }

            }

            // The settling state also resets transforms, so items are straightened while the fling
            // is still moving. Only idle ends the expand.
            if ((newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_SETTLING)
                    && expandingMonth) {
                layoutManager.resetTransforms();

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    expandingMonth = false;
                }
            }

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Skipped while expanded, while the week view is sliding, or once it has already run.
            if (slidUp || weekView.isSliding || hasScrolled) return;

            // Shrinks the second attached child to 90% and lifts it by 90% of its height, tucking
            // it under the first. For example, a child 200 px tall moves up 180 px.
            if (scrollBehavior != null && !scrollBehavior.isExpanded()) {
                //滚动的时候移动和缩放头部
                RecyclerView rv = listView.getRecyclerView();
                if (rv.getChildCount() > 1) {
                    View secondChild = rv.getChildAt(1);
                    secondChild.setScaleX(0.9f);
                    secondChild.setScaleY(0.9f);
                    secondChild.setTranslationY(-secondChild.getHeight() * 0.9f);
                }

            }

            hasScrolled = true;
        }

    };

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * built the fragment. Both the AlarmTask runnables and these messages run on that looper one
     * at a time, in the order they were posted.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // msg.obj is a boxed Integer index into the list. isJumping stays true until the
                // next week date click, and onDataLoaded uses it to skip its own repositioning.
                case ALARM_LOAD_DONE:
                    //跳转
                    LogUtils.debugWithTag("!!!!!!!!!!!!!!!", "移动到指定的位置 = " + msg.obj);
                    targetPosition  = (int) msg.obj;
                    isJumping = true;
                    scrollToPosition((int) msg.obj);
                    break;
                case LOAD_DOTS_DONE:
                    monthView.setBottomDot(eventDates);
                    weekView.setBottomDot(eventDates);
                    break;
                case ADD_ALARMS_DONE:
                    // Appends the fetched page to the adapter. This is separate from alarms, which
                    // the task has already merged.
                    adapter.addAlarms((List<AlarmTemplate>) msg.obj);
                    // 通知刷新完毕
                    if (loadMode == 1) {
                        listView.finishRefresh();
                    } else if (loadMode == 2) {
                        listView.finishLoadMore();
                    } else {
                        listView.finishLoadMore();
                    }
                    updateEmptyView();
                    break;
                case REMOVE_ALARM_DONE:

                    // When not expanded, the stack is refreshed and re-laid-out at once. When
                    // expanded, notifyDataSetChanged waits 600 ms, which leaves time for the
                    // removal started by removeAlarm.
                    AlarmTemplate alarm = (AlarmTemplate) msg.obj;
                    alarms.remove(alarm);
                    adapter.removeAlarm(alarm, true);
                    LogUtils.debugWithTag("!!!!!!!!!!!!!", "删除执行了吗？");
                    if (!scrollBehavior.isExpanded()) {
                        adapter.notifyDataSetChanged();
                        settleLayout();
                    } else {
                        listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        }, 600);
                    }

                    updateEmptyView();

                    break;
                // arg1 carries the insert index computed after merging, and obj carries the day's
                // alarms to add to the adapter.
                case JUMP_TO_ALARM_DONE://跳转过来的
                    adapter.addAlarms((List<AlarmTemplate>) msg.obj);
                    isJumping = true;
                    targetPosition = msg.arg1;
                    scrollToPosition(msg.arg1);
                    break;
                // Replaces the adapter contents. Only the refresh task sends this, and only when
                // the list was empty before the refresh.
                case REFRESH_DONE:
                    adapter.resetAlarms((List<AlarmTemplate>) msg.obj);
                    listView.finishRefresh();
                    updateEmptyView();
                    break;
            }

        }
    };

    /**
     * 滚动到指定的位置
     */
    private void scrollToPosition(int position) {
        // Picks one of three cases. A target at or above the first visible item jumps directly. A
        // target inside the visible range scrolls by its child's top; for example, with items 3 to
        // 6 visible and target 5, the list scrolls by item 5's top. A target past the last visible
        // item jumps, then is corrected once scrolling goes idle.
        int firstItem = layoutManager.findFirstVisibleItemPosition();
        int lastItem = layoutManager.findLastVisibleItemPosition();

        LogUtils.debugWithTag("!!!!!!!!!!!", "firstItem = " + firstItem + ", lastItem = " + lastItem + ", n = " + position);
        //第一个可见的位置后 的项都是在当前页面可见的，直接滚动即可
        if (position <= firstItem) {
            listView.jumpToPosition(position);
        } else if (position <= lastItem) {
            // Safe to use without a null check because the position lies within the visible range
            // just read.
            View view = layoutManager.findViewByPosition(position);
            listView.scrollByOffset(view.getTop());
        } else {

            listView.jumpToPosition(position);

            //在重新布局后再次滚动准滚的位置

            needScrollToPosition = true;
        }
        // Requests a layout so that the stacking layout manager places its children again after
        // the jump or scroll.
        layoutManager.requestLayout();
    }

    //绑定组件
    private void bindViews(View view) {

        // Must run after onCreate because it reads today, and before loadInitialData, which needs
        // listView.
        contentView = view;
        emptyView = view.findViewById(R.id.fragment_main_empty_view);

        weekView = view.findViewById(R.id.week_calendar);
        // Calendar.MONTH is zero-based while the calendar views take 1-based months, hence the +1.
        // onMonthChanged subtracts 1 when going back.
        weekView.setDate(today.get(Calendar.YEAR),
                today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        weekView.setDPDecor(new DayMarkDrawer());      // mark卡片

        //选择月视图
        monthView = view.findViewById(R.id.month_calendar);
        monthView.setDate(today.get(Calendar.YEAR),
                today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        monthView.setDPDecor(new DayMarkDrawer());    // mark卡片

        listView = view.findViewById(R.id.activity_main_rv_list);

        rootLayout = view.findViewById(R.id.fragment_main_root_view);

        weekTitleLayout = view.findViewById(R.id.layout_calendar_alarm_ll_week);

        // The behavior comes from monthView's CoordinatorLayout params, so the layout must attach
        // a MonthViewScrollingBehavior there or the cast fails.
        @SuppressWarnings("unchecked")
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) monthView.getLayoutParams();
        scrollBehavior = (MonthViewScrollingBehavior) lp.getBehavior();

        listView.setChildDrawingOrder();
        listView.setSwipeRefreshColors(0xFF35B1F4);

        listView.addOnScrollListener(scrollListener);

        // State 0 is the state onCollapsed sets, and state 1 is the state onExpanded sets.
        scrollBehavior.setState(0);

    }

    /**
     * Adds only alarms not already present by equals, then re-sorts with this fragment's
     * comparator. An empty input still re-sorts the list.
     */
    private void mergeAlarms(List<AlarmTemplate> alarmList) {

        for (AlarmTemplate alarmTemplate : alarmList) {
            if (!alarms.contains(alarmTemplate)) {
                alarms.add(alarmTemplate);
            }
        }

        alarms =  CommonUtils.sortAlarms(alarms, this);

    }

    //查找与指定日期相同的第一个闹钟的位置
    private int findAlarmIndex(long time) {
        // Returns the first alarm whose alarmDate exactly equals time, or -1 when none does. No
        // day rounding is applied here.
        int index = -1;
        int size = alarms.size();
        for (int i = 0; i < size; i ++) {
            if (alarms.get(i).alarmDate == time) {
                index = i;
                break;
            }
        }
        return index;
    }


    //因为加入的是平面的alarm， 所以没有多余的alarm_id 判断，因此要根据时间确定该插入的位置
    private int findInsertIndex(long jumpTime) {

        // Finds where time belongs in the sorted list. For example, with dates 10, 20 and 30: 5
        // gives 0, 20 gives 1, 25 gives 2 because 20 < 25 < 30, and 40 gives 3. An empty list
        // always gives 0.
        int insertIndex = 0;
        if (alarms.size() != 0) {
            LogUtils.debugWithTag("!!!!!!!!!!!!!!!", "第一个 = " + alarms.get(0).alarmDate + ", time = " + jumpTime);
            if (alarms.get(0).alarmDate >= jumpTime) {//和第一个相等或比第一个小
                insertIndex = 0;
            } else if (alarms.get(alarms.size() - 1).alarmDate > jumpTime) {//十分夹在两个值中间，确定位置
                int size = alarms.size();
                for (int i = 0; i <size; i ++) {
                    if (alarms.get(i).alarmDate == jumpTime) {
                        insertIndex = i;
                        break;
                    }

                    if ((alarms.get(i).alarmDate < jumpTime) && ((i + 1 < alarms.size()) && alarms.get(i + 1).alarmDate > jumpTime)){
                        insertIndex = i + 1;
                        break;
                    }
                }
            } else {//说明是在最低端
                insertIndex = alarms.size();
            }
        }
        return insertIndex;
    }

    /**
     * Stores the task in pendingTask and posts it, so the jump runs after any work already queued
     * on the handler.
     */
    private void postDateTask(Calendar calendar) {
        pendingTask = new AlarmTask(ALARM_LOAD_TASK, calendar);
        handler.post(pendingTask);
    }

    //载入初始数据
    private void loadInitialData() {
        // These four registrations are removed in onDestroy. Each notifier then calls back into
        // this fragment.
        AlarmDataNotifier.getInstance().addListener(this);
        AlarmCache.getInstance().addListener(this);
        AlarmStateNotifier.getInstance().addListener(this);
        AlarmNotificationManager.getInstance().addListener(this);
        dotAnimator = new FlyAnimator();
        settings = new PreferenceHelper(getContext());

        layoutManager = new StackLayoutManager(getActivity());
        listView.setLayoutManager(layoutManager);
        listView.setItemAnimator();
        adapter = new AlarmAdapter(getActivity(), listView.getRecyclerView());
        listView.setAdapter(adapter);

        // Loads the first page of 20 enabled alarms that are not unplanned events, starting at
        // olderPage × 20, which is 0 on first load.
        alarms = AlarmTemplateDao.queryPage(getActivity().getContentResolver(),
                true, 20, olderPage * 20,
                "un_plan_event = 0 and enabled = 1 ", new String[0]);
        adapter.setAlarms(alarms);

        Collections.sort(alarms, this);

        updateEmptyView();

        // Event dots load asynchronously through the handler, so the calendars show no dots until
        // LOAD_DOTS_DONE arrives.
        pendingTask = new AlarmTask(LOAD_DOTS_TASK);
        handler.post(pendingTask);

        // Both selections start at the creation-time date held in today.
        selectedMonth = today.get(Calendar.MONTH);
        selectedDay = today.get(Calendar.DAY_OF_MONTH);

        ((MainActivity) getActivity()).updateTitle(today);

    }

    /**
     * The empty view shows only when the adapter reports exactly one item. A count of zero, or of
     * two or more, hides it.
     */
    private void updateEmptyView() {
        if (adapter.getItemCount() == 1) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Needs adapter and layoutManager, which exist only after loadInitialData. Each listener
     * target is this fragment.
     */
    private void bindListeners() {

        monthView.setOnDatePickedListener(this);
        weekView.setOnDatePickedListener(this);
        monthView.setOnMonthViewChangeListener(this);
        weekView.setOnWeekViewChangeListener(this);

        monthView.setOnMonthDateClickListener(this);
        weekView.setOnWeekClickListener(this);

        weekTitleLayout.setOnWeekTitleSlideListener(this);
        adapter.setListener(this);
        listView.setLoadMoreAction(this);
        listView.setRefreshAction(this);


        scrollBehavior.setScrollListener(this);
        layoutManager.setListener(this);
    }

    /**
     * 重置滚动
     */
    private void resetItemTransforms() {
        // Animates every attached child back to no translation and full scale over 200 ms. Nothing
        // happens if the RecyclerView is absent.
        RecyclerView rv = listView.getRecyclerView();
        if (rv != null) {
            for (int i = 0; i < rv.getChildCount(); i++) {
                ViewCompat.animate(rv.getChildAt(i)).translationX(0f).translationY(0f)
                        .scaleX(1f).scaleY(1f).setDuration(200).start();
            }
        }
    }

    /**
     * Updates the empty view now and reloads event dots after 100 ms, which lets list changes land
     * first.
     */
    private void scheduleRefresh() {
        updateEmptyView();
        pendingTask = new AlarmTask(LOAD_DOTS_TASK);
        handler.postDelayed(pendingTask, 100L);
    }

    /**
     * 校准滑动的位置 校准为堆叠状态
     */
    private void settleLayout() {
        // Relays the children into the stack only when not expanded. In the expanded state the
        // call does nothing.
        if (!scrollBehavior.isExpanded()) {
            layoutManager.relayoutChildren();
        }
    }

    /**
     * Clears first, so a detached fragment ends up with no dots. The query includes disabled
     * alarms. Duplicate days are removed with List.contains, which relies on Calendar.equals.
     */
    private void reloadEventDates() {
        eventDates.clear();
        if (getActivity() != null) {
            List<AlarmTemplate> alarms = AlarmTemplateDao.query(getActivity().getContentResolver(),
                    "un_plan_event = 0 ", new String[0]);

            if (alarms != null && alarms.size() > 0) {
                for (AlarmTemplate alarm : alarms) {
                    // Converts each alarmDate to its day calendar, so several alarms on one day
                    // produce a single dot.
                    if (!eventDates.contains(DateUtils2.toDayCalendar(alarm.alarmDate))) {
                        eventDates.add(DateUtils2.toDayCalendar(alarm.alarmDate));
                    }
                }
            }
        }
    }

    /**
     * The alarm that pull-to-refresh pages back from. With none selected, the first alarm becomes
     * it and the page count starts again, so each later pull takes the next page before it.
     */
    private int findSelectedIndex() {

        // Only REFRESH_DATA_TASK calls this, and only after checking that the list is not empty.
        // With an empty list, get(0) would throw IndexOutOfBoundsException.
        int size = alarms.size();
        for (int i = 0; i < size; i++) {
            if (alarms.get(i).selected) {
                return i;
            }
        }
        alarms.get(0).selected = true;
        newerPage = 0;
        return 0;
    }

    /**
     * Asks each attached CountDownViewHolder to redraw its countdown. Other holder types are
     * skipped. onResume and the minute tick both call it.
     */
    private void refreshVisibleItems() {
        if(listView != null) {
            RecyclerView rv = listView.getRecyclerView();
            for (int i = 0; i < rv.getChildCount(); i++) {
                RecyclerView.ViewHolder vh = rv.getChildViewHolder(rv.getChildAt(i));
                if (vh != null && vh instanceof CountDownViewHolder) {
                    CountDownViewHolder cd = (CountDownViewHolder) vh;
                    if (cd != null) {
                        cd.updateCountDown();
                    }
                }
            }
        }
    }



    /**
     * Orders by alarmDate in units of 100,000 ms, then by hour, then by minute. For example, dates
     * one day apart (86,400,000 ms) give 864. Dates under 100,000 ms apart count as equal, so 7:30
     * against 7:45 gives -15.
     */
    public int compareAlarms(AlarmTemplate a, AlarmTemplate b) {

        // Integer division truncates toward zero, so a difference of -99,999 ms also yields 0 and
        // falls through to the hour and minute comparison.
        int diff = (int) ((a.alarmDate - b.alarmDate) / 100000);
        if (diff == 0) {
            if(a.hour - b.hour == 0)
                diff = a.minutes - b.minutes;
            else
                diff = a.hour - b.hour;
        }

        return diff;

    }

    /**
     * Chooses a refresh path from three flags: whether the header is expanded, whether a calendar
     * jump is in progress, and whether the user is returning from the edit screen.
     */
    @Override
    public void onDataLoaded() {
        LogUtils.debugWithTag("!!!!!!!!!!!!!!!!", "点击月日历执行3");
        //当筛选完毕之后
        if (!scrollBehavior.isExpanded() && !isJumping) {
            // Not expanded and not jumping: redraw, then restack after 100 ms so that the new
            // children exist first.
            adapter.notifyDataSetChanged();
            LogUtils.debugWithTag("!!!!!!!!!!!!!!", "堆叠更新");
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    settleLayout();
                }
            }, 100);

        } else if (scrollBehavior.isExpanded() && !isJumping){
            LogUtils.debugWithTag("!!!!!!!!!!!!!!!!!", "日历关闭下拉刷新" + alarms.size());
            adapter.notifyDataSetChanged();
            // A load-more or return from edit clears both flags and returns early. This skips the
            // jump back to targetPosition and also skips scheduleRefresh.
            if (loadingMore || returningFromEdit) {
                loadingMore = false;
                returningFromEdit = false;
                //到某一个地方的,终止
                return;
            }
            // Restores the remembered item after the expanded list is redrawn.
            if (targetPosition != -1 && !loadingMore) {
                scrollToPosition(targetPosition);
            }

        } else if (!scrollBehavior.isExpanded() && returningFromEdit) {

            // Reached only while isJumping is true, because the not-expanded and not-jumping case
            // is handled by the first branch.
            returningFromEdit = false;

            adapter.notifyDataSetChanged();
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    settleLayout();
                }
            }, 100);

        } else {
            LogUtils.debugWithTag("!!!!!!!!!!!!!!!!!!!", "更新执行了》》》。。。");
            // Remaining cases: expanded while jumping, or not expanded while jumping and not
            // returning from edit.
            layoutManager.resetTransforms();
            layoutManager.requestLayout();
        }

        // Every path except the early return refreshes the empty view and the event dots.
        scheduleRefresh();
    }

    /**
     * Drives the stack while the header is dragged. The first move of a gesture pins the list to
     * targetPosition, and every later move passes its offset to the layout manager.
     */
    @Override
    public void onHeaderScrolled(float offset, float velocity) {
        //因为 当拖动时主列表不管怎么移动都回滚动到最上层位置
        //所以需要记住当前的位置从0开始

        if (skipNextMove && Math.abs(offset) <= 4) {//滑动而引起的移动
            // Clears the flag even when the skipped move is the only one, so only a single small
            // move is ever ignored.
            skipNextMove = false;
            return;
        }


        // Ignored while the list is settling, so a running fling does not fight the drag. The
        // drawer stays locked until onHeaderSettling unlocks it.
        if (offset != 0 && listView.getScrollState() != RecyclerView.SCROLL_STATE_SETTLING) {

            ((MainActivity) getActivity()).lockDrawer();

            // Once per gesture: if the target is attached but is not the first visible item, the
            // first visible item becomes the target. The list is then scrolled so the target is at
            // the top.
            if (firstMove) {
                firstMove = false;
                slidUp = false;
                if (targetPosition != -1) {

                    View firstChild = layoutManager.getChildAt(0);
                    int firstTop = firstChild.getTop();


                    View targetView = layoutManager.findViewByPosition(targetPosition);
                    if (targetView != null) {

                        int targetTop = targetView.getTop();
                        int firstVisible = layoutManager.findFirstVisibleItemPosition();
                        if (targetPosition != firstVisible) {
                            targetPosition = firstVisible;
                        }
                        LogUtils.debugWithTag("!!!!!!!!!!!!!!", "移动到指定位置 = " + targetPosition + ", top = " + firstTop + ", top1 = " + targetTop +
                            ", firstVisibleItemPosition = " + firstVisible);

                    }

                    layoutManager.scrollToPositionWithOffset(targetPosition, 0);
                }
            }

            // Passes the raw offset and velocity to the stack for its drag transforms.
            layoutManager.onDragProgress(offset, velocity);

        }
    }

    /**
     * Normalizes percent and goUp before releasing the stack. For example, percent 0.4, goUp true
     * and velocity 1.2 become percent 1.2 and goUp false.
     */
    @Override
    public void onHeaderSettling(float percent, float velocity, boolean goUp) {

        LogUtils.debugWithTag("!!!!!!!!!!!!!!", "移动结束 " + percent + ", moveDown = " + goUp);
        ((MainActivity) getActivity()).unlockDrawer();

        // A zero percent while going down takes the velocity as percent. A zero percent while
        // going up is left unchanged.
        if (percent == 0 && !goUp) {
            percent = velocity;
            goUp = false;
        } else if (percent == 0 && goUp) {
            percent = 0;
            goUp = true;
        }

        if (percent > 0 && goUp) {
            percent = velocity;
            goUp = false;
        }

        //向上移动
        if (percent != velocity || !goUp) {
            // Skipped only when percent equals velocity while going up. For example, percent 0,
            // goUp true and velocity 0 release nothing.
            layoutManager.animateRelease(percent, velocity, goUp);
        }
    }

    /**
     * month is 1-based. For example, if selectedMonth is 2 (March) and month is 3, the day stays
     * selectedDay; month 4 gives April 1.
     */
    @Override
    public void onMonthChanged(int year, int month) {

        Calendar newDate = Calendar.getInstance();
        newDate.set(Calendar.YEAR, year);
        newDate.set(Calendar.MONTH, month - 1);

        // Compares against the zero-based selectedMonth, so the selected day is kept only in the
        // month where it was picked.
        if (selectedMonth == (month - 1)) {
            newDate.set(Calendar.DAY_OF_MONTH , selectedDay);
        } else {
            newDate.set(Calendar.DAY_OF_MONTH , 1);
        }

        ((MainActivity) getActivity()).updateTitle(newDate);
        ((MainActivity) getActivity()).setCurrentDate(newDate);

        // 因为拖动月视图没有点击到，因此如果需要到新的月份中的话 需要选择某一天
        monthView.setDefaultSelect(newDate);
        weekView.setDefaultSelect(newDate);

        scrollBehavior.setState(0);
    }

    /**
     * Builds the first day of the slid-to month and tells the month view which week line to show.
     * State 1 then matches the expanded state.
     */
    @Override
    public void onWeekSlideSelected(int year, int month, int lineCount, int week) {

        weekView.setVisibility(View.VISIBLE);
        Calendar newDate = Calendar.getInstance();
        // The day is set to 1 before the month changes, so a current day such as the 31st cannot
        // roll into the following month.
        newDate.set(Calendar.DAY_OF_MONTH, 1);
        newDate.set(Calendar.YEAR, year);
        newDate.set(Calendar.MONTH, month - 1);

        ((MainActivity) getActivity()).updateTitle(newDate);
        ((MainActivity) getActivity()).setCurrentDate(newDate);

        LogUtils.debugWithTag("!!!!!!!!!!!!!!!", "滑动星期选择 = " + month + ", lineCount = " + lineCount + ", week = " + week);

        monthView.setLine(week);
        monthView.setDefaultSelect(newDate);

        scrollBehavior.setState(1);
    }


    /**
     * Inserts into the working list at the given position, then scrolls to it 400 ms later, after
     * the adapter has redrawn.
     */
    @Override
    public void onItemInserted(final int position, AlarmTemplate template) {
        alarms.add(position, template);

        // When expanded, the list scrolls normally. Otherwise the header collapses, the stack
        // expands, the week view shows, and the list jumps directly.
        if (scrollBehavior.isExpanded()) {
            adapter.notifyDataSetChanged();

            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    targetPosition = position;
                    scrollToPosition(targetPosition);
                }
            }, 400);

        } else {
            adapter.notifyDataSetChanged();
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutManager.requestLayout();
                    scrollBehavior.collapse();
                    layoutManager.animateExpand();
                    weekView.setVisibility(View.VISIBLE);
                    targetPosition = position;
                    listView.jumpToPosition(position);
                }
            }, 400);

        }

        scheduleRefresh();

    }

    /**
     * Reloads the alarm by id and replaces the matching list entry. If the id is missing from the
     * database or from the list, nothing changes.
     */
    @Override
    public void onAlarmUpdated(long id) {
        LogUtils.debugWithTag("!!!!!!!!!!!!", "id == " + id);
        if(adapter == null) return;

        // Runs before the list search, so a database row that no longer exists leaves pos at -1.
        AlarmTemplate alarmTemplate = AlarmTemplateDao.findById(getActivity().getContentResolver(), id);
        LogUtils.debugWithTag("!!!!!!!!!!!!!!!!!", "alarm == " + alarmTemplate);
        int pos = -1;
        if (alarmTemplate != null) {

            int size = alarms.size();

            for (int i = 0; i < size; i ++) {
                if (alarms.get(i).id == id) {
                    pos = i;
                    break;
                }
            }
        }

        // Replaces the entry in both the working list and the adapter, so they stay at the same
        // index.
        if (pos != -1) {
            LogUtils.debugWithTag("!!!!!!!!!!!!!!", "更新的position = " + pos);
            alarms.set(pos, alarmTemplate);
            adapter.replaceAlarm(pos, alarmTemplate);
            adapter.notifyDataSetChanged();
            //更新完成
            if (!scrollBehavior.isExpanded()) {
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        settleLayout();
                    }
                }, 50);
            } else {
                // When expanded, the layout is reset right away instead of being restacked after a
                // delay.
                layoutManager.resetLayout();
            }


            //重新按照时间排序
            pendingTask = new AlarmTask(SORT_ALARMS_TASK);
            // Re-sorts afterwards because the update may have moved the alarm's date or time.
            handler.post(pendingTask);
        }
    }


    /**
     * Ignored in Main mode and when detached. Otherwise the alarm goes to the adapter and a sort
     * is posted.
     */
    @Override
    public void onAlarmAdded(AlarmTemplate alarm) {

        if (getActivity() == null) return;
        if(getActivity() != null) {
            if (((MainActivity) getActivity()).getMode() == MainActivity.Mode.Main) return;
        }

        // pendingTask is overwritten below, but both posted tasks still run in order: sort first,
        // then dots.
        if (adapter != null) {
            adapter.addAlarm(alarm);

            pendingTask = new AlarmTask(SORT_ALARMS_TASK);

            handler.post(pendingTask);
        }

        updateEmptyView();
        //这里给eventDates 添加，因为这里是最新添加的，因此一定会处在屏幕可视区域，即使没在可视区域也没关系
        pendingTask = new AlarmTask(LOAD_DOTS_TASK);

        handler.post(pendingTask);
    }

    /**
     * Ignored in Event mode.
     */
    @Override
    public void onAlarmRemoved(AlarmTemplate alarm) {

        // The removal message is queued, while the event dates are rebuilt right now. Both
        // messages are then handled in order after this call returns.
        if (getActivity() == null || ((MainActivity) getActivity()).getMode() == MainActivity.Mode.Event) {
            return;
        }
        //更新堆叠的位置
        handler.sendMessage(handler.obtainMessage(REMOVE_ALARM_DONE, alarm));
        reloadEventDates();
        handler.sendEmptyMessage(LOAD_DOTS_DONE);

    }

    /**
     *  选择日期的时候,收缩
     */
    @Override
    public void onMonthDateClick(Calendar date) {
        // Always selects the date in the week view. The collapse steps and the saving of the
        // selection run only when the header is not expanded.
        LogUtils.debugWithTag("!!!!!!!!!!!!!!!!", "点击月日历执行0");
        weekView.setSelectDate(date);

        //如果是在月展开状态而且是在选择月视图的时候，那么就要活动到头部
        if (!scrollBehavior.isExpanded()) {
            // Makes the scroll listener reset item transforms until the list goes idle. Calling
            // resetItemTransforms here straightens items that are already drawn.
            expandingMonth = true;
            LogUtils.debugWithTag("!!!!!!!!!!!!!!!!", "点击月日历执行1");
            resetItemTransforms();

            scrollBehavior.setState(0);
            scrollBehavior.collapseAnimated(300);
            weekView.setVisibility(View.VISIBLE);
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                }

            }, 40);
            // Saves the selection so that onMonthChanged can restore the day later.
            selectedMonth  = date.get(Calendar.MONTH);
            selectedDay = date.get(Calendar.DAY_OF_MONTH);
        }
    }

    /**
     * Clearing isJumping lets onDataLoaded reposition again until the jump posted here reports
     * back.
     */
    @Override
    public void onWeekDateClick(final Calendar date) {
        ((MainActivity) getActivity()).setCurrentDate(date);
        isJumping = false;
        // When expanded, the jump task posts now. Otherwise it waits 400 ms for the calendar to
        // collapse.
        if (scrollBehavior.isExpanded()) {
            LogUtils.debugWithTag("!!!!!!!!!!!!!!!!", "日历收缩点击");
            postDateTask(date);
        } else {
            //等待日历收缩后再跳转
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    postDateTask(date);
                }
            }, 400);
        }
    }


    /**
     * Raw Comparator used by Collections.sort and sortAlarms. Both arguments must be
     * AlarmTemplate, or the cast throws ClassCastException.
     */
    @Override
    public int compare(Object a, Object b) {
        return compareAlarms((AlarmTemplate) a, (AlarmTemplate) b);
    }

    /**
     * One runnable type for every background step, selected by type. The calendar field is used
     * only by ALARM_LOAD_TASK, and the template field only by MOVE_TO_TARGET_TASK.
     */
    private class AlarmTask implements Runnable {

        int type;
        AlarmTemplate template;
        Calendar calendar;

        public AlarmTask(int type) {
            this.type = type;
        }

        AlarmTask(int type, AlarmTemplate template) {
            this.type = type;
            this.template = template;
            LogUtils.debugWithTag("!!!!!!!!!!!!!", "设置类型 == " + this.type);
        }

        public AlarmTask(int type, Calendar calendar) {
            this.type = type;
            this.calendar = calendar;
        }

        @Override
        public void run() {
            LogUtils.debugWithTag("!!!!!!!!!!!!!!!", "执行啊啊啊 " + type);
            switch (type) {
                case ALARM_LOAD_TASK://跳转到日历对应的位置上
                    // Rounds the chosen date to its day start. The index lookup then needs an
                    // alarmDate exactly equal to that instant.
                    long time = DateUtils2.getDayStart(calendar).getTimeInMillis();
                    int position = findAlarmIndex(time);

                    if (position != -1) {

                        //查询指定日期的alarm
                        List<AlarmTemplate> alarms = AlarmTemplateDao.queryByDate(getActivity().getContentResolver(), time);

                        //判断时间集合是否和当前界面中的集合相同
                        if (AlarmListFragment.this.alarms.containsAll(alarms)) {
                            // When every alarm of that day is already in the list, the handler
                            // scrolls straight to the index found, without touching the adapter.
                            LogUtils.debugWithTag("!!!!!!!!!!!!!!!", "全部包含跳转到 = " + position);
                            handler.sendMessage(handler.obtainMessage(ALARM_LOAD_DONE, position));
                            return;
                        }

                        // Otherwise the day's alarms are merged and the index is recomputed in the
                        // re-sorted list.
                        mergeAlarms(alarms);//保存收集的闹钟
                        position = findInsertIndex(time);
                        LogUtils.debugWithTag("!!!!!!!!!!!!!!!", "不全部包含 跳转到 = " + position);

                        handler.sendMessage(handler.obtainMessage(JUMP_TO_ALARM_DONE, position, 0, alarms));

                    } else {
                        // With no exact match, the day's alarms are appended without removing
                        // duplicates and then sorted. If the day has none, no message is sent and
                        // the list stays where it is.
                        List<AlarmTemplate> alarms = AlarmTemplateDao.queryByDate(getActivity().getContentResolver(), time);
                        if (alarms != null && alarms.size() > 0) {
                            AlarmListFragment.this.alarms.addAll(alarms);

                            AlarmListFragment.this.alarms = CommonUtils.sortAlarms(AlarmListFragment.this.alarms, AlarmListFragment.this);

                            position = findInsertIndex(time);
                            handler.sendMessage(handler.obtainMessage(JUMP_TO_ALARM_DONE, position, 0, alarms));
                        }
                    }

                    break;
                case LOAD_DOTS_TASK:
                    reloadEventDates();
                    handler.sendEmptyMessage(LOAD_DOTS_DONE);
                    break;
                case REFRESH_DATA_TASK://刚加载完毕或刷新数据 刷新几个小的，并且不滚动到顶部
                    // With a list, the refresh pages from the selected alarm's date, or from the
                    // first alarm, which is then marked selected. With an empty list, the refresh
                    // loads an unfiltered page and replaces the adapter.
                    if (AlarmListFragment.this.alarms.size() > 0) {
                        int selectedIndex = findSelectedIndex();
                        long selectedTime = AlarmListFragment.this.alarms.get(selectedIndex).alarmDate;

                        //获得当前最新的数据
                        List<AlarmTemplate> alarms = AlarmTemplateDao.queryPage(getActivity().getContentResolver(), false,
                                20, newerPage * 20, "un_plan_event = 0 and alarm_date <= " + selectedTime, new String[0]);

                        // Merges before sending, so the working list holds the new page by the
                        // time the adapter receives it.
                        mergeAlarms(alarms);

                        loadMode = 1;
                        handler.sendMessage(handler.obtainMessage(ADD_ALARMS_DONE, alarms));

                        // The page counter advances only on a non-empty page, so an empty result
                        // asks for the same page again on the next pull.
                        if (alarms.size() > 0) {
                            newerPage ++;
                        }

                    } else {
                        List<AlarmTemplate> alarms = AlarmTemplateDao.queryPage(getActivity().getContentResolver(), false,
                                20, newerPage * 20, "un_plan_event = 0 ", new String[0]);

                        mergeAlarms(alarms);

                        loadMode = 1;
                        handler.sendMessage(handler.obtainMessage(REFRESH_DONE, alarms));

                        if (alarms.size() > 0) {
                            newerPage ++;
                        }
                    }

                    break;
                case SORT_ALARMS_TASK:
                    // Here alarms is the outer field, because no local list is declared in this
                    // branch.
                    alarms = CommonUtils.sortAlarms(alarms, AlarmListFragment.this);
                    break;
                case LOAD_MORE_TASK://当手指向上被拉起的时候加载
                    // Pages onward from the last alarm's time at offset olderPage × 20. An empty
                    // list does nothing, and then no ADD_ALARMS_DONE is sent.
                    if (AlarmListFragment.this.alarms.size() > 0) {

                        AlarmTemplate lastAlarm = AlarmListFragment.this.alarms.get(AlarmListFragment.this.alarms.size() - 1);

                        if (lastAlarm != null) {

                            long lastTime = lastAlarm.alarmDate;
                            List<AlarmTemplate> alarms = AlarmTemplateDao.queryPage(getActivity().getContentResolver(), true,
                                    20, olderPage * 20,
                                    "un_plan_event = 0 and time >= ?", new String[]{String.valueOf(lastAlarm.time)});

                            mergeAlarms(alarms);

                            //判断是否还加载更多
                            if (alarms != null && alarms.size() > 0 && !AlarmListFragment.this.alarms.containsAll(alarms)) {
                                olderPage ++;
                                loadMode = 2;
                            } else {
                                loadMode = 3;
                            }

                            // The page is sent even when loadMode is 3, so the adapter receives
                            // whatever the query returned.
                            handler.sendMessage(handler.obtainMessage(ADD_ALARMS_DONE, alarms));
                        }
                    }
                    break;
                case MOVE_TO_TARGET_TASK:
                    // Sorts first so that indexOf returns the position after sorting. With the
                    // alarm at index 4, the list scrolls there after 300 ms unless it is the alarm
                    // just edited at the same date and time.
                    alarms = CommonUtils.sortAlarms(alarms, AlarmListFragment.this);
                    int index = AlarmListFragment.this.alarms.indexOf(template);
                    if (lastEditedAlarm != null && lastEditedAlarm.alarmDate == template.alarmDate && lastEditedAlarm.hour == template.hour
                            && lastEditedAlarm.minutes == template.minutes) {
                        lastEditedAlarm = null;
                    } else {
                        //滚动到指定的位置
                        handler.sendMessageDelayed(handler.obtainMessage(ALARM_LOAD_DONE, index), 300);
                    }
                    break;
            }

        }
    }

    /**
     * Set when an alarm is opened for editing. onDataLoaded clears it and uses it to skip the jump
     * back to targetPosition.
     */
    private boolean returningFromEdit;

    /**
     * An enabled planned alarm is updated in place and then scrolled to. An alarm switched to an
     * unplanned event is removed, its system alarm cancelled, and a dot animation flies to the
     * event icon.
     */
    @Override
    public void onAlarmSwitched(AlarmTemplate alarm) {

        if (adapter == null) return;

        if (getActivity() == null) return;

        // Expired planned alarms are ignored.
        if ( alarm.expired && !alarm.unPlanEvent) {
            return;
        }

        int pos = -1;

        int size = alarms.size();
        for (int i = 0; i < size; i ++) {
            // Ids of -1 never match, so unsaved templates are not treated as the same alarm.
            if (alarms.get(i).id != -1 && alarms.get(i).id == alarm.id) {
                pos = i;
                break;
            }
        }

        //当打开闹钟的时候
        if (!alarm.unPlanEvent) {
            // An alarm not in the list goes only to the adapter, and no move task is posted for
            // it.
            if (pos == -1) {
                adapter.addAlarm(alarm);
                return;
            }

            if (pos <= alarms.size() - 1 && pos != -1) {
                alarms.set(pos, alarm);
                adapter.replaceAlarm(pos, alarm);
            }

            // The move task later sorts the list and scrolls to the alarm's new index.
            pendingTask = new AlarmTask(MOVE_TO_TARGET_TASK, alarm);
            handler.post(pendingTask);

        } else if (pos != -1) {

            //关闭的闹钟
            alarms.remove(alarm);
            // false is passed here, while REMOVE_ALARM_DONE passes true.
            adapter.removeAlarm(alarm, false);
            LogUtils.debugWithTag("!!!!!!!!!!!!!!!!", "mAlarms.szie = " + alarms.size());
            updateEmptyView();
            //移除手机的闹钟
            AlarmStateManager.cancelAlarm(getActivity(), alarm.id);
            // Cancels the alarm scheduled with the system and notifies state listeners with the
            // switched template.
            AlarmStateNotifier.getInstance().notifyStateChanged(alarm);

            // The fly animation and the later refresh run only if the row is still attached.
            // Otherwise only the removal above takes effect.
            View view = layoutManager.findViewByPosition(pos);
            if (view != null) {
                final int top = view.getTop();
                final int height = view.getHeight();
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Flies from the row's centre to a point 30 dp from the right edge and 20
                        // dp down. For example, with width 1080, top 300 and height 200, it starts
                        // at (540, 400).
                        dotAnimator.flyToTarget(getContext(), rootLayout, listView, rootLayout.getWidth() / 2,
                                top + height / 2, rootLayout.getWidth() - ScreenUtils.dpToPx(30f), ScreenUtils.dpToPx(20f));

                        ((MainActivity) getActivity()).showEventDot();
                        // Persists the event dot so that it can be shown again later.
                        settings.saveBoolean("event_dot_show", true);

                        // When expanded, the redraw waits 330 ms. Otherwise the stack is reset,
                        // redrawn and collapsed at once.
                        if (scrollBehavior.isExpanded()) {
                            LogUtils.debugWithTag("!!!!!!!!!!!!!", "直接刷新");
                            listView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                    layoutManager.requestLayout();
                                }
                            }, 330);
                        } else {

                            LogUtils.debugWithTag("!!!!!!!!!!!!!", "堆叠刷新");
                            layoutManager.resetLayout();
                            adapter.notifyDataSetChanged();
                            scrollBehavior.collapse();

                        }
                        scheduleRefresh();
                    }
                }, 600);

            }

        } else {
            ((MainActivity) getActivity()).showEventMode();
        }
    }

    /**
     * Records the alarm and the return-from-edit state before opening the editor. onDataLoaded and
     * MOVE_TO_TARGET_TASK then consume them. A null template is ignored.
     */
    @Override
    public void onItemClicked(AlarmTemplate template) {

        if (template != null) {
            returningFromEdit = true;
            lastEditedAlarm = template;
            Intent intent = ActivityLauncher.buildIntent(getActivity(), EditActivity.class, template);
            startActivity(intent);
        }
    }

    /**
     * When no callback is set, onCollapsed and onExpanded report to MainActivity instead.
     */
    public void setCallback(ScrollCallback callback) {
        LogUtils.debugWithTag("!!!!!!!!!!!!!!!!", "设置接口");
        this.callback = callback;
    }


    /**
     * Does nothing before bindViews has run.
     */
    public void updateCalendars(Calendar calendar) {
        LogUtils.debugWithTag("!!!!!!!!!!!!!!!!!!", "mMonthView = " + monthView);
        if (monthView != null && weekView != null) {
            //这里要改变当前的日期
            monthView.changeDate(calendar);
            weekView.changeDate(calendar);
        }
    }

    /**
     * Selects the picked date in the month view and arms skipNextMove, since picking can cause a
     * small header offset.
     */
    @Override
    public void onDatePicked(Calendar date, int type, int count) {

        monthView.setSelectDate(date);
        ((MainActivity) getActivity()).updateTitle(date);
        // onHeaderScrolled consumes this for a single move of four pixels or less.
        skipNextMove = true;

    }

    /**
     * Returns the measured height once the view exists, or a dp fallback before bindViews. The
     * same applies to the week and title heights below.
     */
    public int getMonthHeight() {
        return monthView != null ? monthView.getHeight() : ScreenUtils.dpToPx(253);
    }

    /**
     * Handles pulls only when not expanded, and locks the drawer until a settle or state change
     * unlocks it.
     */
    @Override
    public void onHeaderDragged(float percent, float velocity) {

        //停止状态才可以拖动
        if (!scrollBehavior.isExpanded()) {
            ((MainActivity) getActivity()).lockDrawer();
            LogUtils.debugWithTag("!!!!!!!!!!!!", "向上移动 = " + percent);
            layoutManager.onPullProgress(percent, velocity);
        }
    }

    /**
     * Resets the gesture state so that the next drag realigns the list, and unlocks the drawer
     * locked during the drag.
     */
    @Override
    public void onCollapsed() {

        scrollBehavior.setState(0);
        wasExpanded = false;
        ((MainActivity) getActivity()).unlockDrawer();
        // The next onHeaderScrolled is treated as the first move of a new gesture.
        firstMove = true;
        slidUp = false;
        if (callback != null) {
            callback.onSlideDownDone();
        } else {
            ((MainActivity) getActivity()).onSlideDownDone();
        }
    }

    /**
     * Marks the list as slid up, records state 1, and unlocks the drawer locked during the drag.
     */
    @Override
    public void onExpanded() {
        LogUtils.debugWithTag("!!!!!!!!!!!!!!", "向上移动结束");
        slidUp = true;
        firstMove = true;
        scrollBehavior.setState(1);

        ((MainActivity) getActivity()).unlockDrawer();
        if (callback != null) {
            callback.onSlideUpDone();
        } else {
            ((MainActivity) getActivity()).onSlideUpDone();
        }

    }

    /**
     * Only when expanded and not flinging: pins the first visible item to the top, expands the
     * header over 500 ms, and stacks the items 50 ms later.
     */
    @Override
    public void onSlide() {

        if (scrollBehavior.isExpanded() && listView.getScrollState() != RecyclerView.SCROLL_STATE_SETTLING) {
            //左划，应该是去定位当前所在的是哪一项，并滚动到对应的位置
            targetPosition = layoutManager.findFirstVisibleItemPosition();
            layoutManager.scrollToPositionWithOffset(targetPosition, 0);
            scrollBehavior.expandAnimated(500);
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutManager.animateToStack();
                }
            }, 50);
        }
    }

    /**
     * Selects today in both calendars. When expanded, it also jumps the list to today.
     */
    public void refreshCalendarSelection() {
        LogUtils.debugWithTag("!!!!!!!!!!!!!!!", "mMonthView = " + monthView);
        if (monthView != null && weekView != null) {
            monthView.setSelectDate(today);
            weekView.setSelectDate(today);
            if (scrollBehavior.isExpanded()) {
                // Posts a clone, so the task never shares the today instance.
                postDateTask((Calendar) today.clone());
            }
        }

    }

    public int getWeekHeight() {
        return weekView != null ? weekView.getHeight() : ScreenUtils.dpToPx(51);
    }

    public int getTitleHeight() {
        return weekTitleLayout != null ?  weekTitleLayout.getHeight() : ScreenUtils.dpToPx(34);
    }

    /**
     * Runs the refresh task through the handler. ADD_ALARMS_DONE or REFRESH_DONE later ends the
     * spinner.
     */
    @Override
    public void onPullRefresh() {
        LogUtils.debugWithTag("!!!!!!!!!!!!!!!!!!", "刷新。。。。");
        pendingTask = new AlarmTask(REFRESH_DATA_TASK);
        handler.post(pendingTask);
    }

    @Override
    public void onLoadMore() {
        LogUtils.debugWithTag("!!!!!!!!!!!!!!", "加载更多 。。。");
        // Stays set until onDataLoaded sees it while expanded.
        loadingMore = true;
        pendingTask = new AlarmTask(LOAD_MORE_TASK);
        handler.post(pendingTask);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fixed at creation, so "today" does not advance while this fragment lives.
        today = Calendar.getInstance();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        // Order matters: bindViews needs today, loadInitialData needs the bound listView, and
        // bindListeners needs the adapter and layoutManager.
        bindViews(view);
        loadInitialData();
        bindListeners();

        return view;
    }
    /**
     * Listeners registered in loadInitialData are removed here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every task and message still queued is dropped, as they need the activity.
        handler.removeCallbacksAndMessages(null);
        AlarmNotificationManager.getInstance().removeListener(this);
        AlarmDataNotifier.getInstance().removeListener(this);
        AlarmCache.getInstance().removeListener(this);
        AlarmStateNotifier.getInstance().removeListener(this);
    }

    /**
     * Redraws the countdowns, which may be stale after the fragment was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshVisibleItems();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The system sends ACTION_TIME_TICK once a minute, so the countdowns refresh each minute
        // while the fragment is started.
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        getActivity().registerReceiver(timeTickReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregisters the receiver registered in onStart, matching each register with one
        // unregister.
        if (timeTickReceiver != null) {
            getActivity().unregisterReceiver(timeTickReceiver);
        }
    }

    /**
     * Receives the end of each header slide in place of MainActivity.
     */
    public interface  ScrollCallback {
        void onSlideUpDone();
        void onSlideDownDone();
    }

    /**
     * Refreshes the countdowns on each minute tick while registered between onStart and onStop.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshVisibleItems();
        }
    };
}
