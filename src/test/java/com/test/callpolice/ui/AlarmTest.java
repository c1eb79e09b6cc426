/*
 * Exercises raising an alarm from the main screen's call button and from the fast-call buttons of
 * content screens. Each test checks what the PoliceServer records and which screen each press
 * opens. A tap creates an alarm or reopens the open one in the chat, and a long press goes through
 * the video recorder. Each press first requires sign-in, location permission (plus record
 * permission for the long press) and a known location. The static helpers read started intents and
 * alarm ids and grant permissions.
 */
package com.test.callpolice.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.test.callpolice.R;
import com.test.callpolice.TestSupport;
import com.test.callpolice.base.PermissionConstants;
import com.test.callpolice.base.PoliceApplication;
import com.test.callpolice.net.response.LoginBean;
import com.test.callpolice.server.PoliceServer;
import com.test.callpolice.ui.view.SendView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    static final String ADDRESS = "北京市东城区";

    /** The next started activity, once the server answered. */
    static Intent started(Activity from, Class<?> expected) {
        TestSupport.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return TestSupport.nextStarted(from, expected);
    }

    static long alarmId(Intent chat) {
        // Defaults to 0 when the intent carries no alarm id.
        return chat.getLongExtra("JUMP_KEY_POLICE_CHAT_ALARM_ID", 0);
    }

    static Map<String, Object> lastAlarm(PoliceServer server) {
        // The newest alarm is the last element; an empty list makes get(-1) throw.
        return server.alarms().get(server.alarms().size() - 1);
    }

    static void grant(String[]... groups) {
        for (String[] g : groups) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(g);
    }

    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void asked(Activity from, String[] permissions) {
        // Consumes the next started intent, so a second asked on the same screen checks the press
        // after it.
        assertArrayEquals(permissions, TestSupport.nextStarted(from, PermissionsActivity.class).getStringArrayExtra(PermissionsActivity.EXTRA_PERMISSIONS));
    }

    static View callButton() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.await(() -> main.findViewById(R.id.main_fragment_call_police_btn) != null);
        return main.findViewById(R.id.main_fragment_call_police_btn);
    }

    @Test
    public void oneTapOpensTheAlarmsChat() throws Exception {
        PoliceServer server = TestSupport.server();
        LoginBean user = TestSupport.signIn();
        grant(PermissionConstants.LOCATION_PERMISSIONS);
        View call = callButton();
        Activity main = (Activity) call.getContext();
        PoliceApplication.currentLocation = ADDRESS;
        call.performClick();
        Intent chat = started(main, PoliceChatActivity.class);
        long id = alarmId(chat);
        // The chat type extra is true for a newly created alarm and false when the open one is
        // reopened, as the second press shows.
        assertTrue(chat.getBooleanExtra("JUMP_KEY_POLICE_CHAT_TYPE", false));
        Map<String, Object> alarm = lastAlarm(server);
        assertEquals(id, alarm.get("id"));
        assertEquals(user.getUsername(), alarm.get("username"));
        assertEquals(ADDRESS, alarm.get("alarmLocation"));
        call.performClick();
        chat = started(main, PoliceChatActivity.class);
        assertEquals(id, alarmId(chat));
        assertFalse(chat.getBooleanExtra("JUMP_KEY_POLICE_CHAT_TYPE", true));
        // the fast-call button of the content screens: reopens the open alarm, else makes one
        for (Class<? extends Activity> c : new Class[]{MessageDetailActivity.class, NearByActivity.class, BusinessConsultActivity.class}) {
            Activity screen = Robolectric.buildActivity(c, new Intent().putExtra("JUMP_KEY_MESSAGE_DETIAL_ID", 1L)).setup().get();
            screen.findViewById(R.id.fast_call_police_fab).performClick();
            assertEquals(id, alarmId(started(screen, PoliceChatActivity.class)));
        }
        // Once the server closes that alarm, the next press creates a new one, flagged as new.
        server.closeAlarm(id);
        Activity near = Robolectric.buildActivity(NearByActivity.class).setup().get();
        near.findViewById(R.id.fast_call_police_fab).performClick();
        chat = started(near, PoliceChatActivity.class);
        assertEquals(lastAlarm(server).get("id"), alarmId(chat));
        assertNotEquals(id, alarmId(chat));
        assertTrue(chat.getBooleanExtra("JUMP_KEY_POLICE_CHAT_TYPE", false));
    }

    @Test
    public void alarmNeedsSignInPermissionsAndLocation() throws Exception {
        TestSupport.server();
        PoliceApplication.logout(RuntimeEnvironment.getApplication());
        View call = callButton();
        Activity main = (Activity) call.getContext();
        Activity near = Robolectric.buildActivity(NearByActivity.class).setup().get();
        View fab = near.findViewById(R.id.fast_call_police_fab);
        // presses[i] belongs to a view on from[i], so the started screen is looked up on the
        // activity that owns the pressed view.
        Runnable[] presses = {call::performClick, call::performLongClick, fab::performClick};
        Activity[] from = {main, main, near};
        // Signed out, every press goes to sign-in before any permission is checked.
        for (int i = 0; i < 3; i++) {
            presses[i].run();
            TestSupport.nextStarted(from[i], LoginPasswardActivity.class);
        }
        TestSupport.signIn();
        // Signed in without location permission, every press asks for it and shows the permission
        // toast.
        for (int i = 0; i < 3; i++) {
            presses[i].run();
            asked(from[i], PermissionConstants.LOCATION_PERMISSIONS);
            assertEquals("请开启定位权限", ShadowToast.getTextOfLatestToast());
        }
        grant(PermissionConstants.LOCATION_PERMISSIONS);
        // With location granted, the long press still needs the recording permissions.
        call.performLongClick();
        asked(main, PermissionConstants.RECORD_PERMISSIONS);
        grant(PermissionConstants.RECORD_PERMISSIONS);
        for (Runnable press : presses) {
            // Clearing toasts first keeps an earlier toast from satisfying the check for this
            // press.
            ShadowToast.reset();
            press.run();
            assertEquals("正在定位，请稍候", ShadowToast.getTextOfLatestToast());
        }
        // Without a known location the main screen started nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        // a token the server does not know: signed out
        PoliceApplication.currentLocation = ADDRESS;
        // With a location set, the press reaches the server, which rejects this token; the app
        // opens sign-in and clears the session.
        PoliceApplication.token = "gone";
        fab.performClick();
        started(near, LoginPasswardActivity.class);
        assertFalse(PoliceApplication.isLogin(near));
    }

    @Test
    public void videoAlarmRecordsAndSendsTheClip() throws Exception {
        PoliceServer server = TestSupport.server();
        TestSupport.signIn();
        grant(PermissionConstants.LOCATION_PERMISSIONS, PermissionConstants.RECORD_PERMISSIONS);
        View call = callButton();
        PoliceApplication.currentLocation = ADDRESS;
        call.performLongClick();
        Intent intent = TestSupport.nextStarted((Activity) call.getContext(), VideoRecorder2Activity.class);
        VideoRecorder2Activity recorder = Robolectric.buildActivity(VideoRecorder2Activity.class, intent).setup().get();
        View press = recorder.findViewById(R.id.main_press_control);
        SendView send = recorder.findViewById(R.id.view_send);
        // The recorder's surface callbacks are told the surface exists, so it can set up recording
        // before the button is pressed.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) recorder.findViewById(R.id.main_surface_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
        idle(250);
        // A click this soon is refused as too short and leaves the stop button hidden.
        press.performClick();
        assertEquals("时间太短", ShadowToast.getTextOfLatestToast());
        assertFalse(send.stopButton.isShown());
        // Two clicks 700 ms apart make a clip long enough for the stop button to appear.
        press.performClick();
        idle(700);
        press.performClick();
        assertTrue(send.stopButton.isShown());
        // The player reports 4200 ms and the chat receives 5 seconds, so the length is not rounded
        // to the nearest second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4200, 0));
        send.stopButton.performClick();
        Intent chat = started(recorder, PoliceChatActivity.class);
        assertTrue(recorder.isFinishing());
        assertEquals(lastAlarm(server).get("id"), alarmId(chat));
        assertEquals(5, chat.getIntExtra("RESULT_CHAT_VIDEO_DURATION", 0));
        File clip = new File(chat.getStringExtra("RESULT_CHAT_VIDEO_PATH"));
        // The clip file gets one byte of content before the chat screen sends it.
        Files.write(clip.toPath(), new byte[]{1});
        List<String> officerGot = new Vector<>();
        PoliceChatTest.officer(server, alarmId(chat), officerGot);
        Robolectric.buildActivity(PoliceChatActivity.class, chat).setup();
        // Opening the chat sends the clip; the test waits until a received message mentions video.
        TestSupport.await(() -> officerGot.stream().anyMatch(m -> m.contains("\"video\"")));
        Map<String, Object> file = server.files().get(server.files().size() - 1);
        // The server's file record keeps the 5-second length and the clip's file name.
        assertEquals(5L, file.get("duration"));
        assertEquals(clip.getName(), file.get("name"));
    }
}
