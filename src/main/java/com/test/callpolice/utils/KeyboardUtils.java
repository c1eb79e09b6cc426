/*
 * Wraps InputMethodManager to hide or show the soft keyboard, and estimates from the window's
 * visible frame whether the keyboard is up. Each call looks up the service from the given context
 * and does nothing if it is unavailable.
 */
package com.test.callpolice.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Soft keyboard helpers.
 */
public class KeyboardUtils {

    public static void hideSoftInput(View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the window token of view, so the view must be attached to the window that owns
            // the keyboard.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(View view, Context context) {
        hideSoftInput(view, context);
    }

    public static void showSoftInput(EditText editText, Context context) {
        // Focus comes first because the input method shows the keyboard for the focused view.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * The keyboard counts as shown when it covers more than 100 dp at the bottom of view's window.
     */
    public static boolean isKeyboardShown(Context context, View view) {
        View root = view.getRootView();
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        // The number of pixels between the visible frame's bottom and the root view's bottom.
        int covered = root.getHeight() - visible.bottom;
        // Example at density 3: the threshold is 300 px, so a covered height of 900 px counts as
        // shown, while 150 px does not.
        return covered > 100 * context.getResources().getDisplayMetrics().density;
    }
}
