package com.evrarel.next.bean;

import android.graphics.Point;

/**
 * One row of a note: type 0 text, 1 image, 2 voice. content holds the text, or the image/voice
 * file path.
 */
public class NoteItem {
    public int type;
    public String content;
    /**
     * The original image path, before it was copied into the app.
     */
    public String path;
    public long time;
    public int width;
    public int height;
    public boolean hidden;
    public String duration;
    public boolean selected;
    /**
     * Selected text range, x = start, y = end.
     */
    public Point selectionRange = new Point();

    /**
     * A copy for the clipboard: the row's data without its selection state.
     */
    public static NoteItem duplicateItem(NoteItem item) {
        NoteItem copy = new NoteItem();
        copy.type = item.type;
        copy.content = item.content;
        copy.path = item.path;
        copy.time = item.time;
        copy.width = item.width;
        copy.height = item.height;
        copy.hidden = item.hidden;
        copy.duration = item.duration;
        return copy;
    }

    /**
     * A full copy, selection included, with its own selectionRange.
     */
    public static NoteItem copyItem(NoteItem item) {
        NoteItem copy = duplicateItem(item);
        copy.selected = item.selected;
        copy.selectionRange.set(item.selectionRange.x, item.selectionRange.y);
        return copy;
    }

    @Override
    public String toString() {
        return "NoteItem{type=" + type + ", content=" + content + ", selected=" + selected
                + ", selectionRange=" + selectionRange + "}";
    }
}
