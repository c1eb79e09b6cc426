package com.test.callpolice.utils;

import android.widget.EditText;

/**
 * Input focus helper.
 */
public class InputMethodUtils {

    /**
     * Focuses the field and puts the cursor after its text.
     */
    public static void requestFocus(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.setSelection(editText.getText().length());
    }
}
