package com.test.callpolice.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Common alert dialogs.
 */
public class DialogUtils {

    public static void showMessageDialog(Context context, String message) {
        showMessageDialog(context, message, null);
    }

    /**
     * A dialog with one "确定" button. With a listener it can only be closed through that button.
     */
    public static void showMessageDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        if (context == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage(message)
                .setCancelable(listener == null)
                .setPositiveButton("确定", listener)
                .show();
    }

    /**
     * Offers a new version; only the two buttons close it.
     */
    public static void showUpdateDialog(Context context, String title, String content,
                                        DialogInterface.OnClickListener confirm, DialogInterface.OnClickListener cancel) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setCancelable(false)
                .setPositiveButton("立即更新", confirm)
                .setNegativeButton("取消", cancel)
                .show();
    }
}
