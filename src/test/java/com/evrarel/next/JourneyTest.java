/*
 * Drives one timed note through the app under Robolectric. The main screen's add button opens the
 * editor, and a note set one hour ahead is saved. The shadow alarm manager fires the scheduled
 * alarm, and the service and reminder screen it starts are then run by hand. Finally the note is
 * reopened and its time cleared. The helper edit moves control from the main activity to the
 * editor and back by stopping and restarting the same controller. The list, calendar dot set and
 * shadow alarm manager read at the start therefore keep describing the live screen at every stage.
 */
package com.evrarel.next;

import android.app.AlarmManager;
import android.app.Application;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.evrarel.next.activity.EditActivity;
import com.evrarel.next.activity.MainActivity;
import com.evrarel.next.activity.RemindActivity;
import com.evrarel.next.service.AlarmService;
import com.evrarel.next.utils.AlarmSoundPlayer;
import com.evrarel.next.view.SelectTimeView;
import com.evrarel.next.view.refersh.RefreshRecyclerView;
import com.evrarel.next.viewholder.CountDownViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A timed note is written, rings, then becomes an event; the main screen follows. */
@RunWith(RobolectricTestRunner.class)
public class JourneyTest {

    /**
     * Robolectric's application: the alarm manager, started services and started activities are
     * all looked up on it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Must be built by the test before edit runs, since edit pauses, stops, restarts and resumes
     * it.
     */
    private ActivityController<MainActivity> main;

    private void idle() {
        // Advances the main looper's clock by two seconds and runs everything due in that span, so
        // posted and delayed work settles before views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** In the editor the main screen opened: time set or cleared (null), Back saves. */
    private void edit(String text, Calendar when) {
        main.pause().stop();
        // The main screen's last started activity is the intent fired by the add button or a card
        // click, so the editor opens on exactly that request.
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        idle();
        RecyclerView rows = (RecyclerView) edit.findViewById(R.id.activity_edit_rv_notes);
        TextView row = (TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.addEditText);
        if (text != null) row.setText(text);
        // Holds for both calls: the first call types "Call", and the second, passing null, expects
        // the reopened note to show it.
        assertEquals("Call", row.getText().toString());
        edit.findViewById(R.id.activity_edit_iv_time).performClick();
        SelectTimeView panel = (SelectTimeView) edit.findViewById(R.id.activity_edit_select_time);
        if (when != null) panel.setCalendar(when);
        else panel.findViewById(R.id.fragment_pickday_view_clean).performClick();
        panel.findViewById(R.id.fragment_pickday_ok).performClick();
        idle();
        // Leaving through Back is what stores the note; main is then restarted and resumed so it
        // reloads the list.
        edit.onBackPressed();
        main.restart().resume();
        idle();
    }

    @Test
    public void timedNoteRingsThenBecomesAnEvent() {
        // setup runs create, start and resume.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        RecyclerView list = ((RefreshRecyclerView) main.get().findViewById(R.id.activity_main_rv_list)).getRecyclerView();
        // Read by reflection from the month calendar view and kept as a reference, so later size
        // checks see its current content.
        Set<?> dots = ReflectionHelpers.getField(main.get().findViewById(R.id.month_calendar), "dots");

        main.get().findViewById(R.id.activity_main_fab_add).performClick();
        Calendar time = Calendar.getInstance();
        // One hour ahead keeps the alarm in the future, so a count-down is shown and an alarm is
        // scheduled.
        time.add(Calendar.HOUR_OF_DAY, 1);
        edit("Call", time);
        assertEquals(2, list.getAdapter().getItemCount()); // and the footer
        CountDownViewHolder card = (CountDownViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("Call", card.label.getText().toString());
        assertTrue(((TextView) card.itemView.findViewById(R.id.item_main_tv_count_down)).getText().length() > 0);
        // Exactly one day is marked, the day of the timed note.
        assertEquals(1, dots.size());
        // The trigger time is the note's time cut to the whole minute: for example 10:15:42.300
        // becomes 10:15:00.000, since integer division by 60000 drops seconds and milliseconds.
        assertEquals(time.getTimeInMillis() / 60000 * 60000, am.peekNextScheduledAlarm().getTriggerAtMs());

        // Gives ShadowMediaPlayer a 60000 ms track with no preparation delay for the default alarm
        // ringtone URI, so the ring has media to play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        am.fireAlarm(am.peekNextScheduledAlarm());
        idle();
        // Robolectric does not run started services itself, so the intent the alarm started is
        // taken and the service is created and given startCommand with flags 0 and start id 1.
        Robolectric.buildService(AlarmService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The reminder screen started next is built the same way and dismissed by calling
        // onDismissed directly.
        Robolectric.buildActivity(RemindActivity.class, shadowOf(app).getNextStartedActivity()).setup().get().onDismissed();
        idle();
        // The holder is fetched again after the change instead of reusing the old reference.
        card = (CountDownViewHolder) list.findViewHolderForAdapterPosition(0);
        assertTrue(card.template.reminded);

        card.itemView.performClick();
        // Null text keeps "Call" and a null time presses the panel's clear button, turning the
        // note into an event.
        edit(null, null);
        // Only the footer is left in the main list, while the event list gains the note.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) main.get().findViewById(R.id.fragment_event_rv_list)).getAdapter().getItemCount());
        assertEquals(0, dots.size());
        assertNull(am.peekNextScheduledAlarm());
        main.pause().stop().destroy();
        // Stops any sound the ring started through the application context.
        AlarmSoundPlayer.stopAlarmSound(app);
    }
}
