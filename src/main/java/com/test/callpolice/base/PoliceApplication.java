package com.test.callpolice.base;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.test.callpolice.net.response.LoginBean;
import com.test.callpolice.utils.SpUtils;

/**
 * Holds the process-wide session state: push id, last located address and the login token.
 */
public class PoliceApplication extends Application {
    public static String registrationId;
    /**
     * Address text of the last location fix, set by BaseAudioActivity.locatePlace.
     */
    public static String currentLocation;
    public static String token;

    @Override
    public void onCreate() {
        super.onCreate();
        token = (String) SpUtils.get(this, "SP_TOKEN_KEY", "");
    }

    /**
     * Forgets the stored user and token.
     */
    public static void logout(Context context) {
        SpUtils.remove(context, "SP_USER_KEY");
        SpUtils.remove(context, "SP_TOKEN_KEY");
        token = null;
    }

    /**
     * A stored token means a signed-in user.
     */
    public static boolean isLogin(Context context) {
        return !TextUtils.isEmpty((String) SpUtils.get(context, "SP_TOKEN_KEY", ""));
    }

    /**
     * The stored user, or null when none is stored.
     */
    public static LoginBean getLoginBean(Context context) {
        return SpUtils.getObject(context, "SP_USER_KEY", LoginBean.class);
    }
}
