package com.evrarel.next.data;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the open lists that a stored alarm was changed (its time or content), by id, so they
 * re-read it. AlarmTemplateDao.update fires it; call it on the main thread.
 */
public class AlarmCache {

    public interface TimeChangeListener {
        void onAlarmUpdated(long id);
    }

    private static final AlarmCache INSTANCE = new AlarmCache();

    private final List<TimeChangeListener> listeners = new CopyOnWriteArrayList<>();

    public static AlarmCache getInstance() {
        return INSTANCE;
    }

    public void addListener(TimeChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(TimeChangeListener listener) {
        listeners.remove(listener);
    }

    public void notifyAlarmUpdated(long id) {
        for (TimeChangeListener listener : listeners) {
            listener.onAlarmUpdated(id);
        }
    }
}
