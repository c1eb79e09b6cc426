/*
 * Draws a clockwise arc whose sweep is the progress share of 360 degrees, starting at 12 o'clock.
 * setProgress clamps the value, redraws and notifies the OnProgressEndListener once the input
 * reaches 100; setCancel(true) resets the ring to empty. Stroke width and color are fixed in the
 * constructor.
 */
package com.test.callpolice.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring around the record button filled clockwise with the progress, 0 to 100.
 */
public class VideoProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;
    private OnProgressEndListener listener;

    public VideoProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // 4 dp in pixels; for example, 8 px at density 2.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.parseColor("#FF4081"));
    }

    public interface OnProgressEndListener {
        void onProgressEnd();
    }

    public void setOnProgressEndListener(OnProgressEndListener listener) {
        this.listener = listener;
    }

    /**
     * Reaching 100 tells the listener.
     */
    public void setProgress(int progress) {
        // Clamped to the range 0 to 100, so -5 draws as 0 and 150 draws as 100.
        this.progress = Math.min(Math.max(progress, 0), 100);
        invalidate();
        // Tests the raw argument, so every call with 100 or more fires the listener again,
        // including values above 100.
        if (progress >= 100 && listener != null) {
            listener.onProgressEnd();
        }
    }

    /**
     * true clears the ring.
     */
    public void setCancel(boolean cancel) {
        // false leaves the progress unchanged.
        if (cancel) {
            progress = 0;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // At 0 nothing is drawn.
        if (progress > 0) {
            float half = paint.getStrokeWidth() / 2;
            // Insetting by half the stroke keeps the whole line inside the view's bounds.
            oval.set(half, half, getWidth() - half, getHeight() - half);
            // -90 degrees is 12 o'clock; for example, progress 25 sweeps 90 degrees to 3 o'clock.
            canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);
        }
    }
}
