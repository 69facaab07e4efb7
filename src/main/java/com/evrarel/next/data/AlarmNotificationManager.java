package com.evrarel.next.data;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the screens that follow the alarm notification settings. The listener declares no
 * callback yet: AlarmListFragment registers without reacting to a setting.
 */
public class AlarmNotificationManager {

    public interface SettingsListener {
    }

    private static final AlarmNotificationManager INSTANCE = new AlarmNotificationManager();

    private final List<SettingsListener> listeners = new CopyOnWriteArrayList<>();

    public static AlarmNotificationManager getInstance() {
        return INSTANCE;
    }

    public void addListener(SettingsListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SettingsListener listener) {
        listeners.remove(listener);
    }
}
