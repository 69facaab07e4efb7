/*
 * Keeps a sorted list of alarms for a RecyclerView, followed by one footer row that shows loading
 * or end-of-list state and triggers paging. itemCount is kept by hand as alarms plus footer, and
 * it decides both getItemCount and which position is the footer. Single-alarm adds and replaces
 * are wrapped in an UpdateTask posted to the handler. The task re-sorts the list and sends a
 * message to the same handler, which notifies the RecyclerView and the action listener. The
 * adapter is also every row's play listener and tracks one playing row through selectedPosition
 * and currentHolder.
 */
package com.evrarel.next.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrarel.next.R;
import com.evrarel.next.bean.AlarmTemplate;
import com.evrarel.next.utils.CommonUtils;
import com.evrarel.next.utils.LogUtils;
import com.evrarel.next.view.RecordPlayView;
import com.evrarel.next.view.refersh.BaseViewHolder;
import com.evrarel.next.view.refersh.RefreshListener;
import com.evrarel.next.viewholder.CountDownViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlarmAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, RecordPlayView.OnPlayListener, Comparator {

    /** 闹钟闹铃的管理 */
    private List<AlarmTemplate> alarms = new ArrayList<>();

    private UpdateTask task;

    private OnAlarmActionListener listener;

    /**
     * Adapter position of the row whose recording was last started; -1 means none yet.
     * onBindViewHolder compares against it to reattach currentHolder after a row is recycled.
     */
    private int selectedPosition = -1;

    /**
     * Holder of the row now playing, or null; the pause, progress and stop callbacks act only on
     * this holder.
     */
    private CountDownViewHolder currentHolder;

    private Context context;

    private final RecyclerView recyclerView;

    /**
     * Rows reported to the RecyclerView: alarms plus the footer. It starts at 0, becomes 1 in
     * initFooter, and is adjusted by hand wherever alarms change, so it must stay equal to
     * alarms.size() + 1 for the footer to land last.
     */
    protected int itemCount = 0;

    public boolean refreshing = false;

    /**
     * Set when the footer bind fires onLoadMore, so a later bind of the footer does not request
     * again; removeAlarm clears it.
     */
    public boolean loadingMore = false;

    /**
     * Once showEndOfList sets this, binding the footer no longer shows the loading view or asks
     * for more.
     */
    public boolean noMore = false;

    public boolean footerShown = false;

    /**
     * Paging stays off until a caller sets this to true.
     */
    public boolean loadMoreEnabled = false;

    protected RefreshListener loadMoreListener;

    protected View footerView;

    public TextView noMoreText;

    protected LinearLayout footerLayout;


    /**
     * The no-argument Handler binds to the Looper of the thread that builds the adapter, so posted
     * tasks and messages run there in order. Message 1 means the whole list changed, message 2
     * carries one inserted alarm in obj, and DELETE_ALARM only refreshes.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // 一次性把闹钟都添加了
                case 1:
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onDataLoaded();
                    }
                    break;

                case 2://插入一条数据
                    // Counts the row that the ADD_ALARM task already added to the list, so the
                    // count rises together with the insert notification.
                    itemCount += 1;
                    AlarmTemplate template = (AlarmTemplate) msg.obj;
                    // Looked up after the task's re-sort, so this is the alarm's sorted position.
                    // At -1 the row animation is skipped, but the listener is still told.
                    int position = alarms.indexOf(template);
                    LogUtils.debugWithTag("!!!!!!!!!!!!!!!!", "\u63d2\u5165\u7684position = " + position);
                    if (position != -1) {
                        notifyItemInserted(position);
                    }
                    if (listener != null) {
                        listener.onItemInserted(position, template);
                    }
                    break;

                case UpdateTask.DELETE_ALARM:
                    notifyDataSetChanged();
                    break;
            }
        }
    };

    public void initFooter(Context context) {
        // Inflated with a null parent, so explicit layout params are set to make the footer
        // full-width.
        footerView = LayoutInflater.from(context).inflate(
                R.layout.view_status_last, null);
        footerView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        footerLayout = footerView
                .findViewById(R.id.load_more_view);
        noMoreText = footerView.findViewById(R.id.no_more_view);
        // Reserves the footer row in the count; with no alarms the adapter reports one row, the
        // footer.
        itemCount = itemCount + 1;
    }
    public AlarmAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.recyclerView = recyclerView;

        // The footer must exist before any bind, because onBindViewHolder and showEndOfList both
        // touch footerLayout.
        initFooter(context);

    }


    public void setListener(OnAlarmActionListener listener) {
        this.listener = listener;
    }

    /**
     * 添加闹钟
     */
    public void addAlarm(final AlarmTemplate template) {
       // The alarm is not in the list when this returns; it is added and sorted only when the
       // posted task runs.
       task = new UpdateTask(alarms, template, UpdateTask.ADD_ALARM);
       handler.post(task);
    }

    /**
     * 替换掉原来的闹钟数据
     */
    public void replaceAlarm(int position, AlarmTemplate template) {
        // The row to replace is found by template.id when the task runs (see updateAlarm).
        task = new UpdateTask(alarms, template, UpdateTask.UPDATE_ALARM);
        handler.post(task);
    }

    public void setAlarms(List<AlarmTemplate> alarms) {
        this.alarms.clear();
        this.alarms.addAll(alarms);
        Collections.sort(this.alarms , this);
        // The new alarms plus the footer. With 3 alarms this gives 3 + 1 = 4, and the last slot is
        // the footer.
        itemCount = this.alarms.size() + 1;
        notifyDataSetChanged();
    }

    /**
     * Alarms already present, by equals, are skipped. New ones are appended unsorted here; the
     * posted ADD_ALARMS task sorts the list and message 1 refreshes everything.
     */
    public void addAlarms(List<AlarmTemplate> alarms) {
        for (AlarmTemplate template : alarms) {
            if (!this.alarms.contains(template)) {
                this.alarms.add(template);
            }
        }

        itemCount = this.alarms.size() + 1;
        task = new UpdateTask(this.alarms, UpdateTask.ADD_ALARMS);
        handler.post(task);
    }

    public void resetAlarms(List<AlarmTemplate> alarms) {
        this.alarms.clear();
        this.alarms.addAll(alarms);
        Collections.sort(this.alarms, this);
        itemCount = this.alarms.size() + 1;
        notifyDataSetChanged();
    }

    public void setLoadMoreListener(RefreshListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * 将末尾数据的视图隐藏
     */
    public void showEndOfList() {
        noMore = true;
        // The visibility change is posted to the footer view so it runs on that view's thread.
        footerLayout.post(new Runnable() {
            @Override
            public void run() {
                footerLayout.setVisibility(View.GONE);
                noMoreText.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer, with view type 1; every other row uses the
        // default type.
        if (position == itemCount - 1) {
            return 1;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        /**
         * 判断是否需要滑动加载
         */
        if ((position == itemCount - 1) && !noMore) {
            footerLayout.setVisibility(View.VISIBLE);
            footerShown = true;
            // The callback fires only when a listener exists, paging is enabled and no load is
            // already running.
            if (loadMoreListener != null && !loadingMore && loadMoreEnabled) {
                loadMoreListener.onLoadMore();
                loadingMore = true;
            }
        }
        // The footer position equals alarms.size(), so this check keeps the footer out of alarm
        // binding.
        if (position < alarms.size() && position != -1) {
            AlarmTemplate template = alarms.get(position);

            if (holder instanceof CountDownViewHolder) {
                CountDownViewHolder viewHolder = (CountDownViewHolder) holder;
                viewHolder.bind(template);
                viewHolder.itemView.setOnClickListener(this);
                // The holder is the tag so onClick can ask for its current adapter position, which
                // stays correct after inserts and removals.
                viewHolder.itemView.setTag(viewHolder);
                viewHolder.playView.setOnPlayListener(AlarmAdapter.this);

                // A recycled row that comes back for the playing position becomes currentHolder
                // again. The current holder bound to another row stops playing and is dropped.
                if (selectedPosition == position) {
                    currentHolder = viewHolder;
                } else if (currentHolder == viewHolder) {
                    currentHolder = null;
                    viewHolder.playView.resetPlayer();
                }
            }

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            // Every footer holder wraps the single footerView created in initFooter.
            return new BaseViewHolder<>(footerView);
        }
        return new CountDownViewHolder(context, parent, R.layout.item_main);
    }


    @Override
    public void onClick(View v) {
        CountDownViewHolder viewHolder = (CountDownViewHolder) v.getTag();
        if (viewHolder != null) {
            // NO_POSITION comes back while a row is being removed or laid out again; such clicks
            // are dropped.
            int position = viewHolder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && listener != null) {
                listener.onItemClicked(alarms.get(position));
            }
        }
    }

    /**
     * 开始播放语音
     * @param position
     */
    private void startPlayback(int position) {
        // Resolves the on-screen holder for the position, makes it currentHolder, and switches its
        // view into the playing state.
        currentHolder = (CountDownViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        currentHolder.playView.setPlayorStopIcon();
        currentHolder.playView.onPlayReady();
    }

    /**
     * 正在播放的条目界面换了
     * @param position
     */
    @Override
    public void onPlayStart(int position) {
        // Starting a different row first resets the old row's player so only one row plays;
        // replaying the same row just restarts its playing state.
        if (selectedPosition != position) {
            if (currentHolder != null) {
                currentHolder.playView.resetPlayer();
            }
            startPlayback(position);
            selectedPosition = position;
        } else {
            startPlayback(position);
        }
    }

    @Override
    public void onPlayPause() {
        if (currentHolder != null) {
            currentHolder.playView.setPlayPauseIcon();
            currentHolder.playView.stopWave();
        }
    }

    @Override
    public void onPlayProgress(int progress) {
        if (currentHolder != null) {
            currentHolder.playView.setPlayText(progress);
            currentHolder.playView.setPlayorStopIcon();
            currentHolder.playView.onPlayReady();
        }
    }

    @Override
    public void onPlayStop() {
        if (currentHolder != null) {
            currentHolder.playView.resetPlayer();
            currentHolder = null;
        }
    }

    /**
     * The index is read before removal so notifyItemRemoved gets the old position; e.g. with
     * alarms [A, B, C] and itemCount 4, removing B notifies position 1, and itemCount becomes 3,
     * which keeps the footer at 2. needRefresh is set on the visible holder before the notify.
     * Clearing loadingMore lets the footer request again.
     */
    public void removeAlarm(AlarmTemplate template, boolean refresh) {
        if (alarms.contains(template)) {
            loadingMore = false;
            int position = alarms.indexOf(template);
            alarms.remove(template);
            itemCount -= 1;
            CountDownViewHolder viewHolder = (CountDownViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            if (viewHolder != null) {
                viewHolder.needRefresh = refresh;
            }
            notifyItemRemoved(position);
        }
    }

    public interface OnAlarmActionListener {
        void onItemClicked(AlarmTemplate template);

        void onItemInserted(int position, AlarmTemplate template);

        void onDataLoaded();
    }

    /**
     * Posted to handler, so run() executes on the handler's thread after every earlier posted
     * task.
     */
    private class UpdateTask implements Runnable {

        static final int ADD_ALARM = 200;//插入一条闹钟
        static final int ALARMS_TICKED = 300;
        static final int ADD_ALARMS = 100;
        static final int UPDATE_ALARM = 400;
        static final int DELETE_ALARM = 500;


        List<AlarmTemplate> alarms;

        private AlarmTemplate template;

        private int mode;


        UpdateTask(List<AlarmTemplate> alarms, int mode) {
            this.alarms = alarms;
            this.mode = mode;
        }

        /**
         *
         * @param alarms
         * @param template 有可能是需要插入的闹钟或者是要刷新的闹钟
         * @param mode
         */
        UpdateTask(List<AlarmTemplate> alarms, AlarmTemplate template, int mode) {
            this.alarms = alarms;
            this.mode = mode;
            this.template = template;
        }

        @Override
        public void run() {
            // The adapter's list as it is now: a task run before this one may have replaced it.
            alarms = AlarmAdapter.this.alarms;
            switch (mode) {
                case ADD_ALARMS:
                    AlarmAdapter.this.alarms = CommonUtils.sortAlarms(alarms, AlarmAdapter.this);
                    handler.sendEmptyMessage(1);
                    break;

                case ADD_ALARM:
                    // Adds to the adapter's list, then replaces the field with what sortAlarms
                    // returns; message 2 then finds the alarm's position in that new list.
                    AlarmAdapter.this.alarms.add(template);
                    AlarmAdapter.this.alarms = CommonUtils.sortAlarms(alarms, AlarmAdapter.this);
                    handler.sendMessage(handler.obtainMessage(2, template));
                    break;

                case UPDATE_ALARM:
                    updateAlarm(alarms, template);
                    handler.sendEmptyMessage(1);
                    break;

                // Re-sorts, then asks for a full refresh after a delay through the DELETE_ALARM
                // message.
                case ALARMS_TICKED:
                    AlarmAdapter.this.alarms = CommonUtils.sortAlarms(alarms, AlarmAdapter.this);
                    handler.sendEmptyMessageDelayed(UpdateTask.DELETE_ALARM, 700);
                    break;
            }
        }

    }

    /**
     * Matches by id, not equals. For example, with ids [3, 7] and a template with id 7, index 1 is
     * replaced and then the list is re-sorted.
     */
    private void updateAlarm(List<AlarmTemplate> alarms, AlarmTemplate template) {
        // 找不到相同 id 时替换第一条
        int index = 0;
        for (int i = 0, len = alarms.size(); i < len; i++) {
            AlarmTemplate alarm = alarms.get(i);
            if (alarm.id == template.id) {
                index = i;
                break;
            }
        }
        alarms.set(index, template);
        this.alarms = CommonUtils.sortAlarms(alarms, AlarmAdapter.this);
    }


    /**
     * A raw Comparator lets the adapter itself be passed to Collections.sort and sortAlarms; both
     * casts assume AlarmTemplate.
     */
    @Override
    public int compare(Object o1, Object o2) {

        return compareAlarms((AlarmTemplate) o1, (AlarmTemplate) o2);
    }

    /**
     * Example: equal times, both orders 2, subOrders 1 and 3 give 1 - 3 = -2, so the first alarm
     * sorts earlier.
     */
    public int compareAlarms(AlarmTemplate template1, AlarmTemplate template2) {
        // Earlier time first; equal times fall back to order and then subOrder.
        int result = Long.compare(template1.time, template2.time);
        if (result == 0) {
            if (template1.order - template2.order == 0) {
                result = template1.subOrder - template2.subOrder;
            } else {
                result = template1.order - template2.order;
            }
        }
        return result;
    }

}
