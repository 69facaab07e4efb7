package com.evrarel.next.data;

import com.evrarel.next.bean.AlarmTemplate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the open lists that an alarm was switched: turned on or off, or moved between the planned
 * list and the events box. AlarmTemplateDao fires it when a save changes enabled or unPlanEvent;
 * call it on the main thread.
 *
 * A listener may pass the change on from inside onAlarmSwitched (AlarmListFragment does): that
 * call does not come back to the listener that makes it, and while the same alarm is being
 * dispatched it adds nothing, as the running dispatch reaches every other listener already.
 */
public class AlarmStateNotifier {

    public interface AlarmStateListener {
        void onAlarmSwitched(AlarmTemplate alarm);
    }

    private static final AlarmStateNotifier INSTANCE = new AlarmStateNotifier();

    private final List<AlarmStateListener> listeners = new CopyOnWriteArrayList<>();
    /** The listener whose onAlarmSwitched is running, and the alarm it was given. */
    private AlarmStateListener current;
    private AlarmTemplate currentAlarm;

    public static AlarmStateNotifier getInstance() {
        return INSTANCE;
    }

    public void addListener(AlarmStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AlarmStateListener listener) {
        listeners.remove(listener);
    }

    public void notifyStateChanged(AlarmTemplate alarm) {
        AlarmStateListener caller = current;
        AlarmTemplate callerAlarm = currentAlarm;
        if (caller != null && alarm.equals(callerAlarm)) {
            return;
        }
        try {
            for (AlarmStateListener listener : listeners) {
                if (listener == caller) {
                    continue;
                }
                current = listener;
                currentAlarm = alarm;
                listener.onAlarmSwitched(alarm);
            }
        } finally {
            current = caller;
            currentAlarm = callerAlarm;
        }
    }
}
