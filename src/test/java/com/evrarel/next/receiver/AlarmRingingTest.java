/*
 * Drives the ringing path of an alarm end to end on Robolectric. saveAlarm inserts a template and
 * registers it as the editor does. ring fires the scheduled AlarmManager alarm, runs the
 * AlarmService start that follows, and builds the RemindActivity it launches. The tests then check
 * music, vibration, instance state, notifications and the bell gestures. The helpers share app,
 * cr, alarmManager and the service controller. stopService must follow ring, because it reuses the
 * controller ring built and expects the stop request to be the next started service.
 */
package com.evrarel.next.receiver;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrarel.next.R;
import com.evrarel.next.activity.EditActivity;
import com.evrarel.next.activity.MainActivity;
import com.evrarel.next.activity.RemindActivity;
import com.evrarel.next.bean.AlarmInstance;
import com.evrarel.next.bean.AlarmTemplate;
import com.evrarel.next.core.AlarmInstanceDao;
import com.evrarel.next.data.AlarmTemplateDao;
import com.evrarel.next.launcher.ActivityLauncher;
import com.evrarel.next.service.AlarmService;
import com.evrarel.next.service.JobSchedulerService;
import com.evrarel.next.utils.AlarmSoundPlayer;
import com.evrarel.next.utils.PreferenceHelper;
import com.evrarel.next.view.RecordPlayView;
import com.evrarel.next.view.RemindLayout;
import com.evrarel.next.view.RemindView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmRingingTest {

    /**
     * setUp registers this URI with ShadowMediaPlayer and stores it as the chosen music, so a data
     * source set to it can be checked.
     */
    private static final Uri MUSIC = Uri.parse("content://media/internal/audio/media/7");
    private Application app;
    private ContentResolver cr;
    private AlarmManager alarmManager;
    /**
     * Set by ring and used later by stopService and by tests that destroy the service.
     */
    private ServiceController<AlarmService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // the player's state is static: nothing rings from an earlier test
        AlarmSoundPlayer.stopAlarmSound(app);
        // "alarm_music" is the preference the player reads;
        // firingShowsTheNoteAndPlaysTheChosenMusic checks that the player's data source is this
        // URI.
        new PreferenceHelper(app).saveString("alarm_music", MUSIC.toString());
        // ShadowMediaPlayer needs media info before a data source can be set. This one gives
        // 60,000 ms of duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, MUSIC), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private AlarmTemplate saveAlarm() {
        return saveAlarm("{\"content\":[{\"text\":\"Buy milk\"}]}");
    }

    /** A planned alarm tomorrow with this note, saved and registered as the editor does. */
    private AlarmTemplate saveAlarm(String content) {
        // Tomorrow, so 7:30 is in the future whatever the current time, and registering schedules
        // it rather than treating it as past.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        day.set(Calendar.HOUR_OF_DAY, 0);
        AlarmTemplate t = new AlarmTemplate();
        t.alarmDate = day.getTimeInMillis();
        t.hour = 7;
        t.minutes = 30;
        t.enabled = true;
        t.content = content;
        AlarmTemplateDao.insert(cr, t);
        // Registering both sets the AlarmManager alarm and adds an AlarmInstance row, as
        // savedAlarmIsSetInAlarmManagerAtItsTime checks.
        AlarmStateManager.registerAlarm(app, t);
        return t;
    }

    private AlarmInstance instanceOf(AlarmTemplate t) {
        // Returns the first instance row for the template, or null. The tests read null as the
        // instance having been removed, after dismissal, a cancel or a missed alarm.
        List<AlarmInstance> list = AlarmInstanceDao.query(cr, "alarm_id = ?", new String[]{String.valueOf(t.id)});
        return list.isEmpty() ? null : list.get(0);
    }

    /** Fires the AlarmManager alarm and runs the AlarmService start it sends; returns the ringing screen. */
    private RemindActivity ring(AlarmTemplate t) {
        ShadowAlarmManager shadowAm = shadowOf(alarmManager);
        // Firing sends the scheduled PendingIntent; idling the main looper lets the receiver run
        // and send its service start.
        shadowAm.fireAlarm(shadowAm.peekNextScheduledAlarm());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("start_alarm", start.getAction());
        // Start id 1 here; the stop request in stopService runs as start id 2 on the same
        // controller.
        service = Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1);
        Intent remind = shadowOf(app).getNextStartedActivity();
        assertEquals(RemindActivity.class.getName(), remind.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views are measured
        // and laid out before tests read them.
        return Robolectric.buildActivity(RemindActivity.class, remind).setup().get();
    }

    /** Runs the stop request the ringing path sent to AlarmService. */
    private void stopService() {
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("stop_alarm", stop.getAction());
        // Delivering the stop intent must make the service call stopSelf, and destroy then runs
        // its cleanup.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    /** Drags the bell of the slide control from its middle place to x. */
    private void dragBell(RemindActivity activity, float x) {
        RemindLayout layout = (RemindLayout) activity.findViewById(R.id.activity_remind_layout);
        View bell = layout.getChildAt(1);
        // The drag starts at the centre of child 1 of the layout, which is where the bell sits
        // before any move.
        float y = bell.getTop() + bell.getHeight() / 2f;
        float from = bell.getLeft() + bell.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // Ten moves 100 ms apart, in equal steps. From a centre of 300 to x = 0, step 5 is at 150.
        // Then comes an up at x after 1100 ms.
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, from + (x - from) * i / 10, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, y, 0));
        // Robolectric draws no frames: they are run here, so the bell settles back and the
        // release is reported.
        for (int i = 0; i < 60; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            layout.computeScroll();
        }
    }

    private boolean vibrating() {
        // Robolectric's vibrator shadow reports whether a vibration is running now.
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    @Test
    public void savedAlarmIsSetInAlarmManagerAtItsTime() {
        AlarmTemplate t = saveAlarm();
        // The same trigger time appears in three places: the scheduled operation, the next alarm
        // clock (so setAlarmClock is used), and the instance row.
        assertEquals(t.time, shadowOf(alarmManager).peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(t.time, alarmManager.getNextAlarmClock().getTriggerTime());
        assertEquals(t.time, instanceOf(t).time);

        // Moved to the events box: its ringing is cancelled.
        AlarmStateManager.cancelAlarm(app, t.id);
        // Cancelling removes both the scheduled operation and the instance row.
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
        assertNull(instanceOf(t));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void firingShowsTheNoteAndPlaysTheChosenMusic() throws Exception {
        // A 40 x 30 picture, read back by the native decoder as the ringing screen lays out its row.
        File picture = new File(app.getFilesDir(), "note.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // The picture is 40 × 30 px, so its height is 3/4 of its width.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AlarmTemplate t = saveAlarm("{\"content\":[{\"text\":\"Buy milk\"},{\"pic\":\"" + picture.getPath() + "\"}]}");
        RemindActivity activity = ring(t);

        // The viewpager's first child is the RecyclerView of the note: row 0 holds the text and
        // row 1 holds the picture.
        RecyclerView page = (RecyclerView) ((android.view.ViewGroup) activity.findViewById(R.id.activity_remind_viewpager)).getChildAt(0);
        assertEquals("Buy milk", ((TextView) page.getChildAt(0).findViewById(R.id.item_remind_tv_text)).getText().toString());
        ViewGroup.LayoutParams image = page.getChildAt(1).findViewById(R.id.item_remind_iv_image).getLayoutParams();
        assertTrue(image.width > 0);
        // The image keeps the picture's 4:3 ratio within 1 px: a width of 400 must give a height
        // of 300.
        assertEquals(image.width * 3 / 4f, image.height, 1);
        // The player is a private static field, so it is read by reflection.
        MediaPlayer player = ReflectionHelpers.getStaticField(AlarmSoundPlayer.class, "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(DataSource.toDataSource(app, MUSIC), shadowOf(player).getDataSource());
        assertTrue(vibrating());
        // Firing moves the instance to FIRED_STATE.
        assertEquals(AlarmStateManager.FIRED_STATE, instanceOf(t).state);
    }

    /** Rings an alarm whose note holds count recordings of a minute each; returns the note's list. */
    private RecyclerView ringWithRecordings(int count) {
        // Any source gets 60 s of media info, so the recording paths can be set as data sources
        // without files behind them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // a released player refuses stop() as on a device
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // Builds the note JSON with one record per entry. A count of 3 gives records /data/0.amr,
        // /data/1.amr and /data/2.amr.
        StringBuilder records = new StringBuilder("{\"content\":[{\"record\":\"/data/0.amr\"}");
        for (int i = 1; i < count; i++) {
            records.append(",{\"record\":\"/data/").append(i).append(".amr\"}");
        }
        RemindActivity activity = ring(saveAlarm(records + "]}"));
        return (RecyclerView) ((ViewGroup) activity.findViewById(R.id.activity_remind_viewpager)).getChildAt(0);
    }

    private static RecordPlayView player(RecyclerView page, int position) {
        // The position must have a bound view holder; it is not null only for rows laid out on
        // screen.
        return (RecordPlayView) page.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_remind_paly_view);
    }

    @Test
    public void startingARecordingAfterARebindStopsTheOneThatPlays() {
        RecyclerView page = ringWithRecordings(2);
        RecordPlayView first = player(page, 0);
        RecordPlayView second = player(page, 1);
        // Starts the second recording, then rebinds every row. The 100 ms idle lets the rebinding
        // layout pass run.
        second.findViewById(R.id.item_alarm_iv_pauseorstart).performClick();
        page.getAdapter().notifyDataSetChanged();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // After the rebind, starting the first recording must stop the second, so only one plays
        // at a time.
        first.findViewById(R.id.item_alarm_iv_pauseorstart).performClick();
        assertTrue(first.isPlaying());
        assertFalse(second.isPlaying());
    }

    @Test
    public void aPlayingRecordingsHolderReusedFurtherDownStopsPlaying() {
        // Twelve rows of one minute each, more than fit on screen, so scrolling recycles holders.
        RecyclerView page = ringWithRecordings(12);
        RecyclerView.ViewHolder holder = page.findViewHolderForAdapterPosition(0);
        RecordPlayView first = player(page, 0);
        first.findViewById(R.id.item_alarm_iv_pauseorstart).performClick();
        // scrolled a row at a time, so the holder is soon bound to a later row
        for (int i = 0; i < 8; i++) {
            // Eight steps of 200 px move the list 1600 px, past the first row, so the holder that
            // showed row 0 gets bound further down.
            page.scrollBy(0, 200);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        assertTrue(holder.getAdapterPosition() > 0);
        // Once its holder shows another row, the recording started from row 0 is no longer
        // playing.
        assertFalse(first.isPlaying());
    }

    @Test
    public void unreadableMusicAndSystemToneLeaveVibrationOnly() {
        // The chosen music is a file that does not exist, and the default alarm tone is made to
        // throw an IOException on setDataSource.
        new PreferenceHelper(app).saveString("alarm_music", new File(app.getFilesDir(), "gone.mp3").getPath());
        ShadowMediaPlayer.addException(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new IOException("no tone"));
        // As on a device, no player call may come in a state that does not allow it.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        ring(saveAlarm());
        // isPlaying still reports the alarm as ringing, with vibration as the only signal left.
        assertTrue(AlarmSoundPlayer.isPlaying);
        assertTrue(vibrating());
        // Destroying the service must stop the vibration.
        service.destroy();
        assertFalse(vibrating());
    }

    @Test
    public void noVibrationWhenSwitchedOff() {
        new PreferenceHelper(app).saveBoolean("alarm_vibrate", false);
        ring(saveAlarm());
        assertTrue(AlarmSoundPlayer.isPlaying);
        assertFalse(vibrating());
    }

    @Test
    public void ringsWithoutThePhonePermission() {
        // Denying the read-phone-state permission must not stop the ringing.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        ring(saveAlarm());
        assertTrue(AlarmSoundPlayer.isPlaying);
    }

    @Test
    public void slidingTheBellRightDismisses() {
        AlarmTemplate t = saveAlarm();
        RemindActivity activity = ring(t);
        View layout = activity.findViewById(R.id.activity_remind_layout);
        // a press on a bell that also takes clicks still slides it
        activity.findViewById(R.id.activity_remind_bell).setClickable(true);
        // Sliding to the last pixel on the right dismisses the alarm. The activity finishes, sound
        // and vibration stop, the template is marked reminded, and the instance row is removed.
        dragBell(activity, layout.getWidth() - 1);

        assertTrue(activity.isFinishing());
        stopService();
        assertFalse(AlarmSoundPlayer.isPlaying);
        assertFalse(vibrating());
        assertTrue(AlarmTemplateDao.findById(cr, t.id).reminded);
        assertNull(instanceOf(t));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void heldBellTakesTheSelectColour() {
        RemindView bell = (RemindView) ring(saveAlarm()).findViewById(R.id.activity_remind_bell);
        // Puts the bell into its held state before it is drawn to a bitmap. Native graphics mode
        // is needed for a real drawing.
        bell.setRippleColor(true);
        Bitmap shot = Bitmap.createBitmap(bell.getWidth(), bell.getHeight(), Bitmap.Config.ARGB_8888);
        bell.draw(new Canvas(shot));
        // right of the bell picture, inside the core circle (the fading rings round it by a unit)
        int select = app.getResources().getColor(R.color.remind_select_color);
        // With a bell 200 px wide and 200 px high, this samples x = 160, y = 100. Only red and
        // blue are compared, within 2 units.
        int pixel = shot.getPixel(bell.getWidth() * 4 / 5, bell.getHeight() / 2);
        assertEquals(Color.red(select), Color.red(pixel), 2);
        assertEquals(Color.blue(select), Color.blue(pixel), 2);
    }

    @Test
    public void snoozeRingsAgainAfterTheChosenDelay() throws Exception {
        AlarmTemplate t = saveAlarm();
        RemindActivity activity = ring(t);
        // Sliding to the left edge opens the delay list rather than dismissing.
        dragBell(activity, 1);
        RecyclerView delays = (RecyclerView) activity.findViewById(R.id.activity_remind_msv_delay);
        assertEquals(View.VISIBLE, delays.getVisibility());
        // Taken before the click so the snoozed time is bounded on both sides: at least before +
        // 10 minutes and at most now + 10 minutes.
        long before = System.currentTimeMillis();
        delays.getChildAt(1).performClick(); // 10 minutes

        assertTrue(activity.isFinishing());
        stopService();
        assertFalse(AlarmSoundPlayer.isPlaying);
        AlarmInstance snoozed = instanceOf(t);
        assertEquals(AlarmStateManager.SNOOZE_STATE, snoozed.state);
        assertTrue(snoozed.time >= before + 10 * 60000L && snoozed.time <= System.currentTimeMillis() + 10 * 60000L);
        // The snoozed instance is set in AlarmManager at its new time.
        assertEquals(snoozed.time, shadowOf(alarmManager).peekNextScheduledAlarm().getTriggerAtMs());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // A notification shows when the alarm will ring again.
        assertTrue(shadowOf(n).getContentText().toString().startsWith("Rings again at"));

        // Its tap opens that alarm in the editor, through a new main screen or one already on top.
        n.contentIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, main).setup();
        assertEquals(t.id, editedAlarm(screen.get()));
        // A second delivery to the same activity takes the onNewIntent path and must also open the
        // editor for this alarm.
        screen.newIntent(main);
        assertEquals(t.id, editedAlarm(screen.get()));
    }

    private static long editedAlarm(MainActivity main) {
        // Reads the next activity the main screen started, which must be the editor carrying the
        // template as a parcelable extra.
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        return ((AlarmTemplate) edit.getParcelableExtra(ActivityLauncher.EXTRA_TEMPLATE)).id;
    }

    @Test
    public void callWhileRingingGivesMissedNotificationThatOpensTheAlarm() throws Exception {
        AlarmTemplate t = saveAlarm();
        ring(t);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Putting the phone into the ringing call state and idling delivers the call-state change
        // to the ringing path.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The call ends the ringing, so a stop request must have been sent.
        stopService();
        assertEquals(AlarmStateManager.MISSED_STATE, instanceOf(t).state);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Missed alarm", shadowOf(n).getContentTitle().toString());

        n.contentIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("intent_miss", main.getAction());
        assertEquals(t.id, main.getLongExtra("alarm_id", -1));
        // By the time the tap has opened the main screen, the instance row is gone.
        assertNull(instanceOf(t));
    }

    @Test
    public void rescheduleJobRegistersStoredAlarmsAndFinishes() {
        AlarmTemplate t = saveAlarm();
        // Cancels the operation that registration scheduled, so anything scheduled after this
        // comes from the job.
        alarmManager.cancel(shadowOf(alarmManager).peekNextScheduledAlarm().operation);
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
        // Returning false tells the scheduler the work is done, so it lets go of the job's wake lock.
        assertFalse(Robolectric.buildService(JobSchedulerService.class).create().get().onStartJob(null));
        // The job re-registers the stored template at its original time.
        assertEquals(t.time, shadowOf(alarmManager).peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void alarmLongPastWhenRegisteredIsMissedNotRung() {
        AlarmInstance old = new AlarmInstance();
        old.alarmId = 5;
        // An instance one hour in the past, added directly with no stored template behind its
        // alarmId.
        old.time = System.currentTimeMillis() - 3600000L;
        AlarmInstanceDao.add(cr, old);
        AlarmStateManager.registerInstance(app, old, true);

        // It is not scheduled; it is marked MISSED_STATE and one notification is posted instead.
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
        assertEquals(AlarmStateManager.MISSED_STATE, AlarmInstanceDao.getById(cr, old.id).state);
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
