/*
 * Static toast helpers that all end in the private toast method. The resource-id variants resolve
 * the string first and choose short or long duration; the info, success and warning variants all
 * show the same plain short toast. The toast method drops null contexts and moves work off other
 * threads onto the main looper.
 */
package com.test.callpolice.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts that may be shown from any thread; a null context shows nothing.
 */
public class ToastUtil {

    public static void show(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showToast(Context context, int resId) {
        // Checked here as well because getString needs the context before toast can run its own
        // null check.
        if (context != null) {
            toast(context, context.getString(resId), Toast.LENGTH_SHORT);
        }
    }

    public static void showToast(Context context, String text) {
        toast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showText(Context context, String text) {
        toast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showLong(Context context, int resId) {
        if (context != null) {
            toast(context, context.getString(resId), Toast.LENGTH_LONG);
        }
    }

    public static void showInfo(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showSuccess(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showWarning(Context context, int resId) {
        showToast(context, resId);
    }

    /**
     * Toast needs a looper thread, so calls from other threads are posted to the main thread.
     */
    private static void toast(final Context context, final String text, final int duration) {
        if (context == null) {
            return;
        }
        // Equal loopers mean the caller is already on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // A null text is shown as an empty toast.
            Toast.makeText(context, text == null ? "" : text, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The re-entry now runs on the main thread, so it takes the direct branch and
                    // shows the toast.
                    toast(context, text, duration);
                }
            });
        }
    }
}
