/*
 * Robolectric tests of the launch path. SplashActivity asks for LAUNCH_PERMISSIONS through
 * PermissionsActivity and checks the newest version with the server. It then opens the guide pages
 * on first install, or MainActivity two seconds after the version check. setUp and tearDown reset
 * the server's version flags to (false, false); update sets them to (true, false) for an offered
 * update and (true, true) for one whose cancellation finishes the app.
 */
package com.test.callpolice.ui;

import static com.test.callpolice.TestSupport.await;
import static com.test.callpolice.TestSupport.nextStarted;
import static com.test.callpolice.TestSupport.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.EdgeEffect;

import cn.jpush.android.api.JPushInterface;

import com.test.callpolice.R;
import com.test.callpolice.TestSupport;
import com.test.callpolice.base.PermissionConstants;
import com.test.callpolice.server.PoliceServer;
import com.test.callpolice.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEdgeEffect;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    private PoliceServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        server.setNewestVersion(false, false);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.setNewestVersion(false, false);
    }

    private SplashActivity splash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** The permission screen the splash opened, answered as the user did; its result goes back. */
    private void answerPermissions(SplashActivity splash, boolean grant) {
        // peek leaves the request queued for open() and keeps its intent, so the permission
        // screen's result can be returned to the splash.
        Intent request = shadowOf(splash).peekNextStartedActivityForResult().intent;
        PermissionsActivity perms = open(splash, PermissionsActivity.class);
        String[] wanted = PermissionConstants.LAUNCH_PERMISSIONS;
        assertEquals(wanted[0], shadowOf(perms).getLastRequestedPermission().requestedPermissions[0]);
        // Consumes the system's permission request, so later next-started checks do not see it.
        shadowOf(perms).getNextStartedActivity(); // the system's permission request
        // The array starts as zeros, which equal PERMISSION_GRANTED; a refusal fills it with
        // PERMISSION_DENIED instead.
        int[] results = new int[wanted.length];
        if (grant) {
            shadowOf(app).grantPermissions(wanted);
        } else {
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        perms.onRequestPermissionsResult(0, wanted, results);
        if (!grant) {
            // A refusal shows a dialog, and its negative button finishes the permission screen.
            button(DialogInterface.BUTTON_NEGATIVE);
        }
        assertTrue(perms.isFinishing());
        // The permission screen's result code goes back to the splash as its activity result.
        shadowOf(splash).receiveResult(request, shadowOf(perms).getResultCode(), null);
    }

    private static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog awaitDialog() {
        // Waits until an AlertDialog is actually showing, because the version check answers
        // asynchronously.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** After the version check, the main screen opens 2 s later (not before). */
    private static void awaitMainAfterDelay(Activity splash) {
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Nothing has started right after the check; only after two more seconds does MainActivity
        // open and the splash finish.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        nextStarted(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
    }

    /** Robolectric turns edge effects off; a device's glow lets a pull past the last page show. */
    @Implements(EdgeEffect.class)
    public static class GlowingEdgeEffect extends ShadowEdgeEffect {
        @Implementation
        @Override
        protected int getCurrentEdgeEffectBehavior() {
            return 0; // EdgeEffect.TYPE_GLOW
        }
    }

    @Test
    @Config(shadows = GlowingEdgeEffect.class)
    public void permissionsGuideThenMain() {
        // A refused first launch finishes the splash without going on.
        SplashActivity denied = splash();
        answerPermissions(denied, false);
        assertTrue(denied.isFinishing());

        SplashActivity first = splash();
        answerPermissions(first, true);
        await(() -> shadowOf(first).peekNextStartedActivity() != null);
        // After the grant, the JPush registration id is saved as the alias in the jpush
        // preferences.
        assertEquals(JPushInterface.getRegistrationID(app),
                app.getSharedPreferences("jpush", 0).getString("alias", null));
        StudyAppActivity guide = open(first, StudyAppActivity.class);
        assertTrue(first.isFinishing());
        ViewPager pager = guide.findViewById(R.id.studyapp_view_viewpager);
        // The adapter is set asynchronously; the guide has three pages.
        await(() -> pager.getAdapter() != null);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        guide.findViewById(R.id.study_app_layout_3_go_btn).performClick();
        nextStarted(guide, MainActivity.class);
        // Leaving the guide clears the first-install flag; it is set again to test the drag exit.
        assertFalse((Boolean) SpUtils.get(app, "SP_IS_FIRST_INSTALL", true));
        // a finger dragged past the last page leaves too
        SpUtils.putBoolean(app, "SP_IS_FIRST_INSTALL", true);
        // Four events 20 ms apart: down at x=300, moves at 200 and 100, and up at 0, a leftward
        // drag past the last page.
        for (int i = 0, x = 300; i < 4; i++, x -= 100) {
            pager.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        nextStarted(guide, MainActivity.class);
        assertFalse((Boolean) SpUtils.get(app, "SP_IS_FIRST_INSTALL", true));

        // With the first-install flag now false, a new splash skips the guide and opens main after
        // the delay.
        awaitMainAfterDelay(splash());
    }

    @Test
    public void update() {
        shadowOf(app).grantPermissions(PermissionConstants.LAUNCH_PERMISSIONS);
        // An offered update: the positive button opens the market details link for the package and
        // finishes the splash.
        server.setNewestVersion(true, false);
        SplashActivity confirmed = splash();
        awaitDialog();
        button(DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(confirmed).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.test.callpolice", market.getDataString());
        assertTrue(confirmed.isFinishing());

        SplashActivity cancelled = splash();
        awaitDialog();
        // Cancelling an optional update continues to main after the usual delay.
        button(DialogInterface.BUTTON_NEGATIVE);
        awaitMainAfterDelay(cancelled);

        // A forced update: cancelling finishes the splash and starts nothing.
        server.setNewestVersion(true, true);
        SplashActivity forced = splash();
        awaitDialog();
        button(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(forced.isFinishing());
        assertNull(shadowOf(forced).getNextStartedActivity());
    }
}
