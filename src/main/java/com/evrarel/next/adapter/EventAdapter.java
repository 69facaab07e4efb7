/*
 * Lists event records, held as AlarmTemplate, in a RecyclerView and reports row clicks to an
 * OnEventClickListener. A whole list given to setEvents is sorted by time and then id. Events that
 * are appended or added go to the end unsorted. The adapter is the play listener for every row's
 * RecordPlayView and tracks one playing row through selectedPosition and currentHolder, resetting
 * the previous row when another one starts.
 */
package com.evrarel.next.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.evrarel.graphics.drawables.LollipopDrawablesCompat;
import com.evrarel.next.R;
import com.evrarel.next.bean.AlarmTemplate;
import com.evrarel.next.utils.LogUtils;
import com.evrarel.next.view.RecordPlayView;
import com.evrarel.next.viewholder.AlarmViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 执行记录的适配器
 */

public class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnLongClickListener, RecordPlayView.OnPlayListener, Comparator {

    //事件集合
    private List<AlarmTemplate> events = new ArrayList<>();
    private OnEventClickListener listener;
    private RecyclerView recyclerView;
    private Context context;

    /**
     * Adapter position of the row last started; -1 until a recording plays. Binds use it to
     * reattach currentHolder after recycling.
     */
    private int selectedPosition = -1;

    private AlarmViewHolder currentHolder;

    public EventAdapter(RecyclerView recyclerView, Context context) {
        this.context = context;
        this.recyclerView = recyclerView;
    }
    @Override
    public void onClick(View v) {
        //停止播放
        if (currentHolder != null) {
            currentHolder.playView.resetPlayer();
        }
        AlarmViewHolder holder = (AlarmViewHolder) v.getTag();
        if (holder != null) {
            int position = holder.getAdapterPosition();
            // Returns early on an empty list so events.get is not reached.
            if (events.size() == 0) {
                return;
            }
            AlarmTemplate alarmTemplate = events.get(position);
            if (listener != null) {
                listener.onEventClicked(alarmTemplate);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed, so the view's own long-click handling
        // continues.
        return false;
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder != null && position <= events.size()) {
            AlarmViewHolder viewHolder = (AlarmViewHolder) holder;
            viewHolder.bind(events.get(position));
            viewHolder.itemView.setTag(viewHolder);
            viewHolder.itemView.setOnClickListener(this);
            viewHolder.itemView.setOnLongClickListener(this);
            viewHolder.playView.setOnPlayListener(this);
            // The ripple goes on the holder's container view, not on itemView, and is set again on
            // each bind.
            LollipopDrawablesCompat.setBackground(viewHolder.container, R.drawable.ripple_background_white, null, true);
            // The current holder bound to another row stops playing and is dropped.
            if (selectedPosition == position) {
                currentHolder = viewHolder;
            } else if (currentHolder == viewHolder) {
                currentHolder = null;
                viewHolder.playView.resetPlayer();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AlarmViewHolder(context, parent, R.layout.item_event);
    }

    /**
     * 设置监听器
     * @param listener
     */
    public void setListener(OnEventClickListener listener) {
        this.listener = listener;
    }

    /**
     * 设置事件
     * @param events
     */
    public void setEvents(List<AlarmTemplate> events) {
        this.events.clear();
        this.events.addAll(events);
        // Only this method sorts; appendEvents and addEvent keep arrival order at the end.
        Collections.sort(this.events, this);
        notifyDataSetChanged();
    }

    /**
     * 添加事件
     * @param events
     */
    public void appendEvents(List<AlarmTemplate> events) {
        this.events.addAll(events);
        notifyDataSetChanged();
    }

    public int addEvent(AlarmTemplate event) {
        this.events.add(event);
        // The new row is always last; e.g. with 4 events the added one lands at position 4, which
        // is returned.
        int position = events.size() - 1;
        notifyItemInserted(position);
        return position;
    }

    private void startPlayback(int position) {
        // Resolves the on-screen holder for the position, makes it currentHolder, and puts its
        // view into the playing state.
        currentHolder = (AlarmViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        currentHolder.playView.setPlayorStopIcon();
        currentHolder.playView.onPlayReady();
    }

    /**
     * 开始播放语音
     * @param position
     */
    @Override
    public void onPlayStart(int position) {
        // Starting a different row first resets the old row's player so only one row plays;
        // replaying the same row only restarts its playing state.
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
        LogUtils.debugWithTag("!!!!!!!!!!!!", "\u6682\u505c\u64ad\u653e");
        if (currentHolder != null) {
            currentHolder.playView.setPlayPauseIcon();
            currentHolder.playView.stopWave();
        }
    }

    @Override
    public void onPlayProgress(int progress) {
        // Each progress tick updates the text and reasserts the playing icon and state.
        if (currentHolder != null) {
            currentHolder.playView.setPlayText(progress);
            currentHolder.playView.setPlayorStopIcon();
            currentHolder.playView.onPlayReady();
        }
    }

    @Override
    public void onPlayStop() {
        LogUtils.debugWithTag("!!!!!!!!!!!!", "\u505c\u6b62\u64ad\u653e");
        if (currentHolder != null) {
            currentHolder.playView.resetPlayer();
            currentHolder = null;
        }
    }

    /**
     * 删除事件
     * @param event
     * @param refresh
     */
    public void removeEvent(AlarmTemplate event, boolean refresh) {
        // indexOf runs before removal so the notify gets the old row index. needRefresh is set on
        // that row's visible holder, if any, before notifyItemRemoved.
        int position = events.indexOf(event);
        LogUtils.debugWithTag("!!!!!!!!!!!!!!!!!", "\u5220\u9664 = " + position);
        events.remove(position);
        AlarmViewHolder viewHolder = (AlarmViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        if (viewHolder != null) {
            viewHolder.needRefresh = refresh;
        }
        notifyItemRemoved(position);
    }

    /**
     * 更新事件
     * @param position
     * @param event
     */
    public void updateEvent(int position, AlarmTemplate event) {
        // Replaces in place without re-sorting, so position must be the row's current index.
        events.set(position, event);
        LogUtils.debugWithTag("!!!!!!!!!!!!!!!!", "\u66f4\u65b0position = " + position);
        notifyItemChanged(position);
    }

    public interface OnEventClickListener {
        void onEventClicked(AlarmTemplate event);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareEvents((AlarmTemplate) o1, (AlarmTemplate) o2);
    }

    /**
     * Example: equal times, ids 5 and 9 give 5 - 9 = -4, so the event with id 5 comes first.
     */
    public int compareEvents(AlarmTemplate alarm1,AlarmTemplate alarm2) {
        // Earlier time first; equal times fall back to id order.
        int result = Long.compare(alarm1.time, alarm2.time);
        if (result == 0) {
            result = (int) (alarm1.id - alarm2.id);
        }
        return result;
    }
}
