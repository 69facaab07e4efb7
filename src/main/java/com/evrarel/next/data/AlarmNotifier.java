package com.evrarel.next.data;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ringing state shared by the process. The ringing path calls setEnabled(true) when an alarm
 * starts ringing and setEnabled(false) when it is dismissed; AlarmService reads isEnabled. When a
 * rung alarm has gone into the events box, notifyEventAdded lets the open main screen show its
 * event dot. Call it on the main thread.
 */
public class AlarmNotifier {

    public interface Listener {
        void showEventDot();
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

    public void notifyEventAdded() {
        for (Listener listener : listeners) {
            listener.showEventDot();
        }
    }
}
