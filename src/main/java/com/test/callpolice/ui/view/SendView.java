/*
 * A horizontal bar holding two equal-width white text buttons, built in code. They start hidden;
 * hideOptions makes both visible and showOptions hides both. Callers attach click listeners
 * through the public startButton and stopButton fields.
 */
package com.test.callpolice.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The choice after a finished clip: record again (startButton) or send it (stopButton).
 * hideOptions shows the two buttons (recording done), showOptions hides them (back to recording).
 */
public class SendView extends LinearLayout {
    public View startButton;
    public View stopButton;

    public SendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Added in this order, so the re-record button sits on the left.
        startButton = addButton(context, "重录");
        stopButton = addButton(context, "发送");
        // Starts with both buttons gone, so the bar takes no visible space until a clip is
        // finished.
        showOptions();
    }

    private View addButton(Context context, String text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextSize(18);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        // 16 dp in pixels; for example, at density 3 this is 48 px on every side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding, padding, padding);
        // A width of 0 with weight 1 makes the two buttons split the bar's width equally.
        addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    public void hideOptions() {
        startButton.setVisibility(VISIBLE);
        stopButton.setVisibility(VISIBLE);
    }

    public void showOptions() {
        startButton.setVisibility(GONE);
        stopButton.setVisibility(GONE);
    }
}
