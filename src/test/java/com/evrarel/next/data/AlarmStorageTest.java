/*
 * Tests the storage layer for alarms on Robolectric's content resolver. It saves AlarmTemplate
 * rows through AlarmTemplateDao and reads them back through each list query, checks
 * AlarmCalculator's remaining time on both sides of an alarm, and checks that DAO writes reach
 * listeners on the three singleton notifiers only while they are registered. It also sends an
 * AlarmInstance through an intent URI and through AlarmSerializer bytes. The save helper and the
 * inner Listener share this instance's fields, and Listener records every callback in one list so
 * that cross-notifier order can be asserted.
 */
package com.evrarel.next.data;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import com.evrarel.next.alarm.AlarmCalculator;
import com.evrarel.next.bean.AlarmInstance;
import com.evrarel.next.bean.AlarmTemplate;
import com.evrarel.next.core.AlarmInstanceDao;
import com.evrarel.next.utils.AlarmSerializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AlarmStorageTest {

    /**
     * 24 * 3600 is int arithmetic (86,400), and the final 1000L makes the product long: 86,400,000
     * ms.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private ContentResolver cr;
    private long day;

    @Before
    public void setUp() {
        // Each test writes to this resolver, so the count of five at the end of the first test
        // counts only the rows that test saved.
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        Calendar c = Calendar.getInstance();
        // This is local midnight, 10 March 2030. The field must hold exact midnight because the
        // stored time is checked as day plus hour and minute.
        c.set(2030, Calendar.MARCH, 10, 0, 0, 0);
        // Calendar.getInstance keeps the current milliseconds, so they are cleared here, or every
        // derived time would be off by up to 999 ms.
        c.set(Calendar.MILLISECOND, 0);
        day = c.getTimeInMillis();
    }

    /**
     * Inserts a template through the DAO and returns it. The tests then use its id, so insert must
     * fill in t.id. The content is a note with an empty list.
     */
    private AlarmTemplate save(long date, int hour, int minutes, boolean enabled, boolean unPlanEvent) {
        AlarmTemplate t = new AlarmTemplate();
        t.alarmDate = date;
        t.hour = hour;
        t.minutes = minutes;
        t.enabled = enabled;
        t.unPlanEvent = unPlanEvent;
        t.content = "{\"content\":[]}";
        AlarmTemplateDao.insert(cr, t);
        return t;
    }

    @Test
    public void savedAlarmComesBackThroughEachListQuery() {
        // Five rows: two planned alarms on day, two on the next day (one disabled), and one
        // unplanned event on day.
        AlarmTemplate late = save(day, 9, 30, true, false);
        AlarmTemplate early = save(day, 8, 5, true, false);
        AlarmTemplate next = save(day + DAY, 7, 0, true, false);
        AlarmTemplate off = save(day + DAY, 6, 0, false, false);
        AlarmTemplate event = save(day, 10, 0, true, true);

        // The filter keeps planned, enabled alarms; true asks for ascending order. 8:05 sorts
        // before 9:30 on day, and both sort before 7:00 the next day, so the order follows full
        // time and not hour alone.
        List<AlarmTemplate> page = AlarmTemplateDao.queryPage(cr, true, 20, 0,
                "un_plan_event = 0 and enabled = 1 ", new String[0]);
        assertEquals(listOf(early, late, next), page);
        page.add(event);

        // Descending order over the four planned rows, two per page. Offset 0 gives the next day's
        // 7:00 then 6:00, disabled or not, and offset 2 gives day's 9:30 then 8:05.
        assertEquals(listOf(next, off), AlarmTemplateDao.queryPage(cr, false, 2, 0, "un_plan_event = 0 ", new String[0]));
        assertEquals(listOf(late, early), AlarmTemplateDao.queryPage(cr, false, 2, 2, "un_plan_event = 0 ", new String[0]));
        // The event at 10:00 on the same date is not expected here: queryByDate returns only the
        // two planned alarms, in ascending order.
        assertEquals(listOf(early, late), AlarmTemplateDao.queryByDate(cr, day));
        // A null selection has no filter, so all five rows come back, including the disabled alarm
        // and the event.
        assertEquals(5, AlarmTemplateDao.query(cr, null, null).size());

        AlarmTemplate read = AlarmTemplateDao.findById(cr, late.id);
        assertEquals(9, read.hour);
        assertEquals(30, read.minutes);
        // The stored time is derived from date, hour and minutes: day + 9 × 3,600,000 + 30 ×
        // 60,000 = day + 34,200,000 ms.
        assertEquals(day + 9 * 3600000L + 30 * 60000L, read.time);
        assertEquals(late.content, read.content);
        assertTrue(read.enabled);

        // delete reports success with true, and afterwards the id finds nothing.
        assertTrue(AlarmTemplateDao.delete(cr, late));
        assertNull(AlarmTemplateDao.findById(cr, late.id));
        assertTrue(AlarmTemplateDao.queryByDate(cr, day - DAY).isEmpty());
    }

    @Test
    public void remainingTimeIsPositiveBeforeAndNegativeAfter() {
        // The target is 90 minutes from now. If that crosses midnight, c is already on the next
        // day, so the date taken below still matches.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 90);
        AlarmTemplate t = new AlarmTemplate();
        t.hour = c.get(Calendar.HOUR_OF_DAY);
        t.minutes = c.get(Calendar.MINUTE);
        // Zeroes the time of day so alarmDate holds the date alone, as the DAO-stored templates
        // do.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        t.alarmDate = c.getTimeInMillis();
        long remaining = AlarmCalculator.getRemainingTime(t);
        // Only hour and minute are kept, so the seconds and milliseconds of now are lost, and the
        // remaining time falls in the last minute up to 90 minutes.
        assertTrue(remaining > 89 * 60000L && remaining <= 90 * 60000L);

        // Two days earlier, the same alarm is about 2 days minus 90 minutes in the past, which is
        // more than a day negative.
        t.alarmDate -= 2 * DAY;
        assertTrue(AlarmCalculator.getRemainingTime(t) < -DAY);
    }

    /**
     * Filled by the inner Listener instances. JUnit builds a new test object per test, so each
     * test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void daoWritesReachListenersUntilRemoved() {
        // One object is registered on all three singletons, so the single calls list shows how
        // their callbacks interleave.
        Listener listener = new Listener("list");
        AlarmDataNotifier.getInstance().addListener(listener);
        AlarmCache.getInstance().addListener(listener);
        AlarmStateNotifier.getInstance().addListener(listener);
        // The notifiers are process-wide singletons, so the finally block removes the listener
        // even when an assertion fails. Otherwise later tests would see its callbacks.
        try {
            AlarmTemplate t = save(day, 8, 0, true, false);
            t.hour = 11;
            AlarmTemplateDao.update(cr, t);
            t.unPlanEvent = true;
            AlarmTemplateDao.update(cr, t);
            AlarmTemplateDao.delete(cr, t);
            // Four writes (insert, two updates and a delete) must give exactly these five
            // callbacks in this order. The change of unPlanEvent counts as a switch as well as an
            // update.
            assertEquals(listOf("list added " + t.id, "list switched " + t.id, "list updated " + t.id,
                    "list switched " + t.id, "list removed " + t.id), calls);
        } finally {
            AlarmDataNotifier.getInstance().removeListener(listener);
            AlarmCache.getInstance().removeListener(listener);
            AlarmStateNotifier.getInstance().removeListener(listener);
        }
        // After removal, the same kind of writes must reach nothing.
        calls.clear();
        AlarmTemplate t = save(day, 9, 0, true, false);
        AlarmTemplateDao.delete(cr, t);
        assertTrue(calls.isEmpty());
    }

    @Test
    public void stateNotifierDoesNotCallBackTheListenerPassingItOn() {
        // This listener re-enters the notifier from inside its own callback, as a forwarding
        // listener would.
        Listener list = new Listener("list") {
            @Override
            public void onAlarmSwitched(AlarmTemplate alarm) {
                super.onAlarmSwitched(alarm);
                AlarmStateNotifier.getInstance().notifyStateChanged(alarm);
            }
        };
        Listener events = new Listener("events");
        AlarmStateNotifier.getInstance().addListener(list);
        AlarmStateNotifier.getInstance().addListener(events);
        try {
            AlarmTemplate t = new AlarmTemplate();
            // The notifier works on the object alone, so no row is saved. The id is set by hand
            // only to label the callbacks.
            t.id = 7;
            AlarmStateNotifier.getInstance().notifyStateChanged(t);
            // Exactly two entries: the forwarding listener is not called again by its own nested
            // notify, and events is called once, not twice.
            assertEquals(listOf("list switched 7", "events switched 7"), calls);
        } finally {
            AlarmStateNotifier.getInstance().removeListener(list);
            AlarmStateNotifier.getInstance().removeListener(events);
        }
    }

    @Test
    public void instanceTravelsByIdAndBytes() {
        AlarmInstance instance = new AlarmInstance();
        instance.alarmId = 3;
        instance.time = day + 3600000L;
        instance.ringtoneUri = Uri.parse("content://media/internal/audio/media/5");
        // add must fill in instance.id, which createIntent then encodes in the intent's data URI.
        AlarmInstanceDao.add(cr, instance);

        Intent intent = AlarmInstanceDao.createIntent(RuntimeEnvironment.getApplication(), Service.class, instance.id);
        // The id is parsed back from that URI and used to read the row, which is the path a
        // started service follows.
        AlarmInstance read = AlarmInstanceDao.getById(cr, AlarmInstanceDao.getIdFromUri(intent.getData()));
        assertEquals(instance.hashCode(), read.hashCode());
        assertEquals(instance.ringtoneUri, read.ringtoneUri);
        // getAlarmTime gives a Calendar whose millis equal the stored time.
        assertEquals(instance.time, read.getAlarmTime().getTimeInMillis());

        read.state = 5;
        assertTrue(AlarmInstanceDao.update(cr, read));
        // A query with no selection returns the single instance this test added, now holding state
        // 5.
        assertEquals(5, AlarmInstanceDao.query(cr, null, new String[0]).get(0).state);

        // The byte round trip must keep the id, the alarm link and the ringtone URI.
        AlarmInstance copy = AlarmSerializer.deserialize(AlarmSerializer.serialize(read));
        assertEquals(read.id, copy.id);
        assertEquals(3, copy.alarmId);
        assertEquals(read.ringtoneUri, copy.ringtoneUri);
    }

    @SafeVarargs
    private static <T> List<T> listOf(T... items) {
        List<T> list = new ArrayList<>();
        for (T item : items) list.add(item);
        return list;
    }

    /**
     * Implements the three listener interfaces. Each callback appends "<name> <verb> <id>" to the
     * enclosing test's calls list.
     */
    private class Listener implements AlarmDataNotifier.AlarmDataListener, AlarmCache.TimeChangeListener,
            AlarmStateNotifier.AlarmStateListener {
        final String name;

        Listener(String name) {
            this.name = name;
        }

        @Override
        public void onAlarmAdded(AlarmTemplate alarm) {
            calls.add(name + " added " + alarm.id);
        }

        @Override
        public void onAlarmRemoved(AlarmTemplate alarm) {
            calls.add(name + " removed " + alarm.id);
        }

        @Override
        public void onAlarmUpdated(long id) {
            calls.add(name + " updated " + id);
        }

        @Override
        public void onAlarmSwitched(AlarmTemplate alarm) {
            calls.add(name + " switched " + alarm.id);
        }
    }
}
