package com.evrarel.next.data;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ringing state shared by the process. The ringing path calls setEnabled(true) when an alarm
 * starts ringing and setEnabled(false) when it is dismissed; AlarmService reads isEnabled. The
 * listener declares no callback: MainActivity registers without reacting to one.
 */
public class AlarmNotifier {

    public interface Listener {
    }

    private static final AlarmNotifier INSTANCE = new AlarmNotifier();

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean enabled;

    public static AlarmNotifier getInstance() {
        return INSTANCE;
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** True while an alarm is ringing. */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
