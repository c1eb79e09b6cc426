/*
 * Robolectric tests of the report form against a PoliceServer. reportFromHome opens the form from
 * the main screen, shows the real-name block filling and clearing, and follows the order in which
 * submit names missing fields. It fills the place from the last known GPS fix and the time from a
 * date and time dialog, then checks each stored field of the report. attachments covers the
 * permission screen, picking pictures and a video, their uploads and viewing them; voice covers
 * press-to-record, its upload, playback toggling and deletion. callNowAndBack checks the dial and
 * back buttons; submit, text, open, nextStarted and await are static helpers from TestSupport and
 * AccountTest.
 */
package com.test.callpolice.ui;

import static com.test.callpolice.TestSupport.*;
import static com.test.callpolice.ui.AccountTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.graphics.drawable.AnimationDrawable;
import android.location.*;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.test.callpolice.R;
import com.test.callpolice.base.*;
import com.test.callpolice.net.response.LoginBean;
import com.test.callpolice.server.PoliceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    /**
     * The application whose shadow grants permissions for the activities under test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static ReportActivity report() {
        // setup takes the form through resume, so its views and listeners are ready.
        return Robolectric.buildActivity(ReportActivity.class).setup().get();
    }

    private static Map<String, Object> last(List<Map<String, Object>> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void reportFromHome() throws Exception {
        PoliceServer s = server();
        LoginBean user = signIn();
        // Location permissions are granted before the form opens, so its place button can read the
        // last known fix.
        shadowOf(app).grantPermissions(PermissionConstants.LOCATION_PERMISSIONS);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.findViewById(R.id.main_fragment_report_btn).performClick();
        ReportActivity r = open(m, ReportActivity.class);
        View info = r.findViewById(R.id.report_real_info_layout);
        // Real name shows the signed-in user's name and phone; anonymous hides the block and
        // clears both fields to empty.
        r.findViewById(R.id.report_real_name_yes_rb).performClick();
        assertTrue(info.isShown());
        assertEquals(user.getRealname(), text(r, R.id.report_reporter_tv));
        assertEquals(user.getUsername(), text(r, R.id.report_reporter_phone_tv));
        r.findViewById(R.id.report_real_name_no_rb).performClick();
        assertFalse(info.isShown());
        assertEquals("", text(r, R.id.report_reporter_tv) + text(r, R.id.report_reporter_phone_tv));
        r.findViewById(R.id.report_real_name_yes_rb).performClick();

        // Each submit with a field missing returns the toast for the first missing one, in the
        // order target, place, time, content.
        int go = R.id.report_submit_btn;
        assertEquals("请输入举报对象", submit(r, go));
        assertEquals("请输入发生地点", submit(r, go, R.id.report_report_target_et, "某商店"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.5);
        fix.setLongitude(116.25);
        fix.setTime(1);
        // The place button formats this fix as "39.5,116.25" and also stores it in
        // PoliceApplication.currentLocation.
        shadowOf((LocationManager) r.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        r.findViewById(R.id.report_get_place_btn).performClick();
        assertEquals("39.5,116.25", text(r, R.id.report_matter_place_et));
        assertEquals("39.5,116.25", PoliceApplication.currentLocation);
        assertEquals("请选择发生时间", submit(r, go));
        r.findViewById(R.id.report_matter_time_tv).performClick();
        // DatePicker months count from zero, so month 4 shows as 05; hour 9 and minute 5 show as
        // 09:05.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) d.findViewById(R.id.dialog_select_date_datePicker)).updateDate(2024, 4, 3);
        ((TimePicker) d.findViewById(R.id.dialog_select_date_timePicker)).setHour(9);
        ((TimePicker) d.findViewById(R.id.dialog_select_date_timePicker)).setMinute(5);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the dialog's positive click has updated the time field before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2024-05-03 09:05", text(r, R.id.report_matter_time_tv));
        assertEquals("请输入举报内容", submit(r, go));
        submit(r, go, R.id.report_report_content_et, "夜间噪音扰民");
        await(r::isFinishing);
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
        Map<String, Object> kept = last(s.reports());
        // The stored report's values, in the map's order: username, 1 for real name, target,
        // place, time, content, then three empty attachment lists.
        assertEquals(asList(user.getUsername(), 1, "某商店", "39.5,116.25", "2024-05-03 09:05", "夜间噪音扰民", asList(), asList(), asList()),
                asList(kept.values().toArray()));
    }

    /** Taps a grid cell as the user would. */
    private static void tap(ReportActivity r, int grid, int position) {
        GridView g = r.findViewById(grid);
        // Passes no view; the position also serves as the item id.
        g.performItemClick(null, position, position);
    }

    private static File file(Context c, String name) throws IOException {
        File f = new File(c.getCacheDir(), name);
        // Each file holds its own name as bytes, so the upload of v.mp4 can be checked by its
        // content.
        Files.write(f.toPath(), name.getBytes());
        return f;
    }

    /** Answers the picker r started with the given Uris. */
    private static void pick(ReportActivity r, String type, Uri first, Uri... more) {
        // The picker must be ACTION_GET_CONTENT with the given MIME type; with extra Uris a
        // ClipData of the first Uri and more[0] is returned, and any further Uris are not added.
        ShadowActivity.IntentForResult asked = shadowOf(r).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        assertEquals(type, asked.intent.getType());
        Intent data = new Intent().setData(first);
        if (more.length > 0) {
            data.setClipData(ClipData.newRawUri(null, first));
            data.getClipData().addItem(new ClipData.Item(more[0]));
        }
        shadowOf(r).receiveResult(asked.intent, ReportActivity.RESULT_OK, data);
    }

    private static void assertViews(ReportActivity r, File f, String type) {
        // Viewing an attachment starts ACTION_VIEW with the file's Uri and the given MIME type.
        Intent view = shadowOf(r).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(f), view.getData());
        assertEquals(type, view.getType());
    }

    @Test
    public void attachments() throws Exception {
        PoliceServer s = server();
        signIn();
        ReportActivity r = report();
        GridView images = r.findViewById(R.id.report_upload_img_gv), video = r.findViewById(R.id.report_upload_video_gv);
        // Without permissions, the first cell opens PermissionsActivity asking for
        // MEDIA_PERMISSIONS.
        tap(r, R.id.report_upload_img_gv, 0);
        assertArrayEquals(PermissionConstants.MEDIA_PERMISSIONS,
                nextStarted(r, PermissionsActivity.class).getStringArrayExtra(PermissionsActivity.EXTRA_PERMISSIONS));
        shadowOf(app).grantPermissions(PermissionConstants.MEDIA_PERMISSIONS);
        tap(r, R.id.report_upload_img_gv, 0);
        File a = file(r, "a.jpg"), b = file(r, "b.png"), v = file(r, "v.mp4");
        pick(r, "image/*", Uri.fromFile(a), Uri.fromFile(b));
        // After two pictures are picked the grid shows three cells; the two newest server files
        // are a.jpg then b.png.
        await(() -> images.getAdapter().getCount() == 3);
        List<Map<String, Object>> files = s.files();
        Map<String, Object> fa = files.get(files.size() - 2), fb = last(files);
        assertEquals(asList("a.jpg", "image", "b.png", "image"), asList(fa.get("name"), fa.get("type"), fb.get("name"), fb.get("type")));
        tap(r, R.id.report_upload_img_gv, 1);
        assertViews(r, b, "image/*");

        // Media reports 4200 ms, stored as a duration of 5, rounded up to whole seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(4200, 0));
        tap(r, R.id.report_upload_video_gv, 0);
        assertEquals("请选择10秒以内的视频", ShadowToast.getTextOfLatestToast());
        pick(r, "video/*", Uri.fromFile(v));
        // The video grid's first item is set once the upload finishes, and the grid still has one
        // cell.
        await(() -> video.getAdapter().getItem(0) != null);
        assertEquals(1, video.getAdapter().getCount());
        Map<String, Object> fv = last(s.files());
        assertEquals(asList("video", 5L, "v.mp4"), asList(fv.get("type"), fv.get("duration"), new String((byte[]) fv.get("bytes"))));
        tap(r, R.id.report_upload_video_gv, 0);
        assertViews(r, v, "video/*");

        submit(r, R.id.report_submit_btn, R.id.report_report_target_et, "某人", R.id.report_matter_place_et, "某地",
                R.id.report_matter_time_tv, "2024-05-03 09:05", R.id.report_report_content_et, "内容");
        await(r::isFinishing);
        Map<String, Object> kept = last(s.reports());
        // The report lists the pictures' media ids in pick order and the single video id.
        assertEquals(asList(fa.get("mediaId"), fb.get("mediaId")), kept.get("images"));
        assertEquals(asList(fv.get("mediaId")), kept.get("video"));
    }

    private static boolean heldByChild(ViewGroup g) throws Exception {
        // Reads the private mGroupFlags field by reflection and tests one bit, which is set while
        // the record button is pressed and clear after release.
        Field flags = ViewGroup.class.getDeclaredField("mGroupFlags");
        flags.setAccessible(true);
        return (flags.getInt(g) & 0x80000) != 0;
    }

    private static boolean animating(ReportActivity r) {
        ImageView iv = r.findViewById(R.id.report_play_voice_iv);
        // True only when the icon is an AnimationDrawable that is currently running.
        return iv.getDrawable() instanceof AnimationDrawable && ((AnimationDrawable) iv.getDrawable()).isRunning();
    }

    @Test
    public void voice() throws Exception {
        PoliceServer s = server();
        signIn();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ReportActivity r = report();
        // The file count before recording, so the voice upload shows as a new entry.
        int n = s.files().size();
        View record = r.findViewById(R.id.report_upload_audio_btn), done = r.findViewById(R.id.report_upload_audio_finish_layout);
        ViewGroup scroll = r.findViewById(R.id.report_scrollview);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(heldByChild(scroll));
        File recorded = new File(r.getAudioFilePath());
        // Bytes are written so the recorded file exists; a 1500 ms hold shows as 2'' and is stored
        // with a duration of 2.
        Files.write(recorded.toPath(), new byte[]{1, 2, 3});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertFalse(heldByChild(scroll));
        assertEquals("2''", text(r, R.id.report_upload_audio_finish_time_tv));
        assertTrue(done.isShown() && !record.isShown());
        await(() -> s.files().size() > n && "audio".equals(last(s.files()).get("type")));
        assertEquals(2L, last(s.files()).get("duration"));

        View play = r.findViewById(R.id.report_play_voice_btn);
        DataSource source = DataSource.toDataSource(recorded.getPath());
        // Registers a 2000 ms clip for the recorded path, so playback can run to completion.
        ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(2000, 0));
        // First click plays, second stops, third plays again; idling 3 s passes the 2 s clip, and
        // completion resets both the flag and the animation.
        play.performClick();
        assertTrue(r.isPlaying && animating(r));
        play.performClick();
        assertFalse(r.isPlaying || animating(r));
        play.performClick();
        assertTrue(animating(r));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(r.isPlaying || animating(r));
        // Preparing this source now throws, and the play attempt ends without playing or
        // animating.
        ShadowMediaPlayer.addException(source, new IOException("unreadable"));
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(r.isPlaying || animating(r));

        // Delete removes the file and brings back the record button, so the report is submitted
        // with no voices.
        r.findViewById(R.id.report_upload_audio_finish_delete_btn).performClick();
        assertFalse(recorded.exists());
        assertTrue(record.isShown() && !done.isShown());
        submit(r, R.id.report_submit_btn, R.id.report_report_target_et, "某人", R.id.report_matter_place_et, "某地",
                R.id.report_matter_time_tv, "2024-05-03 09:05", R.id.report_report_content_et, "内容");
        await(r::isFinishing);
        assertEquals(asList(), last(s.reports()).get("voices"));
    }

    @Test
    public void callNowAndBack() {
        ReportActivity r = report();
        // Call now starts ACTION_DIAL with tel:110.
        r.findViewById(R.id.report_call_now_btn).performClick();
        Intent dial = shadowOf(r).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:110", dial.getDataString());
        r.findViewById(R.id.title_left_btn).performClick();
        assertTrue(r.isFinishing());
    }
}
