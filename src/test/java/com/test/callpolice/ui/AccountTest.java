/*
 * Drives the sign-in, registration, password-change and forced sign-out flows under Robolectric
 * against the PoliceServer from TestSupport.server. Helpers type into fields, click, idle the main
 * looper and read back toasts, dialog text and the home banner. assertSignedIn and assertSignedOut
 * check the static session in PoliceApplication against stored preferences. Form fields keep their
 * text across submit calls, so each test fills one more field per step and expects the next
 * validation message in turn.
 */
package com.test.callpolice.ui;

import static com.test.callpolice.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.test.callpolice.R;
import com.test.callpolice.base.*;
import com.test.callpolice.net.response.LoginBean;
import com.test.callpolice.server.PoliceServer;
import com.test.callpolice.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.nio.file.*;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> mc;

    private MainActivity main() {
        mc = Robolectric.buildActivity(MainActivity.class).setup();
        return mc.get();
    }

    /** The home banner once the main screen is back in front. */
    private String banner() {
        // Pausing and resuming stands for coming back to the home screen; the banner is read after
        // that cycle rather than straight after sign-in.
        mc.pause().resume();
        return text(mc.get(), R.id.main_fragment_auth_tv);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types the (id, text) pairs, clicks button and returns the latest toast. */
    static String submit(Activity a, int button, Object... idText) {
        // Arguments alternate view id and text, so the index steps by two; an odd count makes
        // idText[i + 1] throw.
        for (int i = 0; i < idText.length; i += 2) {
            ((TextView) a.findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
        }
        a.findViewById(button).performClick();
        // Runs the work queued by the click so its toast exists before it is read; if the click
        // raised no toast, the text of an earlier one is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the server's refusal in a message dialog and returns its text. */
    static String refusal() {
        // Both conditions are needed, otherwise a dialog that is not an AlertDialog, or one
        // already dismissed, would be read.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void assertSignedIn(LoginBean expected) {
        assertEquals(expected.getUsername(), PoliceApplication.getLoginBean(app).getUsername());
        // The in-memory token must equal the one persisted under SP_TOKEN_KEY and must not be
        // empty.
        assertEquals(PoliceApplication.token, SpUtils.get(app, "SP_TOKEN_KEY", ""));
        assertTrue(PoliceApplication.token.length() > 0);
    }

    private void assertSignedOut() {
        assertFalse(PoliceApplication.isLogin(app));
        assertNull(PoliceApplication.getLoginBean(app));
        assertNull(PoliceApplication.token);
    }

    @Test
    public void signInFromHome() throws Exception {
        server();
        // signIn supplies the user whose name is typed below; logging out straight after makes
        // main open signed out.
        LoginBean user = signIn();
        PoliceApplication.logout(app);
        MainActivity m = main();
        assertEquals("未登录", banner());
        m.findViewById(R.id.main_fragment_auth_btn).performClick();
        LoginPasswardActivity login = open(m, LoginPasswardActivity.class);
        int go = R.id.login_submit_btn, name = R.id.login_username_et, pass = R.id.login_password_et;
        assertEquals("请输入正确的手机号", submit(login, go, name, "1391234"));
        assertEquals("请输入正确的密码", submit(login, go, name, user.getUsername(), pass, "12345"));
        // The username typed in the previous step stays in its field, so only the password changes
        // here; the return value is not checked because the refusal shows as a dialog.
        submit(login, go, pass, "wrong12");
        assertEquals("用户名或密码错误", refusal());
        assertFalse(PoliceApplication.isLogin(app));
        submit(login, go, pass, "secret1");
        assertEquals("登录成功", awaitToast(login));
        assertSignedIn(user);
        assertEquals("已登录", banner());
        login.findViewById(R.id.login_regist_btn).performClick();
        nextStarted(login, RegistActivity.class);
    }

    private static String awaitToast(Activity a) {
        // Finishing is the sign that the request succeeded; reading the toast before that could
        // return a validation toast from an earlier step.
        await(a::isFinishing);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void register() throws Exception {
        PoliceServer s = server();
        PoliceApplication.logout(app);
        MainActivity m = main();
        m.findViewById(R.id.main_fragment_auth_btn).performClick();
        LoginPasswardActivity login = open(m, LoginPasswardActivity.class);
        login.findViewById(R.id.login_regist_btn).performClick();
        RegistActivity reg = open(login, RegistActivity.class);
        int code = R.id.regist_get_verify_code_btn, go = R.id.regist_submit_btn;
        // Pads the account count to seven digits behind a four-digit prefix, giving an 11-digit
        // number; with 12 accounts it is 13680000012.
        String user = String.format("1368%07d", s.accounts().size());
        assertEquals("请输入正确的手机号", submit(reg, code, R.id.regist_username_et, "2370000000"));
        submit(reg, code, R.id.regist_username_et, user);
        await(() -> !reg.findViewById(code).isEnabled());
        // The countdown starts at 60 s. After 30 s of looper time the label reads 30 s, and after
        // 31 more (61 in all) the button is enabled again with its original label.
        assertEquals("60s", text(reg, code));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("30s", text(reg, code));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(reg.findViewById(code).isEnabled());
        assertEquals("获取验证码", text(reg, code));

        reg.findViewById(R.id.regist_look_agreement_btn).performClick();
        RegistAgreementActivity agreement = open(reg, RegistAgreementActivity.class);
        WebView web = agreement.findViewById(R.id.regist_agreement_webview);
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/server/agreement.html")), "UTF-8"),
                shadowOf(web).getLastLoadDataWithBaseURL().data);

        // Each submit adds one field, so the messages follow the order of the checks. A
        // 16-character ID number fails; the 18-character one passes, so the real name is checked
        // next, then the password, the confirmation and the agreement.
        assertEquals("请输入正确的身份证号码", submit(reg, go, R.id.regist_id_card_no_et, "1101051949123100"));
        assertEquals("请输入正确的真实姓名", submit(reg, go, R.id.regist_id_card_no_et, "11010519491231002X"));
        assertEquals("请输入正确的密码", submit(reg, go, R.id.regist_real_name_et, "李四"));
        assertEquals("两次输入的密码不一致", submit(reg, go, R.id.regist_input_password_et, "secret1"));
        assertEquals("请阅读并同意注册协议", submit(reg, go, R.id.regist_confirm_password_et, "secret1"));
        reg.findViewById(R.id.regist_agreement_btn).performClick();
        submit(reg, go, R.id.regist_verify_code_et, s.verifyCodeFor(user));
        assertEquals("注册成功，已登录", awaitToast(reg));
        assertTrue(login.isFinishing());
        assertFalse(m.isFinishing());
        LoginBean registered = PoliceApplication.getLoginBean(app);
        assertEquals("李四", registered.getRealname());
        assertSignedIn(registered);
        assertEquals("已登录", banner());
    }

    @Test
    public void changePassword() throws Exception {
        server();
        LoginBean user = signIn();
        MainActivity m = main();
        m.findViewById(R.id.main_password_btn).performClick();
        PasswordResetActivity reset = open(m, PasswordResetActivity.class);
        int go = R.id.reset_message_submit_btn, old = R.id.reset_message_original_password_et,
                now = R.id.reset_message_now_password_et, again = R.id.reset_message_confirm_password_et;
        // Again one field per step: the old password is checked first, then the new one, then the
        // confirmation; the mismatch needs all three filled.
        assertEquals("请输入正确的原密码", submit(reset, go, old, "12345"));
        assertEquals("请输入正确的新密码", submit(reset, go, old, "wrong12", now, "12345"));
        assertEquals("两次输入的密码不一致", submit(reset, go, now, "newpass1", again, "newpass2"));
        submit(reset, go, again, "newpass1");
        assertEquals("原密码错误", refusal());
        submit(reset, go, old, "secret1");
        assertEquals("密码修改成功", awaitToast(reset));

        PoliceApplication.logout(app);
        LoginPasswardActivity login = Robolectric.buildActivity(LoginPasswardActivity.class).setup().get();
        submit(login, R.id.login_submit_btn, R.id.login_username_et, user.getUsername(), R.id.login_password_et, "newpass1");
        awaitToast(login);
        assertSignedIn(user);
    }

    @Test
    public void invalidUserSignsOut() throws Exception {
        server();
        signIn();
        PoliceApplication.token = "expired";
        PasswordResetActivity reset = Robolectric.buildActivity(PasswordResetActivity.class).setup().get();
        submit(reset, R.id.reset_message_submit_btn, R.id.reset_message_original_password_et, "secret1",
                R.id.reset_message_now_password_et, "newpass1", R.id.reset_message_confirm_password_et, "newpass1");
        await(() -> shadowOf(reset).peekNextStartedActivity() != null);
        nextStarted(reset, LoginPasswardActivity.class);
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertSignedOut();

        signIn();
        // Both the persisted and the in-memory token are set to a value the server does not know.
        SpUtils.put(app, "SP_TOKEN_KEY", "unknown");
        PoliceApplication.token = "unknown";
        // Location permission and a current location are set so the call press gets as far as the
        // server instead of stopping at the permission or location checks.
        shadowOf(app).grantPermissions(PermissionConstants.LOCATION_PERMISSIONS);
        MainActivity m = main();
        PoliceApplication.currentLocation = "北京市东城区";
        m.findViewById(R.id.main_fragment_call_police_btn).performClick();
        await(() -> shadowOf(m).peekNextStartedActivity() != null);
        nextStarted(m, LoginPasswardActivity.class);
        assertSignedOut();
    }
}
