package com.evrarel.next.data;

import com.evrarel.next.bean.AlarmTemplate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the open lists that an alarm was added to or removed from the store. AlarmTemplateDao
 * fires it from insert and delete; call it on the main thread.
 */
public class AlarmDataNotifier {

    public interface AlarmDataListener {
        void onAlarmAdded(AlarmTemplate alarm);

        void onAlarmRemoved(AlarmTemplate alarm);
    }

    private static final AlarmDataNotifier INSTANCE = new AlarmDataNotifier();

    private final List<AlarmDataListener> listeners = new CopyOnWriteArrayList<>();

    public static AlarmDataNotifier getInstance() {
        return INSTANCE;
    }

    public void addListener(AlarmDataListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AlarmDataListener listener) {
        listeners.remove(listener);
    }

    public void notifyAlarmAdded(AlarmTemplate alarm) {
        for (AlarmDataListener listener : listeners) {
            listener.onAlarmAdded(alarm);
        }
    }

    public void notifyAlarmRemoved(AlarmTemplate alarm) {
        for (AlarmDataListener listener : listeners) {
            listener.onAlarmRemoved(alarm);
        }
    }
}
