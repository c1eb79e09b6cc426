package com.test.callpolice.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Phone calls. All of them open the dialer with the number filled in; the user places the call.
 */
public class PhoneUtils {

    public static void call(Context context, String number) {
        dial(context, number);
    }

    public static void callPhone(Context context, String number) {
        dial(context, number);
    }

    public static void dial(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
