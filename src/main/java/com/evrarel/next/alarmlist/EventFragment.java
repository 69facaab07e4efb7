/*
 * Keeps a list of the alarms flagged as unplanned events in step with the database and with alarm
 * notifications, and shows an empty view when there are none. The list is loaded and sorted once
 * when the view is built. After that, the notifier listeners add, drop or replace single entries
 * through addEvent, removeEvent and onAlarmUpdated, which always change events and the adapter
 * together. Listeners are registered in onCreateView and removed in onDestroyView, so only a live
 * view receives updates.
 */
package com.evrarel.next.alarmlist;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrarel.next.R;
import com.evrarel.next.activity.EditActivity;
import com.evrarel.next.adapter.EventAdapter;
import com.evrarel.next.base.BaseFragment;
import com.evrarel.next.bean.AlarmTemplate;
import com.evrarel.next.data.AlarmCache;
import com.evrarel.next.data.AlarmDataNotifier;
import com.evrarel.next.data.AlarmStateNotifier;
import com.evrarel.next.data.AlarmTemplateDao;
import com.evrarel.next.launcher.ActivityLauncher;

import java.util.Collections;
import java.util.List;

/**
 * Page 1 of MainActivity, the events box: the alarms that AlarmListFragment moved out of the
 * planned list (unPlanEvent). It follows those switches, edits and deletions, and opens the
 * editor on a tap. events keeps the adapter's order, so its indexes are adapter positions.
 */
public class EventFragment extends BaseFragment implements EventAdapter.OnEventClickListener,
        AlarmStateNotifier.AlarmStateListener, AlarmDataNotifier.AlarmDataListener,
        AlarmCache.TimeChangeListener {

    private RecyclerView listView;
    private View emptyView;
    private EventAdapter adapter;
    private List<AlarmTemplate> events;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event, container, false);
        listView = view.findViewById(R.id.fragment_event_rv_list);
        emptyView = view.findViewById(R.id.fragment_event_empty_view);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new EventAdapter(listView, getActivity());
        adapter.setListener(this);
        listView.setAdapter(adapter);

        // Selects rows whose un_plan_event column is 1; the argument array is empty because the
        // clause has no placeholders.
        events = AlarmTemplateDao.query(getActivity().getContentResolver(), "un_plan_event = 1 ", new String[0]);
        adapter.setEvents(events);
        // The adapter doubles as the Comparator that fixes the display order.
        Collections.sort(events, adapter);
        updateEmptyView();

        AlarmStateNotifier.getInstance().addListener(this);
        AlarmDataNotifier.getInstance().addListener(this);
        AlarmCache.getInstance().addListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AlarmStateNotifier.getInstance().removeListener(this);
        AlarmDataNotifier.getInstance().removeListener(this);
        AlarmCache.getInstance().removeListener(this);
    }

    private void updateEmptyView() {
        emptyView.setVisibility(events.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void addEvent(AlarmTemplate event) {
        // The contains check keeps an alarm from being listed twice when it is reported twice,
        // e.g. by both a switch and an add notification; new entries are appended, not sorted in.
        if (!events.contains(event)) {
            events.add(event);
            adapter.addEvent(event);
            updateEmptyView();
        }
    }

    private void removeEvent(AlarmTemplate event) {
        // remove returns false for an alarm not in the box, so the adapter and the empty view
        // change only when something was actually dropped.
        if (events.remove(event)) {
            adapter.removeEvent(event, true);
            updateEmptyView();
        }
    }

    /**
     * An alarm moved into the events box is appended; one taken back into the planned list
     * leaves it.
     */
    @Override
    public void onAlarmSwitched(AlarmTemplate alarm) {
        if (alarm.unPlanEvent) {
            addEvent(alarm);
        } else {
            removeEvent(alarm);
        }
    }

    @Override
    public void onAlarmAdded(AlarmTemplate alarm) {
        if (alarm.unPlanEvent) {
            addEvent(alarm);
        }
    }

    @Override
    public void onAlarmRemoved(AlarmTemplate alarm) {
        removeEvent(alarm);
    }

    @Override
    public void onAlarmUpdated(long id) {
        // The record is read fresh and matched by equals. An alarm not in the box gives -1 and is
        // ignored, so an update never adds an entry or changes the order.
        AlarmTemplate event = AlarmTemplateDao.findById(getActivity().getContentResolver(), id);
        int position = events.indexOf(event);
        if (position != -1) {
            events.set(position, event);
            adapter.updateEvent(position, event);
        }
    }

    @Override
    public void onEventClicked(AlarmTemplate event) {
        startActivity(ActivityLauncher.buildIntent(getActivity(), EditActivity.class, event));
    }
}
