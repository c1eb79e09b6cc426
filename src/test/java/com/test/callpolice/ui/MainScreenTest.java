/*
 * Checks the main screen's tabs, home page, news lists, nearby and consult screens and location
 * handling against the PoliceServer started in setUp, with every test starting signed out. Helpers
 * find an InformationFragment's list by its category argument, read row ids past the header row,
 * simulate pull gestures and open a row's detail screen. Expected id ranges come from the server's
 * news, which the information list pages ten at a time.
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
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.test.callpolice.R;
import com.test.callpolice.TestSupport;
import com.test.callpolice.base.AppConstants;
import com.test.callpolice.base.AppManager;
import com.test.callpolice.base.PermissionConstants;
import com.test.callpolice.base.PoliceApplication;
import com.test.callpolice.net.response.MessageBean;
import com.test.callpolice.ui.fragment.InformationFragment;
import com.test.callpolice.ui.fragment.MainFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String NOTICE1 = "关于春节期间加强安全防范的通告", NOTICE2 = "悬赏通告：征集盗窃案件线索";

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        // Clearing the token makes each test start signed out unless it calls signIn.
        PoliceApplication.token = null;
    }

    @After
    public void tearDown() {
        // location turns this static flag on, and static state outlives the test, so it is reset
        // after each one.
        AppConstants.isTangshanOnly = false;
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idles the main looper so work posted by the click runs before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts of both views of a notice switcher (Robolectric's ViewAnimator shadow counts apart). */
    private static String shown(Activity a, int switcher) {
        TextSwitcher s = a.findViewById(switcher);
        // Both children are joined because either may be the one on screen; callers check with
        // contains.
        return ((TextView) s.getChildAt(0)).getText() + "|" + ((TextView) s.getChildAt(1)).getText();
    }

    /** The news list of category (2 when the fragment has no argument). */
    private static PullToRefreshListView list(FragmentActivity a, int category) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof InformationFragment
                    && (f.getArguments() == null ? 2 : f.getArguments().getInt("JUMP_KEY_NEWS_CATEGORY_ID")) == category) {
                return f.getView().findViewById(R.id.message_fragment_listview);
            }
        }
        throw new AssertionError("no list " + category);
    }

    /** The ids of the rows shown (after the header row). */
    private static List<Long> ids(PullToRefreshListView list) {
        ListView rows = list.getRefreshableView();
        List<Long> ids = new ArrayList<>();
        // Index 0 is the header row, so ids start at 1; a list with no adapter yet gives an empty
        // result.
        for (int i = 1; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
            ids.add(((MessageBean) rows.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    /** The text of the list's header row. */
    private static String header(PullToRefreshListView list) {
        ListView rows = list.getRefreshableView();
        // Position 0 of the adapter is the header view.
        return ((TextView) rows.getAdapter().getView(0, null, rows)).getText().toString();
    }

    private static List<Long> range(long from, long to) {
        List<Long> ids = new ArrayList<>();
        // Both ends are included: range(4, 13) holds ten ids.
        for (long id = from; id <= to; id++) {
            ids.add(id);
        }
        return ids;
    }

    /** A drag of dy px on the list, scrolled first to the edge it starts from. */
    private static void pull(PullToRefreshListView list, int dy) {
        ListView rows = list.getRefreshableView();
        for (int i = 0; i < 10; i++) {
            // Ten scrolls of a full height toward the start edge: up for a downward drag
            // (refresh), down for an upward one (load more).
            rows.scrollListBy(dy > 0 ? -rows.getHeight() : rows.getHeight());
        }
        // Lets scrolling settle before the touch sequence.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long t = SystemClock.uptimeMillis();
        // Down at y 200, a move by dy and an up at the same point, all with one timestamp; with dy
        // -200 the finger ends at y 0.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 200 + dy, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 200 + dy, 0));
    }

    /** Opens the detail of the row at position and checks that it shows that message. */
    private static void openRow(FragmentActivity a, PullToRefreshListView list, int position, String content) {
        list.getRefreshableView().performItemClick(null, position, 0);
        Intent intent = shadowOf(a).peekNextStartedActivity();
        // Adapter positions count the header, so position p maps to ids index p - 1: position 1
        // opens the first row's id.
        assertEquals(ids(list).get(position - 1).longValue(), intent.getLongExtra("JUMP_KEY_MESSAGE_DETIAL_ID", 0));
        MessageDetailActivity detail = open(a, MessageDetailActivity.class);
        await(() -> content.equals(text(detail, R.id.message_detail_content_tv)));
        assertEquals("资讯详情", text(detail, R.id.title_tv));
    }

    @Test
    public void tabs() throws Exception {
        TestSupport.signIn();
        MainActivity main = main();
        ViewPager pager = main.findViewById(R.id.main_view_pager);
        await(() -> shown(main, R.id.main_fragment_wanted_notice_ts).contains(NOTICE1));
        // Before their tabs are shown, neither list has an adapter, so no news has been loaded.
        assertNull(list(main, 2).getRefreshableView().getAdapter());
        assertNull(list(main, 3).getRefreshableView().getAdapter());

        click(main, R.id.main_tab_information_rb);
        assertEquals(1, pager.getCurrentItem());
        // The first page holds ten ids, 4 through 13.
        await(() -> ids(list(main, 2)).equals(range(4, 13)));
        main.switchToConvenient();
        assertTrue(((Checkable) main.findViewById(R.id.main_tab_convenient_rb)).isChecked());
        // The convenient page lists category 3, ids 16 to 18.
        await(() -> ids(list(main, 3)).equals(range(16, 18)));
        main.switchToInformation();
        assertTrue(((Checkable) main.findViewById(R.id.main_tab_information_rb)).isChecked());

        // Closing all activities must leave the main screen running.
        AppManager.finishAllActivities();
        assertFalse(main.isFinishing());
        // Signed in, the password button is visible; home checks that it is hidden when signed
        // out.
        assertTrue(main.findViewById(R.id.main_password_btn).isShown());
        click(main, R.id.main_password_btn);
        nextStarted(main, PasswordResetActivity.class);
    }

    @Test
    public void home() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ViewPager pager = main.findViewById(R.id.main_view_pager);
        await(() -> shown(main, R.id.main_fragment_wanted_notice_2_ts).contains(NOTICE2));
        assertTrue(shown(main, R.id.main_fragment_wanted_notice_ts).contains(NOTICE1));
        assertEquals("未登录", text(main, R.id.main_fragment_auth_tv));
        assertFalse(main.findViewById(R.id.main_password_btn).isShown());
        click(main, R.id.main_fragment_auth_btn);
        nextStarted(main, LoginPasswardActivity.class);
        click(main, R.id.main_fragment_report_btn);
        // Report needs sign-in, so while signed out it opens the sign-in screen.
        nextStarted(main, LoginPasswardActivity.class);
        click(main, R.id.main_fragment_title_right_btn);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The top-right button opens the dialler with number 110 rather than placing the call.
        assertEquals("tel:110", dial.getDataString());
        click(main, R.id.main_fragment_convenient_btn);
        assertEquals(2, pager.getCurrentItem());
        // The second notice switcher leads to the information page at index 1.
        click(main, R.id.main_fragment_wanted_notice_2_ts);
        assertEquals(1, pager.getCurrentItem());

        // the home page's view is made again, as a pager does with a far page
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment page = fm.getFragments().stream().filter(f -> f instanceof MainFragment).findFirst().get();
        for (int i = 0; i < 2; i++) {
            fm.beginTransaction().detach(page).commitNow();
            fm.beginTransaction().attach(page).commitNow();
        }
        TestSupport.signIn();
        controller.pause().resume();
        assertEquals("已登录", text(main, R.id.main_fragment_auth_tv));
        click(main, R.id.main_fragment_report_btn);
        nextStarted(main, ReportActivity.class);

        // The notices rotate: later the first switcher shows the second notice and the second
        // switcher a third one.
        await(() -> shown(main, R.id.main_fragment_wanted_notice_ts).contains(NOTICE2));
        assertTrue(shown(main, R.id.main_fragment_wanted_notice_2_ts).contains("关于开展电信诈骗防范宣传的通告"));
    }

    @Test
    public void informationList() throws Exception {
        MainActivity main = main();
        click(main, R.id.main_tab_information_rb);
        PullToRefreshListView list = list(main, 2);
        await(() -> ids(list).size() == 10);
        pull(list, -200);
        // One upward pull loads two more rows, giving ids 4 through 15; a second pull finds
        // nothing more, shows the toast and keeps 12 rows.
        await(() -> ids(list).equals(range(4, 15)));
        pull(list, -200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
        assertEquals(12, ids(list).size());
        // a refresh empties the list at once; a failed one ends and leaves it empty
        System.setProperty("callpolice.server", "http://localhost:1/");
        pull(list, 200);
        // The refresh ends with the header back at its pull label and the list left empty.
        await(() -> header(list).equals("下拉刷新"));
        assertTrue(ids(list).isEmpty());
        // With the server set up again, the next refresh reloads the first page.
        TestSupport.server();
        pull(list, 200);
        await(() -> ids(list).equals(range(4, 13)));
        openRow(main, list, 1, "遇到紧急情况，在首页点击报警按钮，即可与值班民警文字、语音、视频交流。");

        // No message has id 999, so the detail screen must show the not-found dialog.
        Intent missing = new Intent(RuntimeEnvironment.getApplication(), MessageDetailActivity.class)
                .putExtra("JUMP_KEY_MESSAGE_DETIAL_ID", 999L);
        Robolectric.buildActivity(MessageDetailActivity.class, missing).setup();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && TestSupport.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("该资讯不存在"));
    }

    @Test
    public void nearByAndConsult() {
        MainActivity main = main();
        click(main, R.id.main_fragment_notice_btn);
        NearByActivity near = open(main, NearByActivity.class);
        assertEquals("附近警务", text(near, R.id.title_tv));
        PullToRefreshListView list = list(near, 4);
        // Category 4 holds ids 19 to 21; position 3 opens id 21.
        await(() -> ids(list).equals(range(19, 21)));
        openRow(near, list, 3, "地址：环城南路6号。工作日 9:00-17:00。");

        click(main, R.id.main_fragment_consult_btn);
        BusinessConsultActivity consult = open(main, BusinessConsultActivity.class);
        assertEquals("业务咨询", text(consult, R.id.title_tv));
        // Consult lists category 5, ids 22 to 24.
        await(() -> ids(list(consult, 5)).equals(range(22, 24)));
    }

    @Test
    public void location() throws Exception {
        TestSupport.signIn();
        // Turns on the region restriction checked by the report button.
        AppConstants.isTangshanOnly = true;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionConstants.LOCATION_PERMISSIONS);
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // No fix has arrived yet, so no location is set.
        assertNull(PoliceApplication.currentLocation);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.63);
        fix.setLongitude(118.18);
        fix.setTime(1);
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // With no geocoder result, the location is kept as the latitude and longitude joined by a
        // comma.
        assertEquals("39.63,118.18", PoliceApplication.currentLocation);
        click(main, R.id.main_fragment_report_btn);
        // Coordinates alone do not pass the region check, so report is refused and nothing starts.
        assertEquals("本服务仅限唐山地区使用", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, "河北省唐山市路北区");
        shadowOf(main.geocoder).setFromLocation(Arrays.asList(address));
        // The resume picks up the geocoder's address line, which lies in the region, so report now
        // opens.
        controller.pause().resume();
        assertEquals("河北省唐山市路北区", PoliceApplication.currentLocation);
        click(main, R.id.main_fragment_report_btn);
        nextStarted(main, ReportActivity.class);
    }
}
