/*
 * Shows and hides the soft keyboard through the application's InputMethodManager. showKeyboard and
 * hideKeyboard hand the input-method call to MT.post, while hideKeyboardNoDelay calls it directly.
 * showKeyboard first makes the anchor focusable and focused, so the input method has a target
 * view.
 */
package com.brarefen.im.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

public class KeyboardTools {
    public static void showKeyboard(final View anchor) {
        // requestFocus can fail on a view that is not focusable in touch mode, so this is set
        // first.
        anchor.setFocusableInTouchMode(true);
        anchor.requestFocus();
        final InputMethodManager imm = (InputMethodManager) TalkApplication.INSTANCE.getSystemService(Context.INPUT_METHOD_SERVICE);
        MT.post(new MTTask() {
            @Override
            public void execute() {
                // SHOW_IMPLICIT marks the request as not explicitly made by the user.
                imm.showSoftInput(anchor, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100L);
    }

    public static void hideKeyboard(final View anchor) {
        final InputMethodManager imm = (InputMethodManager) TalkApplication.INSTANCE.getSystemService(Context.INPUT_METHOD_SERVICE);
        MT.post(new MTTask() {
            @Override
            public void execute() {
                // The window token is read when the task runs, not when it is posted.
                // HIDE_NOT_ALWAYS leaves the keyboard up if it was forced open.
                imm.hideSoftInputFromWindow(anchor.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 100L);
    }

    public static void hideKeyboardNoDelay(final View anchor) {
        final InputMethodManager imm = (InputMethodManager) TalkApplication.INSTANCE.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Runs on the calling thread. HIDE_IMPLICIT_ONLY hides only a keyboard that was not shown
        // explicitly, a narrower rule than HIDE_NOT_ALWAYS.
        imm.hideSoftInputFromWindow(anchor.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
}
