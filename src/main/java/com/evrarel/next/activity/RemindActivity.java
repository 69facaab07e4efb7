package com.evrarel.next.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.evrarel.next.R;
import com.evrarel.next.adapter.RemindAdapter;
import com.evrarel.next.base.BaseActivity;
import com.evrarel.next.bean.AlarmInstance;
import com.evrarel.next.bean.AlarmTemplate;
import com.evrarel.next.core.RemindNotifier;
import com.evrarel.next.data.AlarmTemplateDao;
import com.evrarel.next.listener.ItemSelectListener;
import com.evrarel.next.receiver.AlarmStateManager;
import com.evrarel.next.utils.AlarmSerializer;
import com.evrarel.next.utils.ContentJson;
import com.evrarel.next.utils.DateFormatUtils;
import com.evrarel.next.view.MoveSelectView;
import com.evrarel.next.view.RemindLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 提醒界面: shows the notes of the ringing alarms, one page each. Sliding the bell to the right
 * dismisses the shown alarm; sliding it to the left opens the delay list, whose choice snoozes it.
 * The screen closes when no alarm is left.
 */
public class RemindActivity extends BaseActivity implements RemindLayout.PositionSelectListener,
        ItemSelectListener, RemindNotifier.RemindListener, ViewPager.OnPageChangeListener {

    private List<AlarmInstance> instances = new ArrayList<>();
    private TextView timeView;
    private ViewPager viewPager;
    private RemindLayout remindLayout;
    private MoveSelectView delayView;
    private RemindPagerAdapter pagerAdapter;

    @Override
    protected void parseIntent(Bundle savedInstanceState) {
        // Shown over the lock screen, turning the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AlarmInstance instance = AlarmSerializer.deserialize(getIntent().getByteArrayExtra("ring_alarm"));
        if (instance != null) {
            instances.add(instance);
        }
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_remind);
        timeView = findViewById(R.id.activity_remind_tv_time);
        viewPager = findViewById(R.id.activity_remind_viewpager);
        remindLayout = findViewById(R.id.activity_remind_layout);
        delayView = findViewById(R.id.activity_remind_msv_delay);
    }

    @Override
    protected void initData() {
        pagerAdapter = new RemindPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // An alarm that starts ringing while this screen is on top gets a page here.
        RemindNotifier.getInstance().addListener(this);
    }

    @Override
    protected void initListener() {
        remindLayout.setOnPositionSelectListener(this);
        delayView.setItemSelectListener(this);
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    protected void onCreated() {
        super.onCreated();
        if (instances.isEmpty()) {
            finish();
            return;
        }
        updateTime();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // AlarmService brings this screen to the front for a further alarm.
        onAlarmRemind(AlarmSerializer.deserialize(intent.getByteArrayExtra("ring_alarm")));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RemindNotifier.getInstance().removeListener(this);
    }

    /**
     * The ringing is answered with the bell or the delay list only.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onAlarmRemind(AlarmInstance instance) {
        // Both the notifier and onNewIntent may bring the same alarm.
        if (instance != null && !instances.contains(instance)) {
            instances.add(instance);
            pagerAdapter.notifyDataSetChanged();
            viewPager.setCurrentItem(instances.size() - 1);
            updateTime();
        }
    }

    private void updateTime() {
        if (!instances.isEmpty()) {
            timeView.setText(DateFormatUtils.formatTimeInMillis(this, currentInstance().time));
        }
    }

    private AlarmInstance currentInstance() {
        return instances.get(viewPager.getCurrentItem());
    }

    /**
     * The shown alarm has been answered: its page goes, and the screen closes after the last.
     */
    private void removeCurrentInstance() {
        instances.remove(viewPager.getCurrentItem());
        pagerAdapter.notifyDataSetChanged();
        if (instances.isEmpty()) {
            finish();
            return;
        }
        updateTime();
    }

    @Override
    public void onDragLeft() {
    }

    @Override
    public void onDragRight() {
    }

    @Override
    public void onDismissed() {
        if (instances.isEmpty()) return;
        AlarmStateManager.setDismissState(this, currentInstance());
        removeCurrentInstance();
    }

    @Override
    public void onStateChanged(int state) {
        // The bell was let go at the left end: the delays to choose from.
        if (state == 0 && !instances.isEmpty()) {
            delayView.touchEnded = false;
            delayView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A delay from R.array.delay_times was chosen, or -1 for none.
     */
    @Override
    public void onItemSelected(int position) {
        delayView.setVisibility(View.GONE);
        if (position < 0 || instances.isEmpty()) return;
        int minutes = getResources().getIntArray(R.array.delay_minutes)[position];
        AlarmStateManager.setSnoozeState(this, currentInstance(), minutes);
        removeCurrentInstance();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        updateTime();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * One page per ringing alarm: the rows of its note.
     */
    private class RemindPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return instances.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            RecyclerView recyclerView = new RecyclerView(RemindActivity.this);
            int padding = getResources().getDimensionPixelSize(R.dimen.remind_page_padding);
            recyclerView.setPadding(padding, 0, padding, 0);
            recyclerView.setLayoutManager(new LinearLayoutManager(RemindActivity.this));
            RemindAdapter adapter = new RemindAdapter(RemindActivity.this, recyclerView);
            recyclerView.setAdapter(adapter);
            AlarmTemplate template = AlarmTemplateDao.findById(getContentResolver(), instances.get(position).alarmId);
            if (template != null && template.content != null) {
                adapter.setItems(ContentJson.parseContent(template.content));
            }
            container.addView(recyclerView);
            return recyclerView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are made again after a change, as their order shifts.
            return POSITION_NONE;
        }
    }
}
