package com.evrarel.next.core;

import com.evrarel.next.bean.AlarmInstance;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands an alarm that starts ringing to the ringing screen that is already open, so it can show
 * the new alarm too (AlarmService calls notifyAlarm when RemindActivity is on top).
 */
public class RemindNotifier {

    public interface RemindListener {
        void onAlarmRemind(AlarmInstance instance);
    }

    private static final RemindNotifier INSTANCE = new RemindNotifier();

    private final List<RemindListener> listeners = new CopyOnWriteArrayList<>();

    public static RemindNotifier getInstance() {
        return INSTANCE;
    }

    public void addListener(RemindListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(RemindListener listener) {
        listeners.remove(listener);
    }

    public void notifyAlarm(AlarmInstance instance) {
        for (RemindListener listener : listeners) {
            listener.onAlarmRemind(instance);
        }
    }
}
