/*
 * Exercises the image picker, the editor's picture viewer and the editor's voice recording under
 * Robolectric. Before each test, setUp writes four empty picture files, lists them newest first in
 * FakeMediaStore and registers that provider under the media store authority, so the picker's grid
 * fills with a camera tile and those four paths. The picker helpers open the activity with chosen
 * extras, wait for the grid, tap positions and read the returned paths from the finished activity.
 * The recording tests give the editor a RecorderService built by the test, call onBind and
 * onUnbind themselves where the system would, and create the .amr file the recorder names before
 * checking the editor's rows and the notification.
 */
package com.evrarel.next.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrarel.next.R;
import com.evrarel.next.adapter.ImageAdapter;
import com.evrarel.next.adapter.NoteListAdapter;
import com.evrarel.next.alarmlist.ImageSelectorFragment;
import com.evrarel.next.bean.AlarmTemplate;
import com.evrarel.next.bean.NoteItem;
import com.evrarel.next.launcher.ActivityLauncher;
import com.evrarel.next.service.RecorderService;
import com.evrarel.next.utils.CommonUtils;
import com.evrarel.next.view.ExtendedViewPager;
import com.evrarel.next.view.RecordPlayView;
import com.evrarel.next.view.TouchImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorMediaTest {

    /** The device's picture table, newest first, in the picker's column order. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Static, so the registered instance and the tests share it; setUp clears and refills it
         * before each test. Each array is one row whose values must match the projection the
         * picker queries with, both in length, as MatrixCursor requires, and in column order:
         * path, file name, a time, MIME type, 10, and a second time.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets every row, whatever its URI, selection or sort order, so the picker
            // sees the rows in the order setUp added them; a projection of another length makes
            // addRow throw.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;
    /**
     * Absolute paths of the four empty pictures: a, b and c in a DCIM folder, d in a Pictures
     * folder.
     */
    private String a, b, c, d;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen starts, so permission checks for images, camera and microphone
        // pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = app.getFilesDir();
        a = picture(root, "DCIM/a.jpg");
        d = picture(root, "Pictures/d.png");
        b = picture(root, "DCIM/b.jpg");
        c = picture(root, "DCIM/c.jpg");
        FakeMediaStore.rows.clear();
        // time is used before it is decremented, so the third column reads 1000, 999, 998 and 997
        // and the last column is one less, 999 down to 996. The order a, d, b, c is therefore
        // newest first, which puts a at grid position 1, d at 2, b at 3 and c at 4, behind the
        // camera tile at 0.
        long time = 1000;
        for (String path : new String[]{a, d, b, c}) {
            FakeMediaStore.rows.add(new Object[]{path, new File(path).getName(), time--,
                    path.endsWith("png") ? "image/png" : "image/jpeg", 10, time});
        }
        // Registers the provider under MediaStore.AUTHORITY, so content resolver queries for that
        // authority reach it.
        Robolectric.buildContentProvider(FakeMediaStore.class).create(MediaStore.AUTHORITY);
    }

    private static String picture(File root, String name) throws IOException {
        // Creates any missing parent folders and an empty file under root; the parent folder's
        // name is the text the folder test expects on the category button.
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        return file.getAbsolutePath();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Mode 1 lets several pictures be chosen and returned by the commit button; mode 0 returns the
     * tapped picture at once, as the folder test shows. The camera tile is requested and the
     * preselected list is empty.
     */
    private MultiImageSelectorActivity openPicker(int mode) {
        Intent intent = new Intent(app, MultiImageSelectorActivity.class)
                .putExtra("select_count_mode", mode).putExtra("show_camera", true)
                .putStringArrayListExtra("default_list", new ArrayList<String>());
        return Robolectric.buildActivity(MultiImageSelectorActivity.class, intent).setup().get();
    }

    /** The grid, once the loader has brought the pictures and the camera tile. */
    private GridView grid(Activity activity) throws InterruptedException {
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        // Up to 200 rounds of a 10 ms sleep and a main-looper idle, about 2 s in all; the sleep
        // gives work off the main thread time to post its result, and the assertion below fails
        // the test if five items never arrive.
        for (int i = 0; i < 200 && grid.getAdapter().getCount() < 5; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(5, grid.getAdapter().getCount());
        return grid;
    }

    private static void tap(GridView grid, int position) {
        // The position doubles as the item id; no child view is passed, so only the grid's
        // item-click listener runs.
        grid.performItemClick(null, position, position);
    }

    private static ArrayList<String> result(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // A picker that has returned must have set RESULT_OK and be finishing; the paths travel in
        // the select_result extra.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(activity.isFinishing());
        return shadow.getResultIntent().getStringArrayListExtra("select_result");
    }

    /**
     * Position 1 is a and 3 is b. Tapping a a second time deselects it, so one picture remains:
     * the counter reads 1, and the commit button, disabled while nothing is chosen, returns only
     * b.
     */
    @Test
    public void multiSelectionReturnsTheChosenPathsBehindTheCameraTile() throws Exception {
        MultiImageSelectorActivity activity = openPicker(1);
        GridView grid = grid(activity);
        TextView commit = (TextView) activity.findViewById(R.id.commit);
        assertFalse(commit.isEnabled());

        tap(grid, 1);
        tap(grid, 3);
        tap(grid, 1);
        assertTrue(commit.isEnabled());
        assertEquals("1", ((TextView) activity.findViewById(R.id.activity_selectimg_tv_count)).getText().toString());

        commit.performClick();
        assertEquals(Collections.singletonList(b), result(activity));
    }

    @Test
    public void theChosenPathsOutliveTheScreenBeingRebuilt() throws Exception {
        // no extras: several pictures, with the camera tile
        ActivityController<MultiImageSelectorActivity> controller = Robolectric.buildActivity(
                MultiImageSelectorActivity.class, new Intent(app, MultiImageSelectorActivity.class)).setup();
        // Position 3 is b; recreate() destroys and rebuilds the activity, and commit on the new
        // instance must still return b.
        tap(grid(controller.get()), 3);
        MultiImageSelectorActivity activity = controller.recreate().get();
        activity.findViewById(R.id.commit).performClick();
        assertEquals(Collections.singletonList(b), result(activity));
    }

    @Test
    public void aGridGivenNoArgumentsOpensWithTheCameraTile() {
        MultiImageSelectorActivity activity = openPicker(0);
        // Even when added without arguments, the fragment must turn the camera tile on.
        ImageSelectorFragment grid = new ImageSelectorFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.image_grid, grid).commitNow();
        ImageAdapter adapter = (ImageAdapter) ((GridView) grid.getView().findViewById(R.id.grid)).getAdapter();
        assertTrue(adapter.isShowCamera());
    }

    @Test
    public void aFolderChosenInTheListShowsOnlyItsPicturesWithoutCamera() throws Exception {
        MultiImageSelectorActivity activity = openPicker(0);
        GridView grid = grid(activity);

        // The popup's list has three entries; entry 2 is the Pictures folder, whose only picture
        // is d.
        activity.findViewById(R.id.category_btn).performClick();
        idle();
        ListView folders = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(3, folders.getAdapter().getCount());
        folders.performItemClick(null, 2, 2);
        // Advances the main looper 200 ms so that delayed work after the choice runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // One item, d, with no camera tile, so position 0 is d and in mode 0 the tap itself
        // finishes the picker.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Pictures", ((TextView) activity.findViewById(R.id.category_btn)).getText().toString());
        tap(grid, 0);
        assertEquals(Collections.singletonList(d), result(activity));
    }

    @Test
    public void theCameraTileReturnsTheTakenPhoto() throws Exception {
        // Makes ACTION_IMAGE_CAPTURE resolve to a camera app; the package and class names are only
        // labels.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Without external storage the photo file goes to the cache.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MultiImageSelectorActivity activity = openPicker(1);

        tap(grid(activity), 0);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo's target is handed to the camera as a content URI, not as a file path.
        assertEquals("content", output.getScheme());

        // The result intent is null, so the returned path is the file the picker named in
        // EXTRA_OUTPUT: its name begins with IMG_ and equals the URI's last segment.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        ArrayList<String> paths = result(activity);
        assertEquals(1, paths.size());
        assertTrue(new File(paths.get(0)).getName().startsWith("IMG_"));
        assertEquals(output.getLastPathSegment(), new File(paths.get(0)).getName());
    }

    @Test
    public void aTappedPictureOpensTheViewerAtThatPicture() {
        // unPlanEvent is set and the note's parts are picture a, text, picture b, so the editor's
        // rows are 0 picture, 1 text, 2 picture.
        AlarmTemplate note = new AlarmTemplate();
        note.unPlanEvent = true;
        note.content = "{\"content\":[{\"pic\":\"" + a + "\"},{\"text\":\"x\"},{\"pic\":\"" + b + "\"}]}";
        EditActivity activity = Robolectric.buildActivity(EditActivity.class,
                ActivityLauncher.buildIntent(app, EditActivity.class, note)).setup().get();
        idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.activity_edit_rv_notes);

        // Row 2 holds b, the second of the two pictures, so the viewer opens with both and shows
        // index 1.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.addEditImage).performClick();
        idle();

        ExtendedViewPager pager = (ExtendedViewPager) activity.findViewById(R.id.activity_edit_vp_images);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(pager.getChildAt(0) instanceof TouchImageView);
        // Back first hides the viewer instead of leaving the editor.
        activity.onBackPressed();
        assertEquals(View.GONE, pager.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theNotificationStopButtonEndsTheRecordingAndItsFileBecomesAVoiceRow() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Keeps the shadow of every MediaPlayer created after this line, so the last check can
        // count the players not yet released.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(shadow));
        RecorderService service = Robolectric.buildService(RecorderService.class).create().get();
        // Connects any bindService call for RecorderService to this instance's binder, so the
        // editor talks to the service the test holds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecorderService.class),
                service.onBind(new Intent()));
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, new Intent(app, EditActivity.class)).setup().get();
        idle();

        // Recording starts with a bind to the service; the bind intent's _voicePath extra gives
        // the recording's file name.
        activity.findViewById(R.id.activity_edit_iv_record).performClick();
        // As the system does on the first bind: the service takes the file name from the intent.
        Intent bind = shadowOf(app).getNextStartedService();
        service.onBind(bind);
        idle();
        // More than 2 s of recording pass on the main looper before the elapsed-time label is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_edit_tv_record_time).getVisibility());

        // What the microphone wrote.
        String path = CommonUtils.getVoiceDir(app) + "/" + bind.getStringExtra("_voicePath") + ".amr";
        // The empty file sits at the path built from _voicePath, and every player reports 3000 ms
        // for it, so the row the editor adds has a file that can be played.
        new FileOutputStream(path).close();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The recorder's notification is the first one posted, and its channel must already have
        // been created.
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertNotNull(nm.getNotificationChannel(notification.getChannelId()));
        // The button's broadcast must reach only this app's unexported receiver, unchanged (Android 12+).
        PendingIntent stopIntent = service.getBroadcastIntent(EditActivity.ACTION_RECORDER_STOP);
        assertTrue(shadowOf(stopIntent).isImmutable());
        assertEquals(app.getPackageName(), shadowOf(stopIntent).getSavedIntent().getPackage());
        // Inflates the notification's remote layout into a throwaway parent and clicks its stop
        // button, which sends the broadcast checked above.
        notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.notification_stop).performClick();
        idle();

        // The editor has dropped its one connection to the service.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // The system unbinds the last client.
        service.onUnbind(bind);
        idle();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.activity_edit_rv_notes);
        List<String> voices = new ArrayList<>();
        int voiceRow = -1;
        // Type 2 marks a voice row; voiceRow keeps the index of the last such row, which is used
        // below to find its holder.
        for (NoteItem row : ((NoteListAdapter) list.getAdapter()).getNoteList()) {
            if (row.type == 2) {
                voices.add(row.content);
                voiceRow = ((NoteListAdapter) list.getAdapter()).getNoteList().indexOf(row);
            }
        }
        assertEquals(Collections.singletonList(path), voices);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.activity_edit_tv_record_time).getVisibility());

        // The voice row plays its file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After another 100 ms of main looper, the voice row's holder is bound.
        RecordPlayView player = (RecordPlayView) list.findViewHolderForAdapterPosition(voiceRow).itemView.findViewById(R.id.record_paly_view);
        player.findViewById(R.id.item_alarm_iv_pauseorstart).performClick();
        assertTrue(player.isPlaying());
        // The players that read the file's duration are released; only the playing one is held.
        int held = 0;
        for (ShadowMediaPlayer p : players) {
            // END is the state a released player enters, so held counts the players never
            // released.
            if (p.getState() != ShadowMediaPlayer.State.END) held++;
        }
        assertEquals(1, held);
    }

    private List<String> voiceRows(EditActivity activity) {
        List<String> voices = new ArrayList<>();
        for (NoteItem row : ((NoteListAdapter) ((RecyclerView) activity.findViewById(R.id.activity_edit_rv_notes)).getAdapter()).getNoteList()) {
            if (row.type == 2) voices.add(row.content);
        }
        return voices;
    }

    @Test
    public void aFailedStartOrACallEndsTheRecordingAndTheUnbindStartsNoOther() throws Exception {
        // Kept so the test can destroy the service at the end.
        ServiceController<RecorderService> controller = Robolectric.buildService(RecorderService.class).create();
        RecorderService service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecorderService.class),
                service.onBind(new Intent()));
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, new Intent(app, EditActivity.class)).setup().get();
        idle();
        View record = activity.findViewById(R.id.activity_edit_iv_record);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        // No storage: the start fails, the editor unbinds, and what the start left is no voice row.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted the start fails. The file is written at the named path after that
        // and exists when the unbind comes, yet no voice row may appear.
        record.performClick();
        Intent bind = shadowOf(app).getNextStartedService();
        service.onBind(bind);
        idle();
        new FileOutputStream(CommonUtils.getVoiceDir(app) + "/" + bind.getStringExtra("_voicePath") + ".amr").close();
        service.onUnbind(bind);
        idle();
        assertTrue(voiceRows(activity).isEmpty());

        // A call answered ends the next recording; the editor's stop after it starts no new one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        record.performClick();
        bind = shadowOf(app).getNextStartedService();
        service.onBind(bind);
        idle();
        String path = CommonUtils.getVoiceDir(app) + "/" + bind.getStringExtra("_voicePath") + ".amr";
        new FileOutputStream(path).close();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Off-hook means a call was answered; the voice row appears right away, before the editor
        // unbinds.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle();
        assertEquals(Collections.singletonList(path), voiceRows(activity));
        // The editor's stop arrives after the call has already ended the recording; no
        // notification being left shows that the stop started no new recording.
        record.performClick();
        service.onUnbind(bind);
        idle();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // Once destroyed, the service no longer listens to calls.
        controller.destroy();
        // Destroying the service must unregister its phone state listener.
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(tm).getEventFlags());
    }
}
