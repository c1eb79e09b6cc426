package com.test.callpolice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.test.callpolice.base.AppManager;
import com.test.callpolice.base.PoliceApplication;
import com.test.callpolice.net.ApiClient;
import com.test.callpolice.net.ApiService;
import com.test.callpolice.net.base.BaseParam;
import com.test.callpolice.net.request.PRegister;
import com.test.callpolice.net.request.PVerifyCode;
import com.test.callpolice.net.response.LoginBean;
import com.test.callpolice.server.PoliceServer;
import com.test.callpolice.utils.SpUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared by the tests and the start: the stub server, the main looper, screens and accounts. */
public final class TestSupport {
    private static PoliceServer server;
    private static int accounts;

    /** The server of stubs/server, started once a JVM; the app points at it. */
    public static synchronized PoliceServer server() throws Exception {
        if (server == null) {
            server = PoliceServer.start();
        }
        System.setProperty("callpolice.server", server.url());
        PoliceApplication.currentLocation = null;
        AppManager.activities.clear();
        return server;
    }

    /** Runs the main looper until the condition holds, failing after 30 s (a loaded machine). */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The next activity that from started; fails unless it is of the expected class. */
    public static Intent nextStarted(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the next activity that from started, as the system would. */
    public static <T extends Activity> T open(Activity from, Class<T> expected) {
        return Robolectric.buildActivity(expected, nextStarted(from, expected)).setup().get();
    }

    /** Registers a new account on the server and signs it in as the app does; returns it. */
    public static LoginBean signIn() throws Exception {
        String username = "139" + String.format("%08d", ++accounts);
        ApiService api = ApiClient.getInstance().create(ApiService.class);
        PVerifyCode code = new PVerifyCode();
        code.setUsername(username);
        code.setType(1);
        api.getVerifyCode(new BaseParam<>(code)).blockingFirst();
        PRegister register = new PRegister();
        register.setUsername(username);
        register.setPassword("secret1");
        register.setRealname("张三");
        register.setIdCard("11010519491231002X");
        register.setPhoneCode(server.verifyCodeFor(username));
        LoginBean bean = api.register(new BaseParam<>(register)).blockingFirst().getData();
        SpUtils.put(RuntimeEnvironment.getApplication(), "SP_USER_KEY", bean);
        SpUtils.put(RuntimeEnvironment.getApplication(), "SP_TOKEN_KEY", bean.getToken());
        PoliceApplication.token = bean.getToken();
        return bean;
    }

    /** The texts of the shown TextViews under view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
