/*
 * Robolectric tests for MusicSelectActivity: choosing an alarm sound from the system tab or the
 * local tab, previewing it through a MediaPlayer, and storing it under "alarm_music" when the
 * screen is left. A ContentProvider registered under the MediaStore authority supplies the rows
 * both tabs read. Every MediaPlayer created during a test is captured in `players` by a shadow
 * create listener, so a test can check what was previewed. The last test follows a silent choice
 * into AlarmSoundPlayer and the MenuFragment as well.
 */
package com.evrarel.next.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evrarel.next.R;
import com.evrarel.next.alarmlist.MenuFragment;
import com.evrarel.next.bean.AlarmInstance;
import com.evrarel.next.utils.AlarmSoundPlayer;
import com.evrarel.next.utils.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicSelectTest {

    private static final String BELLS = "content://media/internal/audio/media/7";
    private static final String BROOK = "/sdcard/Music/brook.mp3";

    /** MediaStore stand-in: one internal alarm sound, one local mp3, no external ringtones. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Set on every music query, so a test can check afterwards that the screen closed the
         * cursor it read.
         */
        static Cursor lastMusic;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // A query counts as the music query when its last projected column is DATA; every
            // other query is a ringtone or alarm query.
            boolean music = projection[projection.length - 1].equals(MediaStore.Audio.Media.DATA);
            if (music) lastMusic = cursor;
            // Ringtone and alarm queries get an empty cursor unless they target the internal audio
            // URI, so the system tab finds exactly one provider sound.
            if (!music && !uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI)) return cursor;
            String title = music ? "Brook" : "Bells";
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) {
                String c = projection[i];
                // Each column is filled by name: "_id" gives 7, DATA gives the mp3 path, a quoted
                // column gives its own text without the quotes (a column "abc" in double quotes
                // yields abc), and anything else gives the title.
                row[i] = c.equals("_id") ? (Object) 7L : c.equals(MediaStore.Audio.Media.DATA) ? BROOK
                        : c.startsWith("\"") ? c.substring(1, c.length() - 1) : title;
            }
            cursor.addRow(row);
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;
    private PreferenceHelper prefs;
    /**
     * Filled by the create listener in the order players are built, so index 0 is the first
     * preview a test triggers.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = new PreferenceHelper(app);
        // Registers the provider under MediaStore.AUTHORITY, so the activity's media queries reach
        // it instead of the real media store.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Each data source reports a 1000 ms duration and no preparation delay, so previews can be
        // prepared without failing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The listener is static, so each setUp replaces it with one that records into this test's
        // own list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private ActivityController<MusicSelectActivity> open() {
        ActivityController<MusicSelectActivity> controller = Robolectric.buildActivity(MusicSelectActivity.class).setup();
        // Runs work the activity posted while starting, so the lists are filled before a test
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private RecyclerView list(MusicSelectActivity activity, Fragment fragment) {
        // The list id depends on which fragment is passed: the system fragment holds
        // rv_system_music_list, and any other fragment is read as the local one.
        return (RecyclerView) fragment.getView().findViewById(fragment == activity.getSystemFragment()
                ? R.id.rv_system_music_list : R.id.rv_local_music_list);
    }

    private View row(RecyclerView list, int position) {
        // The position must already be bound and laid out; otherwise there is no view holder and
        // this throws a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String name(View row) {
        return ((TextView) row.findViewById(R.id.item_music_tv_name)).getText().toString();
    }

    private boolean checked(View row) {
        return ((CheckBox) row.findViewById(R.id.item_music_cb_check)).isChecked();
    }

    private void tap(View row) {
        row.performClick();
        // Idling after the click lets any work the click handler posted finish before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void leaveByToolbar(MusicSelectActivity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar_music);
        // Every ImageButton child of the toolbar is clicked, which includes the toolbar's
        // navigation button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
    }

    @Test
    public void systemTabListsSoundsWithCurrentMarked() {
        prefs.saveString("alarm_music", BELLS);
        MusicSelectActivity activity = open().get();
        RecyclerView list = list(activity, activity.getSystemFragment());

        // Silent and the default sound come first, followed by the single internal sound from the
        // provider: 2 + 1 = 3 rows.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Silent", name(row(list, 0)));
        assertEquals("Default alarm sound", name(row(list, 1)));
        assertEquals("Bells", name(row(list, 2)));
        assertFalse(checked(row(list, 0)));
        assertTrue(checked(row(list, 2)));
    }

    @Test
    public void tappedSystemSoundIsPreviewedAndSavedOnLeaving() {
        MusicSelectActivity activity = open().get();
        RecyclerView list = list(activity, activity.getSystemFragment());
        // With no stored choice the default row at index 1 is the one marked.
        assertTrue("nothing saved: the default sound is current", checked(row(list, 1)));

        tap(row(list, 2));
        // The preview is the first player created, and it is given the URI of the tapped sound.
        assertEquals(DataSource.toDataSource(activity, Uri.parse(BELLS)), players.get(0).getDataSource());
        leaveByToolbar(activity);

        assertTrue(activity.isFinishing());
        // Leaving through the toolbar finishes with RESULT_OK and saves the choice.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(BELLS, prefs.readString("alarm_music", "-"));
    }

    @Test
    public void unreadableSoundIsNotChosen() {
        // setDataSource for this URI throws, so the preview fails when the row is tapped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(BELLS)), new java.io.IOException("unreadable"));
        MusicSelectActivity activity = open().get();
        RecyclerView list = list(activity, activity.getSystemFragment());
        tap(row(list, 2));
        assertFalse(checked(row(list, 2)));
        activity.onBackPressed();
        // Nothing is stored: the "-" default comes back unchanged.
        assertEquals("-", prefs.readString("alarm_music", "-"));
    }

    @Test
    public void localRowShowsItsNameAndPreviewsItsFile() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        prefs.saveString("alarm_music", BELLS);
        MusicSelectActivity activity = open().get();
        activity.findViewById(R.id.tv_loacl).performClick();
        RecyclerView local = list(activity, activity.getLocalFragment());
        // Waits at most 500 tries of 10 ms (about five seconds), idling the main looper after each
        // sleep, until the local list has a row. The sleeps give work on other threads time to
        // deliver.
        for (int i = 0; i < 500 && local.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("Brook", name(row(local, 0)));
        assertTrue("the music query is closed once read", MediaProvider.lastMusic.isClosed());
        tap(row(local, 0));
        String file = Uri.fromFile(new java.io.File(BROOK)).toString();
        assertEquals(DataSource.toDataSource(activity, Uri.parse(file)), players.get(0).getDataSource());
        assertTrue(checked(row(local, 0)));
        RecyclerView system = list(activity, activity.getSystemFragment());
        // Row 2 is the "Bells" sound that was stored before the activity opened.
        assertFalse("the system tab gave up its mark", checked(row(system, 2)));

        activity.onBackPressed();
        assertEquals(file, prefs.readString("alarm_music", "-"));
    }

    @Test
    public void silentChoiceIsSilentForRingingAndMenu() {
        MusicSelectActivity activity = open().get();
        tap(row(list(activity, activity.getSystemFragment()), 0));
        // Tapping silent creates no MediaPlayer at all.
        assertTrue("silent plays nothing", players.isEmpty());
        activity.onBackPressed();
        // Silent is stored as an empty string, unlike the "-" default that means nothing was
        // stored.
        assertEquals("", prefs.readString("alarm_music", "-"));

        AlarmSoundPlayer.playAlarm(app, new AlarmInstance(), false);
        AlarmSoundPlayer.stopAlarmSound(app);
        assertTrue("the alarm rings without sound", players.isEmpty());

        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MenuFragment()).commitNow();
        // With silent stored, the menu's music item is drawn at half opacity.
        assertEquals(0.5f, host.findViewById(R.id.fragment_menu_tv_music).getAlpha(), 0f);

        activity = open().get();
        assertTrue("reopened with silent marked", checked(row(list(activity, activity.getSystemFragment()), 0)));
    }
}
