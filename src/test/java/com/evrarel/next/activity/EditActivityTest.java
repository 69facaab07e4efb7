/*
 * Drives EditActivity under Robolectric through its views. Notes are stored by leaving the editor
 * and read back with AlarmTemplateDao, and reminder registration is checked through
 * AlarmInstanceDao rows. Picked images arrive as a faked activity result, while copy mode and key
 * handling are driven by raw touch and input-connection events. The helpers build on one another:
 * open builds the activity and drains the main looper, rowEdit finds a row's EditText, pickTime
 * sets or clears the time, and saveNote combines them. saveNote expects exactly one stored
 * template afterwards, so it must be the first save in a test.
 */
package com.evrarel.next.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.evrarel.next.R;
import com.evrarel.next.adapter.NoteListAdapter;
import com.evrarel.next.bean.AlarmTemplate;
import com.evrarel.next.bean.NoteItem;
import com.evrarel.next.core.AlarmInstanceDao;
import com.evrarel.next.data.AlarmTemplateDao;
import com.evrarel.next.launcher.ActivityLauncher;
import com.evrarel.next.utils.ContentJson;
import com.evrarel.next.utils.DateUtils2;
import com.evrarel.next.view.SelectTimeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    /**
     * Set in setUp before each test; every DAO query goes through it.
     */
    private ContentResolver cr;

    @Before
    public void setUp() {
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        // clipboardItems is static and so outlives a single test; clearing it keeps the size check
        // after copying exact.
        ActivityLauncher.clipboardItems.clear();
    }

    private EditActivity open(Intent intent) {
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        // Runs work posted during creation, so rows are in place before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), EditActivity.class);
    }

    private List<NoteItem> rows(EditActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.activity_edit_rv_notes);
        // The adapter's row models, not their views.
        return ((NoteListAdapter) list.getAdapter()).getNoteList();
    }

    private EditText rowEdit(EditActivity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.activity_edit_rv_notes);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so only
        // visible positions work here; the long-note test scrolls first for that reason.
        return (EditText) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.addEditText);
    }

    private Calendar tomorrowAt(int hour, int minute) {
        // Seconds and milliseconds stay at their current values; only the day, hour and minute
        // change.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c;
    }

    /** Opens the time panel, puts when on it (or clears it) and presses OK. */
    private void pickTime(EditActivity activity, Calendar when) {
        activity.findViewById(R.id.activity_edit_iv_time).performClick();
        SelectTimeView panel = (SelectTimeView) activity.findViewById(R.id.activity_edit_select_time);
        if (when != null) {
            panel.setCalendar(when);
        } else {
            panel.findViewById(R.id.fragment_pickday_view_clean).performClick();
        }
        panel.findViewById(R.id.fragment_pickday_ok).performClick();
        // Lets the panel finish sliding out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private AlarmTemplate saveNote(String text, Calendar when) {
        EditActivity activity = open(intent());
        rowEdit(activity, 0).setText(text);
        pickTime(activity, when);
        activity.findViewById(R.id.activity_edit_iv_back).performClick();
        assertTrue(activity.isFinishing());
        // Null selection and arguments return every stored template.
        List<AlarmTemplate> saved = AlarmTemplateDao.query(cr, null, null);
        assertEquals(1, saved.size());
        return saved.get(0);
    }

    private boolean ringingRegistered(long id) {
        // Any instance row with this alarm_id means a ring is registered for the template.
        return !AlarmInstanceDao.query(cr, "alarm_id = ?", new String[]{String.valueOf(id)}).isEmpty();
    }

    @Test
    public void newNoteWithTextAndTimeIsStoredAndRegistered() {
        AlarmTemplate t = saveNote("Buy milk", tomorrowAt(9, 30));

        assertEquals("Buy milk", ContentJson.parseContent(t.content).get(0).content);
        // A note with a time is not an unplanned event, and it is enabled.
        assertFalse(t.unPlanEvent);
        assertTrue(t.enabled);
        assertEquals(9, t.hour);
        assertEquals(30, t.minutes);
        // alarmDate is the start of tomorrow, while the time of day is stored separately in hour
        // and minutes.
        assertEquals(DateUtils2.getDayStart(tomorrowAt(0, 0)).getTimeInMillis(), t.alarmDate);
        assertTrue(ringingRegistered(t.id));
    }

    @Test
    public void reopenedNoteIsChangedInPlaceAndItsTimeCleared() {
        AlarmTemplate t = saveNote("Buy milk", tomorrowAt(9, 30));

        // buildIntent passes the stored template, so the editor opens it for change rather than
        // starting a new note.
        EditActivity activity = open(ActivityLauncher.buildIntent(RuntimeEnvironment.getApplication(), EditActivity.class, t));
        assertEquals("Buy milk", rowEdit(activity, 0).getText().toString());
        rowEdit(activity, 0).setText("Buy bread");
        pickTime(activity, null);
        activity.onBackPressed();

        List<AlarmTemplate> all = AlarmTemplateDao.query(cr, null, null);
        // Still one template with the same id, so the note was updated rather than inserted again.
        assertEquals(1, all.size());
        AlarmTemplate changed = all.get(0);
        assertEquals(t.id, changed.id);
        assertEquals("Buy bread", ContentJson.parseContent(changed.content).get(0).content);
        // Clearing the time makes the note an unplanned event and removes its registered ring.
        assertTrue(changed.unPlanEvent);
        assertFalse(ringingRegistered(t.id));
    }

    @Test
    public void deleteRemovesTheStoredAlarm() {
        AlarmTemplate t = saveNote("Call home", tomorrowAt(18, 0));

        EditActivity activity = open(ActivityLauncher.buildIntent(RuntimeEnvironment.getApplication(), EditActivity.class, t));
        // Deleting finishes the editor and removes both the template and its instance rows.
        activity.findViewById(R.id.activity_edit_iv_delete).performClick();

        assertTrue(activity.isFinishing());
        assertNull(AlarmTemplateDao.findById(cr, t.id));
        assertFalse(ringingRegistered(t.id));
    }

    @Test
    public void sharedTextArrivesAsTheFirstRow() {
        // The "_content" extra seeds the first row as a text row of type 0.
        EditActivity activity = open(intent().putExtra("_content", "Shared words"));

        assertEquals(0, rows(activity).get(0).type);
        assertEquals("Shared words", rowEdit(activity, 0).getText().toString());
    }

    @Test
    public void emptyNoteIsNotSaved() {
        EditActivity activity = open(intent());
        // Leaving with nothing typed finishes without storing anything.
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertTrue(AlarmTemplateDao.query(cr, null, null).isEmpty());
    }

    @Test
    public void pickedPicturesBecomeRowsAtTheCursor() {
        EditActivity activity = open(intent().putExtra("_content", "hello world"));
        EditText edit = rowEdit(activity, 0);
        edit.requestFocus();
        // Robolectric answers Activity.getCurrentFocus from its shadow.
        shadowOf(activity).setCurrentFocus(edit);
        // Puts the cursor at offset 5 of "hello world", between "hello" and " world".
        edit.setSelection(5);

        activity.findViewById(R.id.activity_edit_iv_picture).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MultiImageSelectorActivity.class.getName(), request.getComponent().getClassName());
        // The picker is asked with count mode 1 and an empty preselection list.
        assertEquals(1, request.getIntExtra("select_count_mode", 0));
        assertTrue(request.getStringArrayListExtra("default_list").isEmpty());

        Intent result = new Intent().putStringArrayListExtra("select_result",
                new ArrayList<>(Arrays.asList("/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.jpg")));
        // Delivers the result to onActivityResult as if the picker had returned the two paths.
        shadow.receiveResult(request, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();

        List<NoteItem> rows = rows(activity);
        // The text splits at the cursor: "hello", two picture rows, then " world" with its leading
        // space kept.
        assertEquals(4, rows.size());
        assertEquals("hello", rows.get(0).content);
        assertEquals(1, rows.get(1).type);
        assertEquals("/sdcard/DCIM/a.jpg", rows.get(1).path);
        assertEquals("/sdcard/DCIM/b.jpg", rows.get(2).path);
        assertEquals(" world", rows.get(3).content);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureRowSharesItsFileAndCopyModeHandlesWidenTheCopiedText() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.jpg");
        // Creates an empty file at the path, so the shared URI points to a real file.
        new FileOutputStream(picture).close();
        AlarmTemplate note = new AlarmTemplate();
        note.unPlanEvent = true;
        // Three rows: text, picture and text; unPlanEvent marks it as a note without a time.
        note.content = "{\"content\":[{\"text\":\"Hello world\"},{\"pic\":\"" + picture.getPath() + "\"},{\"text\":\"Second line\"}]}";
        EditActivity activity = open(ActivityLauncher.buildIntent(RuntimeEnvironment.getApplication(), EditActivity.class, note));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.activity_edit_rv_notes);

        // The picture row's panel offers share, which sends the picture's file.
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        row.findViewById(R.id.addEditImage).performLongClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.img_item_share).getVisibility());
        row.findViewById(R.id.img_item_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent in EXTRA_INTENT, whose stream is the picture's file
        // URI.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(picture), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // A long press on the "l" of "Second line" selects it, with the handles under it.
        EditText edit = rowEdit(activity, 2);
        Layout layout = edit.getLayout();
        // getPrimaryHorizontal(7) is the left edge of the 'l'; one more pixel puts the touch
        // inside it, 2 px below the top padding on the first line.
        float x = edit.getTotalPaddingLeft() + layout.getPrimaryHorizontal(7) + 1;
        long now = SystemClock.uptimeMillis();
        edit.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, edit.getTotalPaddingTop() + 2, 0));
        // Holding past the long-press timeout lets the long press fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_edit_copy_bar).getVisibility());
        // The list is drawn once, so the handle bounds read below exist.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));

        // The end handle is first drawn from the character's right edge in the list, where a drag
        // puts it; it is then dragged, from just below that edge, past the row's end.
        int[] at = new int[2];
        int[] listAt = new int[2];
        edit.getLocationInWindow(at);
        list.getLocationInWindow(listAt);
        // Converts from the row's window position to list coordinates; getPrimaryHorizontal(8) is
        // the right edge of the 'l'.
        float handleX = at[0] - listAt[0] + edit.getTotalPaddingLeft() + layout.getPrimaryHorizontal(8);
        // 12 px below the first line's bottom, where the handle sits under the text.
        float handleY = at[1] - listAt[1] + layout.getLineBottom(0) + 12;
        Rect endHandle = ReflectionHelpers.getField(list, "rightMarkerBounds");
        // Allows 1 px of difference for rounding.
        assertEquals(handleX, endHandle.left, 1);
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, handleX, handleY, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves 16 ms apart, each covering another fifth of the way from the handle to 2
            // px inside the list's right edge.
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 16, MotionEvent.ACTION_MOVE,
                    handleX + (list.getWidth() - 2 - handleX) * i / 5, handleY, 0));
        }
        // Still held, the handle reaches the list's bottom edge, which scrolls until copy ends the mode.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, list.getWidth() - 2, list.getHeight() - 1, 0));
        activity.findViewById(R.id.activity_edit_tv_copy).performClick();
        // The list is itself the Runnable it posts while auto-scrolling; none may stay queued once
        // copy ends the mode.
        assertFalse(list.getHandler().hasCallbacks((Runnable) list));

        assertEquals(1, ActivityLauncher.clipboardItems.size());
        // Dragging from the 'l' to the row's end copies the whole word "line".
        assertEquals("line", ActivityLauncher.clipboardItems.get(0).content);
        assertEquals(View.GONE, activity.findViewById(R.id.activity_edit_copy_bar).getVisibility());
        // Out of copy mode a tap beside the picture reaches its caption again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.addEditClickView).isEnabled());
    }

    /** Sends a key down as the soft keyboard does. */
    private static void key(EditText edit, int code) {
        // Goes through the EditText's InputConnection, the path soft keyboard keys take, instead
        // of dispatching a key event to the view.
        edit.onCreateInputConnection(new EditorInfo()).sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void backspaceAtARowsStartFarDownTheNoteFocusesTheRowAbove() {
        StringBuilder json = new StringBuilder("{\"content\":[{\"text\":\"row 0\"}");
        // Thirty rows, "row 0" to "row 29".
        for (int i = 1; i < 30; i++) {
            json.append(",{\"text\":\"row ").append(i).append("\"}");
        }
        AlarmTemplate note = new AlarmTemplate();
        note.unPlanEvent = true;
        note.content = json + "]}";
        EditActivity activity = open(ActivityLauncher.buildIntent(RuntimeEnvironment.getApplication(), EditActivity.class, note));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.activity_edit_rv_notes);
        // Scrolls so rows 28 and 29 are laid out; the idle lets that layout run.
        list.scrollToPosition(29);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        EditText above = rowEdit(activity, 28);
        EditText last = rowEdit(activity, 29);
        // Cursor at the start of row 29, where the delete key joins rows.
        last.setSelection(0);
        key(last, KeyEvent.KEYCODE_DEL);
        // Row 29's text is appended to row 28 with nothing between, and focus moves to row 28's
        // EditText.
        assertEquals("row 28row 29", rows(activity).get(28).content);
        assertTrue(above.isFocused());
    }
}
