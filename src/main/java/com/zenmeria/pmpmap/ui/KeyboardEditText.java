/*
 * Text field that reports keyboard visibility to one listener, inferring it from focus changes and
 * from a back-key release seen before the input method handles it. Neither event measures the
 * keyboard itself, so the reported state is an estimate.
 */
package com.zenmeria.pmpmap.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.annotation.NonNull;

public class KeyboardEditText extends EditText {

    public interface KeyboardListener {
        void onKeyboardStateChanged(KeyboardEditText view, boolean show);
    }

    KeyboardListener keyboardListener;

    public KeyboardEditText(Context context) {
        super(context);
    }

    public KeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Gaining focus is reported as the keyboard showing, losing it as the keyboard hiding.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (keyboardListener != null) {
            keyboardListener.onKeyboardStateChanged(this, focused);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, @NonNull KeyEvent event) {
        // Only the release reports the keyboard as hidden, so one press gives one callback. A
        // listener may get false again when focus is later lost.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (keyboardListener != null) {
                keyboardListener.onKeyboardStateChanged(this, false);
            }
        }

        // Passing the event on leaves the back key to the input method, which closes the keyboard.
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnKeyboardListener(KeyboardListener l) {
        keyboardListener = l;
    }
}
