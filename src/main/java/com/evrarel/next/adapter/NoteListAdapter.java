/*
 * RecyclerView adapter for a note editor whose note is a list of NoteItem rows, each a text, image
 * or voice row that shares one EditText id. onCreateViewHolder picks a holder by NoteItem.type,
 * and onBindViewHolder calls bind and then bindContent, which fills the row, tags it with its
 * position and may claim keyboard focus. Insertion methods read the focused row and its cursor,
 * then either append, insert beside that row or split its text around the new rows. The positions
 * they leave in keyPosition, pendingFocusPosition and cursorPosition are used by later binds and
 * by delayed Handler messages that focus and place the cursor. Long press and the
 * SelectionRecyclerView handles put the adapter into selection mode (editMode 2), and
 * selectedPosition, selectionStart and selectionEnd then drive copy, cut, delete and paste. Voice
 * playback callbacks from RecordPlayView are routed to the holder of playingPosition.
 */
package com.evrarel.next.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evrarel.frame.utils.BitmapUtils;
import com.evrarel.next.R;
import com.evrarel.next.activity.EditActivity;
import com.evrarel.next.bean.NoteItem;
import com.evrarel.next.launcher.ActivityLauncher;
import com.evrarel.next.utils.CommonUtils;
import com.evrarel.next.utils.ContentJson;
import com.evrarel.next.utils.LogUtils;
import com.evrarel.next.utils.ScreenUtils;
import com.evrarel.next.view.RecordPlayView;
import com.evrarel.next.view.note.KeyWatcherEditText;
import com.evrarel.next.view.note.SelectionRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter and playback listener in one object: every bound voice row registers this instance, so
 * play, pause, progress and stop all arrive here and act on playingHolder.
 */
public class NoteListAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements RecordPlayView.OnPlayListener {
    /**
     * Written only through setSelectionMode, which also rebinds every row.
     */
    protected boolean selectionMode;
    private final int typeHeader;
    private final int typeFooter;
    private final int typeSpacer;
    /**
     * View type values, also stored in NoteItem.type: 0 text, 1 image, 2 voice. getItemViewType
     * maps any type other than 0 or 1 to voice.
     */
    public final int TYPE_TEXT;
    public final int TYPE_IMAGE;
    public final int TYPE_VOICE;
    /**
     * Must be an Activity, because findFocusedView casts it to read the current focus.
     */
    private Context context;
    /**
     * The list passed in by the caller is kept by reference and mutated in place by every insert,
     * merge and remove, so the caller sees the same rows.
     */
    private List<NoteItem> noteList;
    /**
     * Rebuilt on each image tap from the content of every image row in list order, then handed to
     * imageClickListener.
     */
    private List<String> imagePaths;
    /**
     * Cast to SelectionRecyclerView in enterSelectionMode, and its layout manager is cast to
     * LinearLayoutManager in the insert methods, so both types are required.
     */
    private RecyclerView recyclerView;
    private long initialTime;
    /**
     * Set to 1 when rows or text change, for example in addRecordItem, onKey, afterTextChanged and
     * clearItem.
     */
    private int editFlag;
    /**
     * 0 is normal editing, 2 is selection mode (set by enterSelectionMode, reset to 0 by
     * clearSelection). setEditEnabled enables edit texts only in mode 0, and image rows also
     * disable their click views in modes 1 and 2.
     */
    private int editMode;
    private Handler handler;
    /**
     * Applied to every text row on bind; taken from integer resources by applyTextSize.
     */
    private float textSize;
    /**
     * Character offset that message 2 moves the cursor to; if the focused text is shorter, the
     * cursor goes to 0 instead.
     */
    private int cursorPosition;
    /**
     * Row whose next bind hands its edit text to requestKeyboardFocus; -1 means none. It is reset
     * to -1 when used, so the keyboard opens once per request.
     */
    private int keyPosition;
    private LayoutInflater inflater;
    /**
     * Row that onTextInput is filling. When that row binds, bindContent stores its edit text in
     * pendingEdit and sets this back to -1.
     */
    private int pendingFocusPosition;
    /**
     * Edit text of the row onTextInput created. Message 1 moves it into focusEdit, and fast typing
     * writes straight into it.
     */
    private EditText pendingEdit;

    private int selectionAnchor;
    private int previewPosition;
    /**
     * When 1, the next afterTextChanged moves cursorPosition to the end of the text and resets
     * this to 0; set by onTextInput.
     */
    private int cursorToEnd;
    /**
     * Time of the last accepted caption keystroke, compared against the 1000 ms window in
     * onTextInput.
     */
    private long lastEditTime;
    private String lastText;
    private final Resources resources;
    /**
     * True after setNoteList until the first insert at the end clears it. While true, a lone empty
     * row does not open the keyboard on bind.
     */
    private boolean dataLoaded;
    private EditActivity activity;
    private long lastClickTime;
    /**
     * Edit text that message 2 focuses; message 2 sets it back to null after use.
     */
    private EditText focusEdit;
    /**
     * Time of the last ACTION_DOWN on a voice row layout; an ACTION_UP less than 600 ms later
     * counts as a tap.
     */
    private long lastTouchTime;
    /**
     * Returned by the voice row touch listener; set by a touch on edVoiceLayout and cleared at the
     * start of each voice row click.
     */
    private boolean touchConsumed;
    /**
     * Edit text of the selected row, set by the long-press runnable and rememberSelection.
     * deleteSelection and pasteClipboardItems read its layout and call selectRange on it, so it
     * must be set first.
     */
    public KeyWatcherEditText focusedEdit;
    private boolean panelShowing;
    /**
     * Row whose control panel is open, or -1; used to toggle the panel on a second long press or
     * delete key in the same row.
     */
    private int panelIndex;
    private LinearLayout panelLayout;
    private ImageButton panelLeftButton;
    private ImageButton panelRightButton;
    /**
     * Top margin for the image control panel: action bar plus status bar plus 15 dp.
     * showControlPanel keeps the panel below it.
     */
    private int panelOffset;
    private boolean pendingRefresh;
    /**
     * True from enterSelectionMode until clearSelection; typing in any text row while it is true
     * ends selection mode.
     */
    private boolean selectionActive;
    /**
     * Character range inside the selectedPosition row that copySelection, cutSelection and
     * deleteSelection cut with substring, so start must not exceed end or the text length.
     */
    private int selectionStart;
    private int selectionEnd;
    public ImageClickListener imageClickListener;
    /**
     * Holder of the row now playing. Progress, pause and stop are applied to it, and onPlayStop
     * sets it to null.
     */
    private VoiceViewHolder playingHolder;
    /**
     * Adapter position of the last row started, or -1. onBindViewHolder reattaches playingHolder
     * when a recycled holder binds this position.
     */
    private int playingPosition;

    /**
     * Rebuilt with the content of every voice row when a voice row is tapped and its file exists.
     */
    private List<String> voicePaths;

    /**
     * index is the clicked image's rank among image rows only, not its adapter position;
     * imagePaths lists every image row's content in the same order.
     */
    public interface ImageClickListener {
        void onImageClick(View imageView, int position, List<String> imagePaths);
    }
    /**
     * Fields get defaults first, then the arguments; editMode comes from the caller, and clickTime
     * is kept as initialTime.
     */
    public NoteListAdapter(
            Context context,
            List<NoteItem> noteList,
            RecyclerView recyclerView,
            EditActivity activity,
            int clickTime,
            int editMode
    ) {
        typeHeader = 1;
        typeFooter = 2;
        typeSpacer = 3;

        TYPE_TEXT = 0;
        TYPE_IMAGE = 1;
        TYPE_VOICE = 2;

        this.context = null;
        imagePaths = null;
        editFlag = 0;
        this.editMode = 0;
        cursorPosition = 0;
        // -1 in each of these position fields means no row.
        keyPosition = -1;
        pendingFocusPosition = -1;
        selectionAnchor = 0;
        previewPosition = -1;
        cursorToEnd = 0;
        lastText = null;
        this.activity = null;
        lastClickTime = 0;
        focusEdit = null;
        selectionMode = false;
        lastTouchTime = 0;
        touchConsumed = false;
        panelShowing = false;
        panelIndex = -1;
        panelLayout = null;
        panelLeftButton = null;
        panelRightButton = null;
        panelOffset = 0;
        pendingRefresh = false;
        selectionActive = false;
        selectionStart = 0;
        selectionEnd = 0;
        imageClickListener = null;
        playingPosition = -1;
        // 1: hand focus to the pending edit, 2: open the keyboard for it, 3: enter selection mode
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // Message 1 is posted by onTextInput 500 ms after a caption keystroke, message 2
                // by message 1, requestKeyboardFocus and bindContent, and message 3 by the
                // long-press runnable.
                switch (message.what) {
                    case 1:
                        Log.d("!!!!!!!!!!!!!", "UI_CHANGE_KEYBOARD_FOCUS");
                        // pendingEdit is captured when the new row binds, which is why onTextInput
                        // delays this message by 500 ms.
                        NoteListAdapter.this.focusEdit = NoteListAdapter.this.pendingEdit;
                        NoteListAdapter.this.handler.sendEmptyMessage(2);
                        // obj is the image or voice caption that received the text. Emptying it
                        // does not start another insert, because the caption watchers ignore empty
                        // text.
                        if (message.obj != null) {
                            ((TextView) message.obj).setText("");
                            return;
                        }
                        return;
                    case 2:
                        Log.d("!!!!!!!!!!!!!", "OPEN_KEYBOARD_FOR_KEYVIEW");
                        if (NoteListAdapter.this.focusEdit != null) {
                            NoteListAdapter.this.focusEdit.setCursorVisible(true);
                            NoteListAdapter.this.showKeyboard(NoteListAdapter.this.context, NoteListAdapter.this.focusEdit);
                            // setSelection past the end of the text would throw, so an offset
                            // longer than the text falls back to 0. Example: cursorPosition 5 on
                            // "abc" selects 0.
                            if (NoteListAdapter.this.focusEdit.getText().length() >= NoteListAdapter.this.cursorPosition) {
                                NoteListAdapter.this.focusEdit.setSelection(NoteListAdapter.this.cursorPosition);
                            } else {
                                NoteListAdapter.this.focusEdit.setSelection(0);
                            }
                            // Cleared so a later message 2 with no new target does nothing.
                            NoteListAdapter.this.focusEdit = null;
                            return;
                        }
                        return;
                    case 3:
                        Log.d("!!!!!!!!!!!!!!!", "ENTER_SELECTION_MODE");
                        // arg1 carries the character offset under the finger, arg2 the row
                        // position and obj the row's edit text.
                        NoteListAdapter.this.enterSelectionMode((KeyWatcherEditText) message.obj, message.arg1, message.arg2);
                        NoteListAdapter.this.activity.enterCopyMode();
                        return;
                    default:
                        return;
                }
            }
        };
        // Declared lower down; the row whose text holds the selection.
        selectedPosition = 0;
        this.context = context;
        this.noteList = noteList;
        this.recyclerView = recyclerView;
        this.activity = activity;
        this.editMode = editMode;
        initialTime = clickTime;
        inflater = LayoutInflater.from(context);
        resources = this.context.getResources();
        imagePaths = new ArrayList<>();
        voicePaths = new ArrayList<>();
        // Needs context set on the line above, which is why the assignments come before this.
        panelOffset = CommonUtils.getActionBarSize(this.context) + CommonUtils.getStatusBarHeight(this.context) + ScreenUtils.dpToPx(15.0f);
        // Runs last because applyTextSize may notify with noteList.size(). textSize starts at 0,
        // so any level 0 to 2 changes it and rebinds.
        applyTextSize(BitmapUtils.getInt(activity, "text_size", 1));
    }

    /**
     * Reports row insertedPosition as inserted, then rebinds the (size - 1) - rebindAfter rows after
     * rebindAfter, whose positions moved. Example: size 5 and rebindAfter = 2 rebinds rows 3 and 4.
     */
    private void refreshRange(int insertedPosition, int rebindAfter) {
        notifyItemInserted(insertedPosition);
        notifyItemRangeChanged(rebindAfter + 1, (this.noteList.size() - 1) - rebindAfter);
    }

    /**
     * offset is a character offset and position a row position. An existing selection in other
     * rows is cleared first. Empty text, a negative offset or row -1 stops here. editMode 2
     * disables editing on every rebind, because setEditEnabled enables only mode 0. The rows
     * before and after position are rebound so they pick that up.
     */
    private void enterSelectionMode(KeyWatcherEditText editText, int offset, int position) {
        int selectedOffset;
        // A new long press while selecting clears the old selection on every other row first, even
        // if the new press is then rejected below.
        if (this.selectionActive) {
            int size = this.noteList.size();
            for (int i = 0; i < size; i++)
                if (i != position) {
                    this.noteList.get(i).selected = false;
                    this.noteList.get(i).selectionRange.x = 0;
                    this.noteList.get(i).selectionRange.y = 0;
                    notifyItemChanged(i);
                }
        }
        if (editText.getText().length() == 0 || offset < 0 || position == -1) {
            return;
        }
        this.selectedPosition = position;
        this.selectionActive = true;
        // Mode 2 makes setEditEnabled disable the edit texts of the rows rebound at the end.
        this.editMode = 2;
        // This row is left out of the rebinds below, so it is disabled here directly.
        editText.setEnabled(false);
        editText.clearFocus();
        int length = editText.getText().toString().length();
        int[] location = {0, 0};
        editText.getLocationInWindow(location);
        Layout layout = editText.getLayout();
        float lineBottom = layout.getLineBottom(layout.getLineForOffset(offset));
        // An offset at or past the end selects the last character. Example: length 5, offset 5
        // gives selectedOffset 4 and range 4..5.
        if (offset + 1 > length) selectedOffset = length - 1;
        else
            selectedOffset = offset;
        // Window x of the chosen character's left edge and, on the next line, its right edge, each
        // moved 12 dp left before being given to the handles.
        float startX = location[0] + layout.getPrimaryHorizontal(selectedOffset) - ScreenUtils.dpToPx(12.0f);
        float endX = location[0] + layout.getPrimaryHorizontal(selectedOffset + 1) - ScreenUtils.dpToPx(12.0f);
        editText.selectRange(selectedOffset, 1 + selectedOffset);
        // 50 ms vibration marks entry into selection mode.
        CommonUtils.vibrate(this.activity, 50L);
        // Read back from the edit text after selectRange rather than taken from selectedOffset.
        this.selectionStart = editText.getSelectionTextStart();
        this.selectionEnd = editText.getSelectionTextEnd();
        // The handles start on this row, at the selected character's edges and its line's bottom.
        ((SelectionRecyclerView) this.recyclerView).setSelectionPositions(position, position);
        ((SelectionRecyclerView) this.recyclerView).setStartPoint(startX, lineBottom);
        ((SelectionRecyclerView) this.recyclerView).setEndPoint(endX, lineBottom);
        // Rows before and after are rebound so they pick up editMode 2. The selected row is
        // skipped because its bindContent calls setText, which would drop the range just set.
        notifyItemRangeChanged(0, position);
        notifyItemRangeChanged(position + 1, this.noteList.size());
    }

    /**
     * One-shot: only in editMode 0, only for keyPosition, which is reset at once. The 500 ms delay
     * lets the row settle before message 2 focuses it and places the cursor.
     */
    private void requestKeyboardFocus(int position, EditText editText) {
        if (this.editMode == 0 && this.keyPosition != -1 && position == this.keyPosition) {
            this.keyPosition = -1;
            this.focusEdit = editText;
            this.handler.sendEmptyMessageDelayed(2, 500L);
        }
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so position must
     * be an attached voice row.
     */
    private void playVoiceAt(int position) {
        // Kept so later progress, pause and stop callbacks update this row's play view.
        this.playingHolder = (VoiceViewHolder) this.recyclerView.findViewHolderForAdapterPosition(position);
        this.playingHolder.playView.setPlayorStopIcon();
        this.playingHolder.playView.onPlayReady();
    }

    /**
     * Walks up from the focused view to the row root, recognised by its tag. It checks at most two
     * parents, so the EditText must sit within two levels of the row. Returns null with no focus.
     * context must be an Activity.
     */
    public View findFocusedView(Context context) {
        // getCurrentFocus gives the EditText; its parents are walked because only the row root
        // carries the Integer position tag.
        View currentFocus = ((Activity) context).getCurrentFocus();
        if (currentFocus != null)
            currentFocus = (View) currentFocus.getParent();
        if (currentFocus != null && currentFocus.getTag() == null)
            currentFocus = (View) currentFocus.getParent();
        return currentFocus;
    }

    /**
     * position is an adapter position; null when that row is not laid out.
     */
    public EditText findEditTextAt(RecyclerView recyclerView, int position) {
        // Looks the row up through the layout manager, so only laid-out rows are found.
        View itemView = recyclerView.getLayoutManager().findViewByPosition(position);
        if (itemView != null)
            return itemView.findViewById(R.id.addEditText);
        return null;
    }

    /**
     * Fills the given item in place, or a new one when null, and returns it. Height is not set, so
     * a new item keeps height 0 and bindImage measures the file.
     */
    public NoteItem makeImageItem(NoteItem noteItem, long time, String path, String content, int width) {
        if (noteItem == null)
            noteItem = new NoteItem();
        noteItem.time = time;
        noteItem.type = TYPE_IMAGE;
        noteItem.path = path;
        noteItem.content = content;
        noteItem.width = width;
        return noteItem;
    }

    /**
     * Turns any item into a text row in place; path, width and height are left as they were.
     * clearItem uses this to blank a media row.
     */
    public NoteItem makeTextItem(NoteItem noteItem, String content) {
        if (noteItem == null)
            noteItem = new NoteItem();
        noteItem.type = TYPE_TEXT;
        noteItem.content = content;
        noteItem.hidden = false;
        return noteItem;
    }

    /**
     * Mode 0 and a full rebind let setEditEnabled re-enable every edit text, and every item's
     * selection flag and range are reset.
     */
    public void clearSelection() {
        this.editMode = 0;
        this.selectionActive = false;
        this.activity.exitSelectionMode();
        int size = this.noteList.size();
        for (int i = 0; i < size; i++) {
            this.noteList.get(i).selected = false;
            this.noteList.get(i).selectionRange.x = 0;
            this.noteList.get(i).selectionRange.y = 0;
        }
        notifyDataSetChanged();
    }

    /**
     * Row whose character range the adapter holds; rememberSelection updates selectionStart,
     * selectionEnd and focusedEdit only from this row.
     */
    public  int selectedPosition;

    @Override
    public void onPlayStart(int position) {
        LogUtils.debugWithTag("!!!!!!!!!!!!!!", "点击的条目 = " + position);
        if (this.playingPosition != position) {
            if (this.playingHolder != null)
                this.playingHolder.playView.resetPlayer();
            playVoiceAt(position);
            this.playingPosition = position;
            return;
        }
        playVoiceAt(position);
    }

    /**
     * Enabled only for mode 0; a null edit text is skipped.
     */
    public void setEditEnabled(int mode, EditText editText) {
        if (editText != null) {
            editText.setEnabled(mode == 0);
        }
    }

    /**
     * The edit text is made focusable before requestFocus, since a non-focusable view does not
     * take focus.
     */
    public void showKeyboard(Context context, EditText editText) {
        if (editText != null) {
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            CommonUtils.showKeyboard(context, editText);
        }
    }

    /**
     * Called when text is typed into an image or voice caption. That text is moved into a text row
     * directly after row position. A keystroke more than 1000 ms after the previous one inserts a new
     * row. Within 1000 ms the row at position+1 is overwritten instead, so fast typing does not create
     * one row per character. Input made only of line breaks is ignored.
     */
    public void onTextInput(EditText editText, String text, int position) {
        // Text made only of line breaks is dropped here, as the comment above says.
        if (!TextUtils.isEmpty(CommonUtils.stripLineBreaks(text))) {
            cursorToEnd = 1;
            // Each keystroke cancels the pending focus handoff, so only the last keystroke's
            // message 1 runs.
            handler.removeMessages(1);
            pendingFocusPosition = position + 1;
            long now = System.currentTimeMillis();
            // Example: keystrokes at 0 ms, 400 ms and 1500 ms give an insert, an overwrite of that
            // row, then a second insert, because each keystroke resets lastEditTime.
            if (now - lastEditTime > 1000) {
                lastEditTime = now;
                noteList.add(pendingFocusPosition, makeTextItem(null, CommonUtils.flattenLines(text)));
                // Cursor goes to the end of the flattened text once message 2 runs.
                cursorPosition = CommonUtils.flattenLines(text).length();
                // Reports the inserted row and rebinds the rows after it, whose positions moved by
                // one.
                refreshRange(pendingFocusPosition, pendingFocusPosition);
                recyclerView.scrollToPosition(pendingFocusPosition);
                editFlag = 1;
            } else {
                lastEditTime = now;
                // Overwrites the row inserted earlier; this branch stores the text as given,
                // without flattenLines.
                makeTextItem(noteList.get(pendingFocusPosition), text);
                // Once the new row is bound, setText on it lets that row's own watcher write the
                // content. Before that, the rebind shows the stored content.
                if (pendingEdit != null) {
                    pendingEdit.setText(text);
                } else {
                    notifyItemChanged(pendingFocusPosition);
                }
                recyclerView.scrollToPosition(pendingFocusPosition);
            }
            // Carries the caption as obj so message 1 can empty it once the text has moved.
            handler.sendMessageDelayed(handler.obtainMessage(1, pendingFocusPosition, 0, editText), 500);
        }
    }

    /**
     * Records the panel as open for index, hides both buttons so the caller shows those it wants,
     * and positions it only for images. yOffset is the image's screen y. The final animation
     * slides it in from the side hideControlPanel moved it to.
     */
    public void showControlPanel(LinearLayout layout, View itemView, ImageButton shareButton, ImageButton copyButton, int type, int index, int yOffset) {
        LogUtils.debugWithTag("!!!!!!!!!!!", "显示控制面板 = " + panelShowing + ",edit_flag = " + editFlag + ", index = " + index);

        panelIndex = index;
        panelShowing = true;
        int[] location = new int[2];
        panelLayout = layout;
        panelLeftButton = shareButton;
        panelRightButton = copyButton;
        if (panelLeftButton != null)
            panelLeftButton.setVisibility(View.GONE);
        if (panelRightButton != null) {
            panelRightButton.setVisibility(View.GONE);
        }
        panelLayout.getLocationOnScreen(location);
        if (type == TYPE_IMAGE) {
            // Image top above the screen: the panel drops by that much below panelOffset if it
            // still fits in the row; otherwise the list scrolls down by the overflow plus
            // fab_elevation and the panel sits at the lowest spot that fits.
            if (yOffset < 0) {
                int available = itemView.getHeight() - (panelLayout.getHeight() + panelOffset);
                if (Math.abs(yOffset) <= available) {
                    panelLayout.setY(panelOffset + Math.abs(yOffset));
                } else {
                    recyclerView.scrollBy(0, -(Math.abs(yOffset) - available + (int) context.getResources().getDimension(R.dimen.fab_elevation)));
                    panelLayout.setY(available + panelOffset);
                }
            } else if (yOffset <= 0 || yOffset >= panelOffset) {
                // Room left for the panel: screen height minus classify_h minus the panel's own
                // height. A row starting lower scrolls the list up by the difference.
                int screenHeight = (CommonUtils.getScreenHeight(context) - (int) context.getResources().getDimension(R.dimen.classify_h)) - panelLayout.getHeight();
                if (screenHeight >= Math.abs(yOffset)) {
                    panelLayout.setY(itemView.getY());
                } else {
                    recyclerView.scrollBy(0, Math.abs(yOffset) - screenHeight);
                    panelLayout.setY(itemView.getY());
                }
            } else {
                // Image top between 0 and panelOffset: the panel is placed that far above
                // panelOffset. Example: panelOffset 100 and yOffset 40 give y 60.
                panelLayout.setY(panelOffset - Math.abs(yOffset));
            }
        }
        ViewCompat.animate(panelLayout).translationX(0.0f).setDuration(200L).start();
    }

    public void setImageClickListener(ImageClickListener listener) {
        imageClickListener = listener;
    }

    /**
     * Appends a text row and makes it keyPosition, so its bind opens the keyboard.
     */
    public void addTextItem(String content) {
        hideControlPanel();
        NoteItem noteItem = new NoteItem();
        noteItem.type = TYPE_TEXT;
        noteItem.content = content;
        noteList.add(noteItem);
        keyPosition = noteList.size() - 1;
        notifyItemInserted(keyPosition);
    }

    @Override
    public int getItemViewType(int position) {
        // Only text and image are matched; every other type value is shown as voice.
        int type = noteList.get(position).type;
        if (type == TYPE_TEXT) {
            return TYPE_TEXT;
        }
        return TYPE_IMAGE == type ? TYPE_IMAGE : TYPE_VOICE;
    }

    /**
     * Replaces the list without notifying the RecyclerView; dataLoaded keeps a lone empty row from
     * opening the keyboard.
     */
    public void setNoteList(List<NoteItem> list) {
        noteList = list;
        dataLoaded = true;
        LogUtils.debugWithTag("!!!!!!!!!!!!!", "条目数目== " + noteList.size());
    }

    public void setSelectionMode(boolean enabled) {
        // Rebinds every row.
        selectionMode = enabled;
        notifyDataSetChanged();
    }

    /**
     * hasStoredSize means the item already carries stored dimensions (height != 0). Content is
     * used if it names an existing file or starts with "R". Otherwise path is used if it exists,
     * and a background thread writes a compressed copy into content. Failing both, the
     * "image_null" marker shows the placeholder.
     */
    public void bindImage(boolean hasStoredSize, ImageView imageView, RelativeLayout imageLayout, View clickView, NoteItem noteItem) {
        int width;
        int height;
        String path = noteItem.content;
        // Content that is neither an existing file nor starts with "R" falls back to path.
        if (!CommonUtils.fileExists(path) && !path.startsWith("R")) {
            path = noteItem.path;
            if (!CommonUtils.fileExists(path)) {
                path = "image_null";
            } else {
                // Runs off the main thread and writes the compressed file's name into content, so
                // a later bind finds it in content.
                new Thread(new ImagePathTask(noteItem, path)).start();
            }
        }
        // Without stored size the file is measured; with it the stored size is reused.
        if (!hasStoredSize) {
            Map<String, Integer> imageSize = CommonUtils.getImageSize(context, path);
            width = imageSize.get("_width").intValue();
            height = imageSize.get("_height").intValue();
        } else {
            width = noteItem.width;
            height = noteItem.height;
        }
        ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
        ViewGroup.LayoutParams sideParams = imageLayout.getLayoutParams();
        ViewGroup.LayoutParams clickParams = clickView.getLayoutParams();
        // The side layout and click strip get half of edit_height as width and the image's height,
        // so they line up with the image.
        int sideWidth = resources.getDimensionPixelSize(R.dimen.edit_height) / 2;
        imageParams.height = height;
        imageParams.width = width;
        sideParams.height = height;

        sideParams.width = sideWidth;
        clickParams.height = height;
        clickParams.width = sideWidth;
        imageView.setLayoutParams(imageParams);
        imageLayout.setLayoutParams(sideParams);
        clickView.setLayoutParams(clickParams);
        // Stored so the next bind, seeing height != 0, skips measuring.
        noteItem.width = width;
        noteItem.height = height;
        if ("image_null".equals(path)) {
            imageView.setImageResource(R.drawable.img_null);
        } else {
            // Glide loads at the measured size and crops to it, showing img_null if loading fails.
            Glide.with(context).load(path).error(R.drawable.img_null).override(width, height).centerCrop().error(R.drawable.img_null).into(imageView);
        }

    }

    /**
     * Fills the item in place or a new one; duration is read from the audio file when the row is
     * created.
     */
    public NoteItem makeVoiceItem(NoteItem noteItem, String path) {
        if (noteItem == null) {
            noteItem = new NoteItem();
        }
        noteItem.type = TYPE_VOICE;
        noteItem.content = path;
        noteItem.duration = CommonUtils.formatDuration(CommonUtils.getAudioDuration(path));
        return noteItem;
    }

    /**
     * Background job for bindImage; it sets content only when saveCompressedImage returns a name
     * and does not notify the adapter.
     */
    class ImagePathTask implements Runnable {
        NoteItem item;
        String path;

        public ImagePathTask(NoteItem item, String path) {
            this.item = item;
            this.path = path;
        }

        @Override
        public void run() {
            // Compression is scaled to the screen width.
            String saved = CommonUtils.saveCompressedImage(context, CommonUtils.getScreenWidth(context), path);
            if (saved != null) {
                item.content = saved;
            }
        }
    }

    @Override
    public void onPlayPause() {
        if (this.playingHolder != null) {
            this.playingHolder.playView.setPlayPauseIcon();
            this.playingHolder.playView.stopWave();
        }
    }

    @Override
    public void onPlayProgress(int progress) {
        if (this.playingHolder != null && this.playingHolder.getAdapterPosition() == this.playingPosition) {
            this.playingHolder.playView.setPlayText(progress);
            this.playingHolder.playView.setPlayorStopIcon();
            this.playingHolder.playView.onPlayReady();
        }
    }

    /**
     * Inserts a voice row at the focus. The target row comes from the focused row's Integer tag.
     * The cursor offset is read only from a text row. With nothing focused, or focus in row 0,
     * the voice row goes at the end. A trailing empty text row is reused by inserting before it,
     * except when the list holds a single row. Otherwise a fresh empty text row is appended after
     * the voice row, so there is always a text row to type into.
     */
    public void addRecordItem(String path) {
        // Any open control panel is closed before rows shift.
        hideControlPanel();
        cursorPosition = 0;
        View focusedView = findFocusedView(context);
        editFlag = 1;
        int position = -1;
        int cursorOffset = 0;
        EditText editText = null;
        boolean noTextFocus = false;
        // With no tagged focused row, or a media row in focus, cursorOffset stays 0 and the
        // zero-offset branch places the voice.
        if (focusedView == null || focusedView.getTag() == null) {
            noTextFocus = true;
        } else {
            position = (Integer) focusedView.getTag();
            // A tag past the end of the list means the view belongs to a row that is gone; nothing
            // is inserted.
            if (position > noteList.size() - 1) {
                return;
            }
            if (noteList.get(position).type == TYPE_TEXT) {
                editText = focusedView.findViewById(R.id.addEditText);
                cursorOffset = editText.getSelectionStart();
                noTextFocus = false;
            } else {
                noTextFocus = true;
            }
        }
        LogUtils.debugWithTag("!!!!!!!!!!!!!!!!!", "录音 = " + position + ", noteSize = " + noteList.size());
        // Zero offset covers no focus, media focus and a text cursor at the very start.
        if (cursorOffset == 0) {
            cursorPosition = 0;
            if (position == -1 || position == 0 || (dataLoaded && position == -1)) {
                LogUtils.debugWithTag("!!!!!!!!!!!!!!!!!", "添加录音1");
                // Example: rows [text "a", text ""] become [text "a", voice, text ""], reusing the
                // blank row. A lone blank row gets a voice and a new blank row appended instead.
                if (noteList.size() != 1 && noteList.get(noteList.size() - 1).type == TYPE_TEXT && noteList.get(noteList.size() - 1).content.equals("")) {
                    LogUtils.debugWithTag("!!!!!!!!!!!!!!!!", "不添加空格");
                    noteList.add(noteList.size() - 1, makeVoiceItem(null, path));
                    keyPosition = noteList.size() - 1;
                    // keyPosition is the reused blank row, which now sits last.
                    notifyItemRangeInserted(noteList.size() - 1, 1);
                } else {
                    // Voice and a fresh empty text row are appended; keyPosition is that text row.
                    noteList.add(makeVoiceItem(null, path));
                    noteList.add(makeTextItem(null, ""));
                    keyPosition = noteList.size() - 1;
                    notifyItemRangeInserted(noteList.size() - 1, 2);
                }
                // The first insert after loading clears dataLoaded, so lone empty rows focus
                // themselves again on bind.
                dataLoaded = false;
            } else if (position == noteList.size() - 1 && position != 0) {
                LogUtils.debugWithTag("!!!!!!!!!!!!!!!!!", "添加录音2");
                int type = noteList.get(position).type;
                LogUtils.debugWithTag("!!!!!!!!!!!!!!!", "添加录音 = " + type);
                if (type == TYPE_TEXT && noteList.get(position).content.equals("")) {
                    noteList.add(position, makeVoiceItem(null, path));
                    keyPosition = noteList.size() - 1;
                    notifyItemRangeInserted(noteList.size() - 1, 1);
                } else {
                    noteList.add(makeVoiceItem(null, path));
                    noteList.add(makeTextItem(null, ""));
                    keyPosition = noteList.size() - 1;
                    notifyItemRangeInserted(noteList.size() - 1, 2);
                }
            } else if (position >= noteList.size() || position == 0) {
                LogUtils.debugWithTag("!!!!!!!!!!!!!!!!!", "添加录音3");
                int type = noteList.get(position).type;
                // After a media row the voice goes below it; before a text row it goes above it.
                if (type == TYPE_IMAGE || type == TYPE_VOICE) {
                    position++;
                }
                noteList.add(position, makeVoiceItem(null, path));
                keyPosition = noteList.size() - 1;
                notifyItemRangeInserted(position, 2);
            } else {
                int type = noteList.get(position).type;
                // Focus on a media row in the middle: voice and a new empty text row go right
                // after it, and keyPosition is that text row.
                if (type == TYPE_IMAGE || type == TYPE_VOICE) {
                    noteList.add(position + 1, makeVoiceItem(null, path));
                    noteList.add(position + 2, makeTextItem(null, ""));
                    keyPosition = position + 2 < noteList.size() ? position + 2 : position + 1;
                    notifyItemRangeInserted(position + 1, 2);
                    // Then, if the list ends with an empty text row, that last row is removed.
                    if (noteList.get(noteList.size() - 1).type == TYPE_TEXT && noteList.get(noteList.size() - 1).content.equals("")) {
                        noteList.remove(noteList.size() - 1);
                        notifyItemRemoved(noteList.size() - 1);
                    }
                } else {
                    // Text focus with the cursor at 0: the voice goes above the text row, which
                    // moves to position + 1 and takes the keyboard.
                    noteList.add(position, makeVoiceItem(null, path));
                    keyPosition = position + 1;
                }
            }
            // Full rebind after the finer notifications; it also refreshes every row's position
            // tag.
            notifyDataSetChanged();
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(keyPosition, 0);
            Log.d("!!!!!!!!!!!!", "设置声音1 = " + noteList.size());
        } else {
            // Cursor inside a text row splits it. Text before the cursor stays in row position,
            // losing one line break right before the cursor. The voice row goes to position+1, and
            // the rest goes into a new text row at position+2, losing one leading line break.
            // Example: "ab\ncd" with cursor 3 keeps "ab" and adds "cd". With cursor 2 it also keeps
            // "ab" and adds "cd".
            if (!noTextFocus) {
                String text = editText.getText().toString();
                // The else branch guarantees cursorOffset is at least 1, so the character before
                // the cursor exists.
                if (text.substring(cursorOffset - 1, cursorOffset).contains("\n")) {
                    makeTextItem(noteList.get(position), text.substring(0, cursorOffset - 1));
                } else {
                    makeTextItem(noteList.get(position), text.substring(0, cursorOffset));
                }
                keyPosition = position + 2;
                noteList.add(position + 1, makeVoiceItem(null, path));
                int length = text.length();
                // When the cursor is at or next to the end, the remainder is kept as is; only a
                // line break right after the cursor is skipped.
                if (cursorOffset + 1 >= length || !"\n".equals(text.substring(cursorOffset, cursorOffset + 1))) {
                    noteList.add(position + 2, makeTextItem(null, text.substring(cursorOffset, length)));
                } else {
                    noteList.add(position + 2, makeTextItem(null, text.substring(cursorOffset + 1, length)));
                }
                cursorPosition = 0;
                notifyItemRangeInserted(position + 1, 2);
                notifyItemRangeChanged(position, 3);
            }
            notifyDataSetChanged();
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position + 1, 0);
        }
    }

    /**
     * Same placement rules as addRecordItem, but inserts a prepared list of image rows and does
     * not close the control panel first.
     */
    public void addImageItems(List<NoteItem> list) {
        cursorPosition = 0;
        View focusedView = findFocusedView(context);
        editFlag = 1;
        int position = -1;
        int cursorOffset = 0;
        EditText editText = null;
        boolean noTextFocus = false;
        if (focusedView == null || focusedView.getTag() == null) {
            noTextFocus = true;
        } else {
            position = (Integer) focusedView.getTag();
            if (position > noteList.size() - 1) {
                return;
            }
            if (noteList.get(position).type == TYPE_TEXT) {
                editText = focusedView.findViewById(R.id.addEditText);
                cursorOffset = editText.getSelectionStart();
            } else {
                noTextFocus = true;
            }
        }
        LogUtils.debugWithTag("!!!!!!!!!!!!!!!", "index = " + cursorOffset + ", p = " + position + ", notelist = " + noteList.size());
        if (cursorOffset == 0) {
            cursorPosition = 0;
            // No focus or focus in row 0: images go at the end, before a trailing blank text row
            // if there is one and the list has more than one row.
            if (position == -1 || position == 0 || (dataLoaded && position == -1)) {
                LogUtils.debugWithTag("!!!!!!!!!!!!!!!!", "添加图片1");
                if (noteList.size() != 1 && noteList.get(noteList.size() - 1).type == TYPE_TEXT && noteList.get(noteList.size() - 1).content.equals("")) {
                    LogUtils.debugWithTag("!!!!!!!!!!!!", "添加图片为空");
                    noteList.addAll(noteList.size() - 1, list);
                    keyPosition = noteList.size() - 1;
                    notifyItemRangeInserted(keyPosition, 1);
                } else {
                    noteList.addAll(list);
                    noteList.add(makeTextItem(null, ""));
                    keyPosition = noteList.size() - 1;
                    notifyItemRangeInserted(keyPosition, 2);
                }
                dataLoaded = false;
            } else if (position == noteList.size() - 1 && position != 0) {
                LogUtils.debugWithTag("!!!!!!!!!!!!!!!!", "添加图片2");
                LogUtils.debugWithTag("!!!!!!!!!!!!!!!!!!!", "插入新的图片" + list.size());
                int type = noteList.get(position).type;
                if (type == TYPE_TEXT && noteList.get(position).content.equals("")) {
                    noteList.addAll(position, list);
                    keyPosition = noteList.size() - 1;
                    notifyItemRangeInserted(noteList.size() - 1, 1);
                } else {
                    noteList.addAll(list);
                    noteList.add(makeTextItem(null, ""));
                    keyPosition = noteList.size() - 1;
                    notifyItemRangeInserted(noteList.size() - 1, 2);
                }
            } else if (position >= noteList.size() - 1 || position == 0) {
                LogUtils.debugWithTag("!!!!!!!!!!!!!!!!", "添加图片3");
                int type = noteList.get(position).type;
                // After a media row the images go below it; before a text row they go above it.
                if (type == TYPE_IMAGE || type == TYPE_VOICE) {
                    position++;
                }
                noteList.addAll(position, list);
                notifyItemInserted(position);
                keyPosition = noteList.size() - 1;
            } else {
                int type = noteList.get(position).type;
                // Focus on a media row in the middle: images, then a new empty text row, go right
                // after it; keyPosition is that text row.
                if (type == TYPE_IMAGE || type == TYPE_VOICE) {
                    noteList.addAll(position + 1, list);
                    noteList.add(position + 1 + list.size(), makeTextItem(null, ""));
                    keyPosition = position + 1 + list.size();
                    notifyItemRangeInserted(position + 1, 2);
                    if (noteList.get(noteList.size() - 1).type == TYPE_TEXT && noteList.get(noteList.size() - 1).content.equals("")) {
                        noteList.remove(noteList.size() - 1);
                        notifyItemRemoved(noteList.size() - 1);
                    }
                } else {
                    // Text focus with the cursor at 0: images go above the text row. Example:
                    // position 2 with three images puts images at 2 to 4 and the text at 5, the
                    // keyPosition.
                    noteList.addAll(position, list);
                    keyPosition = position + list.size();
                }
            }
        } else if (!noTextFocus) {
            if (position != -1) {
                String text = editText.getText().toString();
                if (text.substring(cursorOffset - 1, cursorOffset).contains("\n")) {
                    makeTextItem(noteList.get(position), text.substring(0, cursorOffset - 1));
                } else {
                    makeTextItem(noteList.get(position), text.substring(0, cursorOffset));
                }
                LogUtils.debugWithTag("!!!!!!!!!!!!!!!!", "添加图片5");
                noteList.addAll(position + 1, list);
                int length = text.length();
                if (cursorOffset + 1 >= length || !"\n".equals(text.substring(cursorOffset, cursorOffset + 1))) {
                    noteList.add(position + 1 + list.size(), makeTextItem(null, text.substring(cursorOffset, length)));
                } else {
                    noteList.add(position + 1 + list.size(), makeTextItem(null, text.substring(cursorOffset + 1, length)));
                }
                LogUtils.debugWithTag("!!!!!!!!!!!!!!!!", "str.substring(index, len) = " + text.substring(cursorOffset, length));
                // keyPosition is the last row of the list, which is the remainder row only when
                // the split row was last.
                keyPosition = noteList.size() - 1;
                // Example: position=2 and three images puts images at rows 3 to 5 and the
                // remainder text at row 6. This gives inserted(3, 4) and changed(2, 5).
                notifyItemRangeInserted(position + 1, list.size() + 1);
                notifyItemRangeChanged(position, list.size() + 2);
                cursorPosition = 0;
            }
        }
        // Full rebind, then the list scrolls keyPosition to the top.
        notifyDataSetChanged();
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(keyPosition, 0);
    }

    @Override
    public void onPlayStop() {
        if (this.playingHolder != null) {
            this.playingHolder.playView.resetPlayer();
            this.playingHolder = null;
        }
    }

    @Override
    public int getItemCount() {
        // One adapter row per NoteItem.
        return noteList.size();
    }

    /**
     * The new empty text row after row position takes focus on its bind.
     */
    public void insertEmptyItemAfter(int position) {
        keyPosition = position + 1;
        noteList.add(keyPosition, makeTextItem(null, ""));
        // Reports the new row and rebinds the rows after it, whose positions moved.
        refreshRange(keyPosition, keyPosition);
        recyclerView.scrollToPosition(keyPosition);
        editFlag = 1;
    }

    /**
     * Puts a duplicate of the selected row (selectedPosition) on clipboardItems, trimmed to
     * selectionStart..selectionEnd. Requires a non-empty list and 0 <= selectionStart <=
     * selectionEnd <= length, or substring throws.
     */
    public void copySelection() {
        ActivityLauncher.clipboardItems.clear();
        int size = noteList.size();
        // Only the row at selectedPosition is duplicated, so the clipboard holds at most one item.
        for (int i = 0; i < size; i++) {
            if (i == selectedPosition) {
                ActivityLauncher.clipboardItems.add(NoteItem.duplicateItem(noteList.get(i)));
            }
        }
        NoteItem copy = ActivityLauncher.clipboardItems.get(0);
        copy.content = copy.content.substring(selectionStart, selectionEnd);
    }

    /**
     * Level 0, 1 or 2 selects min, mid or max; any other level keeps the current size. A change
     * rebinds every row so setTextSize runs again.
     */
    public void applyTextSize(int level) {
        float oldSize = this.textSize;
        if (level == 0) {
            this.textSize = this.context.getResources().getInteger(R.integer.text_size_min);
        } else if (level == 1) {
            this.textSize = this.context.getResources().getInteger(R.integer.text_size_mid);
        } else if (level == 2) {
            this.textSize = this.context.getResources().getInteger(R.integer.text_size_max);
        }
        if (oldSize != this.textSize) {
            notifyItemRangeChanged(0, this.noteList.size());
        }
    }

    /**
     * Copies like copySelection, then also cuts the range out of that row's live content without
     * notifying. Example: "hello" with range 1..3 puts "el" on the clipboard and leaves "hlo".
     */
    public void cutSelection() {
        ActivityLauncher.clipboardItems.clear();
        int size = noteList.size();
        for (int i = 0; i < size; i++) {
            if (i == selectedPosition) {
                ActivityLauncher.clipboardItems.add(NoteItem.duplicateItem(noteList.get(i)));
            }
        }
        NoteItem copy = ActivityLauncher.clipboardItems.get(0);
        copy.content = copy.content.substring(selectionStart, selectionEnd);
        NoteItem item = noteList.get(selectedPosition);
        String content = item.content;
        List<NoteItem> copies = new ArrayList<>();
        // The selected row's content becomes the text before selectionStart joined to the text
        // after selectionEnd.
        item.content = CommonUtils.concat(content.substring(0, selectionStart), content.substring(selectionEnd, content.length()));
        copies.add(NoteItem.copyItem(item));
    }

    /**
     * Removes the selection from the selected row, rebinds, then leaves a one-character selection at
     * selectionStart, clamped to the last character. focusedEdit must already be set.
     */
    public void deleteSelection() {
        int selectedOffset;
        NoteItem item = noteList.get(selectedPosition);
        String content = item.content;
        List<NoteItem> copies = new ArrayList<>();
        item.content = CommonUtils.concat(content.substring(0, selectionStart), content.substring(selectionEnd, content.length()));
        // Every row is rebound after the content change; the new one-character range is then set
        // on focusedEdit.
        notifyItemRangeChanged(0, noteList.size());
        int length = focusedEdit.getText().toString().length();
        int[] location = {0, 0};
        focusedEdit.getLocationInWindow(location);
        Layout layout = focusedEdit.getLayout();
        float lineBottom = layout.getLineBottom(layout.getLineForOffset(selectionStart));
        // A start at or past the end moves to the last character. Example: length 3 and
        // selectionStart 3 give offset 2 and range 2..3.
        if (selectionStart + 1 > length) {
            selectedOffset = length - 1;
            selectionStart = selectedOffset;
        } else {
            selectedOffset = selectionStart;
        }
        float startX = location[0] + layout.getPrimaryHorizontal(selectedOffset);
        float endX = location[0] + layout.getPrimaryHorizontal(selectedOffset);
        focusedEdit.selectRange(selectedOffset, 1 + selectedOffset);
        // The item records a zero-width range at selectionStart and stays marked selected.
        item.selectionRange.set(selectionStart, selectionStart);
        item.selected = true;
        copies.add(NoteItem.copyItem(item));
    }

    /**
     * Inserts the clipboard rows at the selection. Each clipboard item goes through
     * NoteItem.copyItem first. selectedPosition names the row and focusedEdit's selection start
     * the offset.
     */
    public void pasteClipboardItems() {
        int insertAt;
        cursorPosition = 0;
        editFlag = 1;
        List<NoteItem> items = new ArrayList<>();
        for (int i = 0; i < ActivityLauncher.clipboardItems.size(); i++) {
            items.add(NoteItem.copyItem(ActivityLauncher.clipboardItems.get(i)));
        }
        int selectionTextStart = focusedEdit.getSelectionTextStart();

        int position = this.selectedPosition;
        // Start 0: at the end of the list when there is no row or the last row is selected, with a
        // new empty text row after; otherwise after a media row or before a text row.
        if (selectionTextStart == 0) {
            if (position == -1 || position == this.noteList.size() - 1) {
                this.noteList.addAll(items);
                this.noteList.add(makeTextItem(null, ""));
                this.keyPosition = this.noteList.size() - 2;
                notifyItemRangeInserted(this.keyPosition, 2);
            } else {
                int type = this.noteList.get(position).type;
                if (type == TYPE_IMAGE || type == TYPE_VOICE) {
                    insertAt = position + 1;
                } else {
                    insertAt = position;
                }
                this.noteList.addAll(insertAt, items);
                this.keyPosition = insertAt;
                notifyItemInserted(this.keyPosition);
            }
            this.recyclerView.scrollToPosition(this.keyPosition);
        } else if (this.noteList.get(position).type == TYPE_TEXT) {
            String content = this.noteList.get(position).content;
            if (content.substring(selectionTextStart - 1, selectionTextStart).contains("\n")) {
                makeTextItem(this.noteList.get(position), content.substring(0, selectionTextStart - 1));
                Log.d("!!>>>>>>>>>sub1:", content.substring(0, selectionTextStart - 1));
            } else {
                makeTextItem(this.noteList.get(position), content.substring(0, selectionTextStart));
                Log.d("!!>>>>>>>>>sub2:", content.substring(0, selectionTextStart));
            }
            this.keyPosition = position + 1;
            this.noteList.addAll(position + 1, items);
            int length = content.length();
            if (selectionTextStart + 1 >= length || !"\n".equals(content.substring(selectionTextStart, selectionTextStart + 1))) {
                this.noteList.add(this.keyPosition + items.size(), makeTextItem(null, content.substring(selectionTextStart, length)));
            } else {
                this.noteList.add(this.keyPosition + items.size(), makeTextItem(null, content.substring(selectionTextStart + 1, length)));
            }
            // Reports the pasted rows plus the remainder row as inserted, then rebinds from the
            // split row onward.
            notifyItemRangeInserted(this.keyPosition, items.size() + 1);
            notifyItemRangeChanged(position, items.size() + 2);
            this.recyclerView.scrollToPosition(position + 1);
        }
        // Rebuilds a one-character selection at selectionStart in focusedEdit, clamped to the last
        // character as in deleteSelection.
        int length = focusedEdit.getText().toString().length();
        int[] location = {0, 0};
        focusedEdit.getLocationInWindow(location);
        Layout layout = focusedEdit.getLayout();
        float lineBottom = layout.getLineBottom(layout.getLineForOffset(selectionStart));
        if (selectionStart + 1 > length) {
            selectionTextStart = length - 1;
            selectionStart = selectionTextStart;
        } else {
            selectionTextStart = selectionStart;
        }
        float startX = location[0] + layout.getPrimaryHorizontal(selectionTextStart);
        float endX = location[0] + layout.getPrimaryHorizontal(selectionTextStart);
        focusedEdit.selectRange(selectionTextStart, 1 + selectionTextStart);
        this.noteList.get(position).selectionRange.set(selectionStart, selectionStart);
        this.noteList.get(position).selected = true;
        // In selection mode only the pasted-at row stays selected; all others are cleared and
        // rebound.
        if (selectionActive) {
            int size = this.noteList.size();
            for (int i = 0; i < size; i++) {
                if (i != position) {
                    this.noteList.get(i).selected = false;
                    this.noteList.get(i).selectionRange.x = 0;
                    this.noteList.get(i).selectionRange.y = 0;
                    notifyItemChanged(i);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        NoteViewHolder noteViewHolder = (NoteViewHolder) viewHolder;
        noteViewHolder.bind(position, noteList.get(position));
        noteViewHolder.bindContent();
        if (noteViewHolder instanceof VoiceViewHolder) {
            ((VoiceViewHolder) noteViewHolder).playView.setOnPlayListener(this);
            LogUtils.debugWithTag("!!!!!!!!!!!!!!!", "播放的position = " + this.playingPosition + ", i = " + position);
            // A recycled holder showing the playing row takes over as playingHolder; any other
            // voice row is shown as stopped.
            if (this.playingPosition == position) {
                this.playingHolder = (VoiceViewHolder) noteViewHolder;
            } else {
                ((VoiceViewHolder) noteViewHolder).playView.onPlaybackStopped();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        NoteViewHolder holder = null;
        if (viewType == TYPE_TEXT) {
            holder = new NoteViewHolder(inflater.inflate(R.layout.item_edit_text, parent, false));
        } else if (viewType == TYPE_IMAGE) {
            holder = new ImageViewHolder(inflater.inflate(R.layout.item_edit_image, parent, false));
        } else if (viewType == TYPE_VOICE) {
            holder = new VoiceViewHolder(inflater.inflate(R.layout.item_edit_voice, parent, false));
        }
        return holder;
    }

    /**
     * Deletes the file named by content of each image and voice row; the list itself is left
     * unchanged.
     */
    public void deleteMediaFiles() {
        Iterator<NoteItem> it = noteList.iterator();

        LogUtils.debugWithTag("!!!!!!!!!!!!", "删除文件 = " + noteList.size());
        while (it.hasNext()) {
            NoteItem item = it.next();
            if (item.type == TYPE_IMAGE || item.type == TYPE_VOICE) {
                LogUtils.debugWithTag("!!!!!!!!!!!!!!!!!", "删除 = " + item.content);
                CommonUtils.deleteFile(new File(item.content));
            }
        }
    }

    /**
     * Slides the panel out by its own width and clears every panel field, so panelIndex becomes
     * -1.
     */
    public void hideControlPanel() {
        if (panelShowing) {
            String language = Locale.getDefault().getLanguage();
            float width;
            // slide out to the other side for right-to-left languages
            if (language.equals("ar") || language.equals("fa") || language.equals("iw")) {
                width = -panelLayout.getWidth();
            } else {
                width = panelLayout.getWidth();
            }
            ViewCompat.animate(panelLayout).translationX(width).setDuration(200).start();
            panelShowing = false;
            panelLayout = null;
            panelLeftButton = null;
            panelRightButton = null;
            panelIndex = -1;
        }
    }

    /**
     * Appends an empty text row and makes it keyPosition so its bind focuses it.
     */
    public void addEmptyItem() {
        NoteItem noteItem = new NoteItem();
        noteItem.type = TYPE_TEXT;
        noteItem.content = "";
        noteList.add(noteItem);
        keyPosition = noteList.size() - 1;
        notifyItemInserted(keyPosition);
    }

    /**
     * Base holder for all three row types. It holds the row's edit text and handles typing,
     * backspace merging, long press into selection mode and selection handle moves. The image and
     * voice holders override binding, keys and handles.
     */
    public class NoteViewHolder extends RecyclerView.ViewHolder implements TextWatcher, View.OnTouchListener, KeyWatcherEditText.KeyWatcher, SelectionRecyclerView.SelectionHolder {
        public NoteItem item = null;
        /**
         * Refreshed only when more than 5000 ms have passed since the previous refresh.
         */
        private long lastChangeTime = 0L;
        private long lastTypeTime = 0L;
        /**
         * True from a press on non-empty text until the finger moves past the touch slop or lifts;
         * the long-press runnable acts only while it holds.
         */
        boolean longPressPending = false;
        boolean editPending = false;
        /**
         * Touch-down point in the edit text's coordinates, turned into a character offset on long
         * press.
         */
        float touchX = 0.0F;
        float touchY = 0.0F;

        /**
         * Adapter position at the last bind; also written as the row's tag for findFocusedView.
         */
        public int position = 0;
        public KeyWatcherEditText editText;
        /**
         * The same view as editText; passed as message 3's obj and kept as focusedEdit.
         */
        View editContainer;

        /**
         * Posted on touch down for the long-press timeout; it sends message 3 with the offset
         * under the finger, and the handler enters selection mode.
         */
        private Runnable longPressRunnable = new Runnable() {
            @Override
            public void run() {
                if (NoteViewHolder.this.longPressPending) {
                    // Set before message 3 so later delete and paste act on this row's edit text.
                    NoteListAdapter.this.focusedEdit = (KeyWatcherEditText) NoteViewHolder.this.editContainer;
                    int offset = NoteViewHolder.this.editText.getOffsetForPosition(NoteViewHolder.this.touchX, NoteViewHolder.this.touchY);
                    LogUtils.debugWithTag("!!!!!!!!!!!!!!", "进入编辑模式 1 = " + offset);
                    NoteListAdapter.this.handler.sendMessage(NoteListAdapter.this.handler.obtainMessage(3, offset, NoteViewHolder.this.position, NoteViewHolder.this.editContainer));
                    NoteViewHolder.this.editPending = false;
                }
            }
        };

        /**
         * Stores this row's selection on its item. Only the selected row also feeds the adapter-level
         * selectionStart, selectionEnd and focusedEdit that copySelection, cutSelection and
         * pasteClipboardItems use.
         */
        private void rememberSelection() {
            item.selected = true;
            item.selectionRange.set(editText.getSelectionTextStart(), editText.getSelectionTextEnd());
            if (position == selectedPosition) {
                selectionStart = editText.getSelectionTextStart();
                focusedEdit = editText;
            }
            if (position == selectedPosition) {
                selectionEnd = editText.getSelectionTextEnd();
            }
        }

        @Override
        public Point computeHandlePoint(SelectionRecyclerView parent, int type, int x, int y) {
            Point handlePoint = editText.computeHandlePosition(parent, type, x, y);
            rememberSelection();
            return handlePoint;
        }

        public void bindContent() {
            // The edit text is enabled only when editMode is 0.
            NoteListAdapter.this.setEditEnabled(NoteListAdapter.this.editMode, editText);
            String content = item.content;
            LogUtils.debugWithTag("!!!!!!!!!!!!!!", "mNoteList.size() = " + NoteListAdapter.this.noteList.size());
            // A note holding just one empty row opens the keyboard after 500 ms, unless the list
            // was just loaded by setNoteList.
            if (NoteListAdapter.this.noteList.size() == 1 && TextUtils.isEmpty(content) && !NoteListAdapter.this.dataLoaded) {
                NoteListAdapter.this.focusEdit = editText;
                NoteListAdapter.this.handler.sendEmptyMessageDelayed(2, 500);
            }
            // The watcher is detached during setText, so rebinding does not run afterTextChanged,
            // which would mark a change and could end selection mode.
            editText.removeTextChangedListener(this);
            if (!TextUtils.isEmpty(content)) {
                editText.setText(content);
                editText.setCursorVisible(false);
            } else {
                editText.setCursorVisible(false);
                editText.setText("");
            }
            editText.addTextChangedListener(this);
            // Lets message 1 find the edit text of the row onTextInput created.
            if (NoteListAdapter.this.pendingFocusPosition == position) {
                NoteListAdapter.this.pendingEdit = editText;
                NoteListAdapter.this.pendingFocusPosition = -1;
            }
            editText.setTextSize(NoteListAdapter.this.textSize);
            NoteListAdapter.this.requestKeyboardFocus(position, editText);
            // Read by findFocusedView and the insert methods to learn which row holds focus.
            itemView.setTag(Integer.valueOf(position));
        }

        public NoteViewHolder(View itemView) {
            // Image and voice layouts must also contain addEditText, since the touch listener is
            // set without a null check.
            super(itemView);
            editText = itemView.findViewById(R.id.addEditText);
            if (editText != null) {
                editText.setOnKeyWatcher(this);
            }
            editContainer = editText;
            editText.setOnTouchListener(this);
        }

        public void bind(int position, NoteItem noteItem) {
            // Stores the row and copies the item's selected flag, which subclasses use to tint.
            this.position = position;
            item = noteItem;
            LogUtils.debugWithTag("!!!!!!!!!!!!!!", "声音 = " + noteItem);
            setSelectedState(noteItem.selected);
        }

        public void tintView(View view) {
            // A color filter of 0 removes the selection tint.
            if (!item.selected) {
                view.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
            } else {
                view.getBackground().setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.picture_selected_tintcolor, null), PorterDuff.Mode.SRC_ATOP);
            }
        }

        /**
         * type == 1 is the right-hand handle, matching the offset in the image and voice
         * computeHandlePoint. inSelection says whether this row lies inside the selection; false
         * selects nothing.
         */
        @Override
        public void onHandleMoved(SelectionRecyclerView parent, int type, boolean inSelection) {
            if (type == 0) {
                int end = !inSelection ? 0 : parent.isSelectionCollapsed() ? editText.getSelectionTextEnd() : editText.getText().length();
                editText.selectRange(0, end);
            } else {
                editText.selectRange(inSelection ? editText.getSelectionTextStart() : 0, inSelection ? editText.getText().length() : 0);
            }
            rememberSelection();
        }

        public void setSelectedState(boolean selected) {
            // Image and voice holders override this to tint as well.
            item.selected = selected;
        }

        /**
         * Backspace merges a row into the one above only at offset 0, with no selection, and not in
         * row 0. A previous image or voice row removes this row only if it is empty. A previous
         * text row gets this text appended and takes the cursor at the join. Example: "ab" + "cd"
         * gives "abcd" with the cursor at 2. Returning true consumes the key.
         */
        @Override
        public boolean onKey(EditText view, int keyCode) {
            int selectionStart = editText.getSelectionStart();
            int selectionLength = editText.getSelectionEnd() - selectionStart;
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                LogUtils.debugWithTag("!!!!!!!!!!!!!!!!", "点击删除键");
                // Delete is left to the edit text unless the cursor is at 0 with no range in a row
                // other than the first.
                if (position < 1 || selectionStart != 0 || selectionLength > 0) {
                    return false;
                }

                // A stale position past the end of the list is ignored.
                if (position >= noteList.size()) {
                    return false;
                }
                editFlag = 1;
                NoteItem previous = noteList.get(position - 1);
                int previousType = previous.type;
                String previousContent = previous.content;
                String text = editText.getText().toString();
                boolean isEmpty = TextUtils.isEmpty(text);
                // The previous row becomes keyPosition so its next bind takes the keyboard.
                keyPosition = position - 1;
                // A non-empty row after a media row stays, and only the media row is rebound.
                if (TYPE_IMAGE == previousType || TYPE_VOICE == previousType) {
                    cursorPosition = 0;
                    if (isEmpty) {
                        noteList.remove(position);
                        notifyDataSetChanged();
                    } else {
                        notifyItemChanged(keyPosition);
                    }
                    recyclerView.scrollToPosition(keyPosition);
                } else {
                    // The previous edit text is looked up before the removal and rebind.
                    focusEdit = findEditTextAt(recyclerView, keyPosition);
                    if (!TextUtils.isEmpty(previousContent)) {
                        // The cursor lands where the two texts meet.
                        cursorPosition = previousContent.length();
                    } else {
                        cursorPosition = 0;
                    }
                    if (!isEmpty) {
                        // Empty text is simply removed, without concatenating.
                        previous.content = CommonUtils.concat(previousContent, text);
                    }
                    noteList.remove(position);
                    notifyDataSetChanged();
                    recyclerView.scrollToPosition(keyPosition);
                    if (focusEdit != null) {
                        showKeyboard(context, focusEdit);
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Every edit is copied into the item, so the list always has the typed text.
            editFlag = 1;
            if (cursorToEnd == 1) {
                cursorPosition = editable.length();
                cursorToEnd = 0;
            }
            // lastChangeTime moves forward only when more than 5000 ms have passed since it last
            // did.
            if (System.currentTimeMillis() - lastChangeTime > 5000) {
                lastChangeTime = System.currentTimeMillis();
            }
            item.content = editable.toString();
            // Typing while text is selected ends selection mode for the whole list.
            if (selectionActive) {
                clearSelection();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (view == editText) {
                editText.setCursorVisible(true);
                // A press on text held for the long-press time without moving enters selection
                // mode through longPressRunnable.
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        touchX = motionEvent.getX();
                        touchY = motionEvent.getY();
                        // Empty text never starts a long press.
                        longPressPending = editText.length() > 0;
                        editText.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int slop = ViewConfiguration.get(context).getScaledTouchSlop();
                        // Movement within the touch slop keeps the long press pending.
                        if (Math.abs(motionEvent.getX() - touchX) <= slop && Math.abs(motionEvent.getY() - touchY) <= slop) {
                            break;
                        }
                        longPressPending = false;
                        editText.removeCallbacks(longPressRunnable);
                        break;
                    default:
                        longPressPending = false;
                        editText.removeCallbacks(longPressRunnable);
                        break;
                }
            }
            return false;
        }
    }

    /**
     * Builds the note's JSON from the current rows; returns null if ContentJson throws
     * JSONException.
     */
    public JSONObject getNotesJson() {
        JSONObject json = null;
        try {
            json = ContentJson.buildContent(noteList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * True if any row has non-empty content, so image and voice rows count through their file
     * path.
     */
    public boolean hasText() {
        int size = this.noteList.size();
        if (size == 0) {
            return false;
        }
        if (size == 1) {
            return !TextUtils.isEmpty(this.noteList.get(0).content);
        }
        Iterator<NoteItem> it = this.noteList.iterator();
        while (it.hasNext()) {
            if (!TextUtils.isEmpty(it.next().content)) {
                return true;
            }
        }
        return false;
    }

    public void clearPendingRefresh() {
        pendingRefresh = false;
    }

    /**
     * Requires a non-empty list. For a text row the cursor goes to its end, and the rebind lets
     * requestKeyboardFocus focus it.
     */
    public void focusLastItem() {
        keyPosition = getItemCount() - 1;
        NoteItem noteItem = noteList.get(keyPosition);
        if (noteItem.type == TYPE_TEXT) {
            String content = noteItem.content;
            if (!TextUtils.isEmpty(content)) {
                cursorPosition = content.length();
            } else {
                cursorPosition = 0;
            }
        }
        LogUtils.debugWithTag("!!!!!!!!!!!!!!!!", "mKeyPosition = " + keyPosition + ", setSelection = " + cursorPosition + "，" + " getItemCount() = " + getItemCount() + ", mNoteList = " + noteList);
        notifyItemChanged(keyPosition);
    }

    /**
     * Returns the live list, so changes made through it bypass adapter notifications.
     */
    public List<NoteItem> getNoteList() {
        return noteList;
    }

    /**
     * Holder for an image row: the picture, a caption edit text that turns typing into a new text
     * row, and a slide-in control panel with share, copy and delete.
     */
    public class ImageViewHolder extends NoteViewHolder implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Field initializers run after super(view), so editText is already set here and the
         * caption is that same view.
         */
        public EditText captionEdit = editText;
        public View clickView;
        public LinearLayout controlLayout;
        public ImageView imageView;
        public RelativeLayout imageLayout;
        public ImageButton shareButton;
        public TextView deleteButton;
        public ImageButton copyButton;

        public ImageViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.addEditImage);
            imageLayout = view.findViewById(R.id.adImgLayout);
            clickView = view.findViewById(R.id.addEditClickView);
            controlLayout = view.findViewById(R.id.img_item_ctl);
            shareButton = view.findViewById(R.id.img_item_share);
            deleteButton = view.findViewById(R.id.img_item_del);
            copyButton = view.findViewById(R.id.img_item_copy);
            // This holder also watches the caption; its afterTextChanged forwards typing to
            // onTextInput instead of storing it.
            captionEdit.addTextChangedListener(this);
            clickView.setOnClickListener(this);
            imageView.setOnClickListener(this);
            imageView.setOnLongClickListener(this);
            deleteButton.setOnClickListener(this);
            copyButton.setOnClickListener(this);
            shareButton.setOnClickListener(this);
        }

        @Override
        public Point computeHandlePoint(SelectionRecyclerView parent, int type, int x, int y) {
            Point relativeOffset = CommonUtils.getRelativeOffset(itemView, imageView);
            relativeOffset.offset(0, imageView.getHeight());
            if (type == 1) {
                relativeOffset.offset(imageView.getWidth(), 0);
            }
            setSelectedState(selectionActive);
            return relativeOffset;
        }

        @Override
        public void bindContent() {
            // Emptying the caption with the watcher attached does not start an insert, because
            // afterTextChanged ignores empty text.
            captionEdit.setText("");
            setEditEnabled(editMode, captionEdit);
            // In modes 1 and 2 the click strip and image layout stop responding.
            if (editMode == 1 || editMode == 2) {
                clickView.setEnabled(false);
                imageLayout.setEnabled(false);
            } else {
                clickView.setEnabled(true);
                imageLayout.setEnabled(true);
            }
            // A stored height means the size was measured before.
            boolean hasStoredSize = item.height != 0;
            captionEdit.setCursorVisible(false);
            bindImage(hasStoredSize, imageView, imageLayout, clickView, item);
            requestKeyboardFocus(position, captionEdit);
            itemView.setTag(Integer.valueOf(position));
        }

        @Override
        public void tintView(View view) {
            if (!item.selected) {
                ((ImageView) view).setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
            } else {
                ((ImageView) view).setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.picture_selected_tintcolor, null), PorterDuff.Mode.SRC_ATOP);
            }
        }

        @Override
        public void onHandleMoved(SelectionRecyclerView parent, int type, boolean inSelection) {
            setSelectedState(inSelection);
        }

        @Override
        public void setSelectedState(boolean selected) {
            super.setSelectedState(selected);
            tintView(imageView);
        }

        /**
         * Enter adds an empty text row below. Delete does not remove the image; it opens the
         * control panel unless it is already open for this row.
         */
        @Override
        public boolean onKey(EditText view, int keyCode) {
            int[] location = new int[2];
            if (keyCode != KeyEvent.KEYCODE_DEL) {
                if (keyCode != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }
                if (selectionActive) {
                    clearSelection();
                }
                insertEmptyItemAfter(position);
                return true;
            }
            if (selectionActive) {
                clearSelection();
            }
            imageView.getLocationOnScreen(location);
            LogUtils.debugWithTag("!!!!!!!!!!!!!!", "点击了图片的删除键");
            if (!panelShowing || position != panelIndex) {
                showControlPanel(controlLayout, imageView, shareButton, copyButton, TYPE_IMAGE, position, location[1]);
            }
            return true;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Typing in the caption is forwarded as a new text row after this image.
            if (!TextUtils.isEmpty(editable.toString())) {
                onTextInput(captionEdit, editable.toString(), position);
            }
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // The strip beside the image focuses the caption and opens the keyboard.
                case R.id.addEditClickView:
                    captionEdit.setCursorVisible(true);
                    showKeyboard(context, captionEdit);
                    hideControlPanel();
                    return;
                case R.id.addEditImage:
                    // Ignored in selection mode. With the panel open a tap only closes it.
                    // Example: rows text, image A, voice, image B; tapping B gives index 1 and
                    // paths [A, B].
                    if (editMode != 2) {
                        if (!panelShowing) {
                            imagePaths.clear();
                            int index = 0;
                            int clickedIndex = 0;
                            for (NoteItem noteItem : noteList) {
                                if (TYPE_IMAGE == noteItem.type) {
                                    if (noteItem == item) {
                                        clickedIndex = index;
                                    }
                                    index++;
                                    imagePaths.add(noteItem.content);
                                }
                            }
                            if (imageClickListener != null) {
                                imageClickListener.onImageClick(view, clickedIndex, imagePaths);
                                return;
                            }
                            return;
                        }
                        hideControlPanel();
                        return;
                    }
                    return;
                case R.id.img_item_copy:
                    // Hands the item to the activity as pending, then closes the panel.
                    activity.setPendingItem(item);
                    hideControlPanel();
                    return;
                case R.id.img_item_del:
                    // Blanks the row in place rather than removing it.
                    clearItem(position, item);
                    hideControlPanel();
                    return;
                case R.id.img_item_share:
                    activity.shareItem(item);
                    hideControlPanel();
                    return;
                default:
                    return;
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Long press works only in mode 0 and toggles the panel for this row.
            if (editMode == 0) {
                int[] location = new int[2];
                imageView.getLocationOnScreen(location);
                if (panelShowing && position == panelIndex) {
                    hideControlPanel();
                } else {
                    // showControlPanel hides both buttons, so the ones this panel offers are shown after it.
                    showControlPanel(controlLayout, imageView, shareButton, copyButton, TYPE_IMAGE, position, location[1]);
                    shareButton.setVisibility(View.VISIBLE);
                    copyButton.setVisibility(View.GONE);
                }
            }
            return true;
        }
    }

    /**
     * Holder for a voice row: a RecordPlayView player, a caption that turns typing into a new text
     * row, and a control panel with share, copy and delete.
     */
    public class VoiceViewHolder extends NoteViewHolder implements TextWatcher, View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
        public RecordPlayView playView;
        public RelativeLayout voiceLayout;
        public RelativeLayout voiceChildLayout;
        public EditText captionEdit;
        public LinearLayout controlLayout;
        public TextView deleteButton;
        public ImageButton copyButton;
        public ImageButton shareButton;

        public VoiceViewHolder(View view) {
            super(view);
            playView = view.findViewById(R.id.record_paly_view);
            // Finds the same addEditText view that the base constructor stored in editText.
            captionEdit = view.findViewById(R.id.addEditText);
            voiceLayout = view.findViewById(R.id.edVoiceLayout);
            voiceChildLayout = view.findViewById(R.id.edit_voice_Layout_child);
            controlLayout = view.findViewById(R.id.mic_item_ctl);
            deleteButton = view.findViewById(R.id.mic_item_del);
            copyButton = view.findViewById(R.id.mic_item_copy);
            shareButton = view.findViewById(R.id.mic_item_share);
            voiceChildLayout.setOnClickListener(this);
            voiceChildLayout.setOnLongClickListener(this);
            captionEdit.addTextChangedListener(this);
            // Both the row and its voice layout report touches here, which sets touchConsumed and
            // closes the panel.
            view.setOnTouchListener(this);
            voiceLayout.setOnTouchListener(this);
            deleteButton.setOnClickListener(this);
            copyButton.setOnClickListener(this);
            shareButton.setOnClickListener(this);
        }

        @Override
        public Point computeHandlePoint(SelectionRecyclerView parent, int type, int x, int y) {
            Point relativeOffset = CommonUtils.getRelativeOffset(itemView, voiceChildLayout);
            relativeOffset.offset(0, voiceChildLayout.getHeight());
            if (type == 1) {
                relativeOffset.offset(voiceChildLayout.getWidth(), 0);
            }
            setSelectedState(selectionActive);
            return relativeOffset;
        }

        @Override
        public void bindContent() {
            setEditEnabled(editMode, captionEdit);
            captionEdit.setCursorVisible(false);
            captionEdit.setText("");
            requestKeyboardFocus(position, captionEdit);
            // The player gets the file path and the current adapter position.
            playView.setPalyPath(item.content, getAdapterPosition());
            // The path tag is read back when the voice box is clicked.
            voiceChildLayout.setTag(item.content);
            itemView.setTag(Integer.valueOf(position));
        }

        @Override
        public void onHandleMoved(SelectionRecyclerView parent, int type, boolean inSelection) {
            setSelectedState(inSelection);
        }

        @Override
        public void setSelectedState(boolean selected) {
            super.setSelectedState(selected);
            // Every change of selected state retints the voice box.
            tintView(voiceChildLayout);
        }

        @Override
        public boolean onKey(EditText view, int keyCode) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                LogUtils.debugWithTag("!!!!!!!!!!!!!", "删除键 == " + panelShowing + ",noteIndex =  " + position);
                if (!panelShowing || position != panelIndex) {
                    showControlPanel(controlLayout, itemView, shareButton, copyButton, 0, position, 0);
                }
                return true;
            } else if (keyCode != KeyEvent.KEYCODE_ENTER) {
                return false;
            } else {
                insertEmptyItemAfter(position);
                return true;
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Typing in the caption is forwarded as a new text row after this voice row.
            if (!TextUtils.isEmpty(editable.toString())) {
                onTextInput(captionEdit, editable.toString(), position);
            }
        }

        @Override
        public void onClick(View view) {
            // Cleared on every click so the touch listener starts fresh.
            touchConsumed = false;
            switch (view.getId()) {
                case R.id.edit_voice_Layout_child:
                    // Ignored in selection mode; with the panel open the click only closes it.
                    // Otherwise an existing file rebuilds voicePaths from every voice row.
                    if (editMode != 2) {
                        if (!panelShowing) {
                            if (CommonUtils.fileExists(view.getTag().toString())) {
                                voicePaths.clear();
                                int size = noteList.size();
                                for (int i = 0; i < size; i++) {
                                    NoteItem noteItem = noteList.get(i);
                                    if (noteItem.type == TYPE_VOICE) {
                                        voicePaths.add(noteItem.content);
                                    }
                                }
                            }
                            return;
                        }
                        hideControlPanel();
                        return;
                    }
                    return;
                case R.id.mic_item_copy:
                    // Hands the item to the activity as pending, then closes the panel.
                    activity.setPendingItem(item);
                    hideControlPanel();
                    return;
                case R.id.mic_item_del:
                    clearItem(position, item);
                    hideControlPanel();
                    return;
                case R.id.mic_item_share:
                    // Shares the audio file by its path.
                    activity.shareAudioFile(item.content);
                    hideControlPanel();
                    return;
                default:
                    return;
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Long press works only in mode 0; it opens the panel with share and delete shown, or
            // closes it when already open for this row.
            if (editMode == 0) {
                if (!panelShowing || position != panelIndex) {
                    LogUtils.debugWithTag("!!!!!!!!!!!!!", "长按？？？");
                    showControlPanel(controlLayout, itemView, shareButton, copyButton, 0, position, 0);
                    shareButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    hideControlPanel();
                }
            }
            return true;
        }

        /**
         * An up within 600 ms of the down on edVoiceLayout counts as a tap and returns before the
         * panel is hidden. touchConsumed stays true for that view, so voiceLayout gets no click of
         * its own.
         */
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Outside mode 0 the touch is neither tracked nor closes the panel.
            if (editMode == 0) {
                if (view.getId() == R.id.edVoiceLayout) {
                    touchConsumed = true;
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastTouchTime = System.currentTimeMillis();
                            break;
                        case MotionEvent.ACTION_UP:
                            // a short tap focuses the caption
                            if (System.currentTimeMillis() - lastTouchTime < 600) {
                                captionEdit.setCursorVisible(true);
                                showKeyboard(context, captionEdit);
                                if (selectionActive) {
                                    clearSelection();
                                }
                                return touchConsumed;
                            }
                            break;
                    }
                }
                // Any other touch in mode 0 closes the control panel.
                hideControlPanel();

            }
            return touchConsumed;
        }
    }

    /**
     * Turns the row into an empty text row in place, so later positions do not shift. It becomes
     * keyPosition and takes the keyboard on its rebind.
     */
    public void clearItem(int position, NoteItem item) {
        makeTextItem(item, "");
        keyPosition = position;
        notifyItemChanged(keyPosition);
        editFlag = 1;
    }
}
