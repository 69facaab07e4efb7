/*
 * EditText whose input connection hands Enter and Delete to a KeyWatcher before the text is
 * changed. onCreateInputConnection wraps the base connection. The wrapper asks the watcher on key
 * events and on the soft-keyboard paths that commit a newline or delete surrounding text, and it
 * drops the edit when the watcher returns true.
 */
package com.evrarel.next.view.note;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * 用于监听键盘上特定按键事件的EditText;
 */
public class KeyWatcherEditText extends SelectionEditText {
    public static interface KeyWatcher {
        /**
         * 当目标按键被按下的的时候会调用此方法;
         * @return 返回值用于表示按键处理是否交接给本方法处理(并丢弃系统按键事件);
         * true表示案件处理完毕，按键事件被“消费”;
         */
        public boolean onKey(EditText v, int keycode);
    }

    private class KeyWatcherInputConnection extends InputConnectionWrapper {
        /**
         * Records that the watcher consumed a key DOWN, so the matching UP is swallowed too and
         * the flag is then reset.
         */
        private boolean keyHandled = false;

        public KeyWatcherInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    if (keyWatcher != null) {
                        keyHandled = keyWatcher.onKey(KeyWatcherEditText.this, event.getKeyCode());
                    }
                    if (keyHandled)
                        return true;
                }
            } else if (KeyEvent.ACTION_UP == event.getAction()) {
                if (keyHandled == true) {
                    keyHandled = false;
                    return true;
                }
            }
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            // Any committed text containing a newline counts as Enter. When the watcher consumes
            // it, the whole text, including any other characters, is dropped and false is
            // returned.
            if (text.toString().contains("\n") && keyWatcher != null && keyWatcher.onKey(KeyWatcherEditText.this, KeyEvent.KEYCODE_ENTER)) {
                return false;
            }
            return super.commitText(text, newCursorPosition);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Every delete request goes to the watcher as Delete, whatever the lengths; a true
            // reply skips the deletion.
            if (keyWatcher != null && keyWatcher.onKey(KeyWatcherEditText.this, KeyEvent.KEYCODE_DEL)) {
                return false;
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }

    public KeyWatcherEditText( Context context ) {
        super( context );
    }

    public KeyWatcherEditText( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    public KeyWatcherEditText( Context context, AttributeSet attrs, int defStyleAttr ) {
        super( context, attrs, defStyleAttr );
    }

    /**
     * Single watcher, replaced by setOnKeyWatcher; each hook checks it for null before calling it.
     */
    private KeyWatcher keyWatcher;

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection target = super.onCreateInputConnection(outAttrs);
        if (null == target) {
            return null;
        }
        // A new wrapper is made for each connection, so keyHandled starts false for each input
        // session.
        return new KeyWatcherInputConnection(target, true);
    }

    /**
     * @param kw 当指定按键触发时候的回调接口实例;
     */
    public void setOnKeyWatcher(KeyWatcher kw) {
        keyWatcher = kw;
    }
}
