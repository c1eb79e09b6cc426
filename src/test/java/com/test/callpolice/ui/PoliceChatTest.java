/*
 * Robolectric tests drive the police chat screen against a local PoliceServer. openChat creates an
 * alarm through the API and opens PoliceChatActivity on it. officer() joins the same chat room
 * over a WebSocket, so a test can answer as the officer and collect in got what the app pushes.
 * The main test walks through the queue notice, the choice of call type, text, voice, album,
 * camera and recorded video. It then checks that each media message reached the officer as a media
 * id the server holds, and reopens the chat to check its history and its closing by the server.
 * The other two tests cover refusals and validation, and the video player's loading dialog.
 */
package com.test.callpolice.ui;

import static com.test.callpolice.ui.AlarmTest.grant;
import static com.test.callpolice.ui.AlarmTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.test.callpolice.R;
import com.test.callpolice.TestSupport;
import com.test.callpolice.base.AppManager;
import com.test.callpolice.base.PermissionConstants;
import com.test.callpolice.net.ApiClient;
import com.test.callpolice.net.ApiService;
import com.test.callpolice.net.base.BaseParam;
import com.test.callpolice.net.request.PCallAdd;
import com.test.callpolice.net.response.ChatMess;
import com.test.callpolice.server.PoliceServer;
import com.test.callpolice.ui.view.SendView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

@RunWith(RobolectricTestRunner.class)
public class PoliceChatTest {
    /**
     * Set by openChat; officer tokens, stored files, messages and the alarm's closing all go
     * through it later in the same test.
     */
    private PoliceServer server;
    /**
     * A Vector because the WebSocket listener adds frames on OkHttp's thread while the test thread
     * reads the list inside await.
     */
    private final List<String> got = new Vector<>();
    /**
     * Kept so the test can take the first chat through pause, stop and destroy after its exit is
     * confirmed.
     */
    private ActivityController<PoliceChatActivity> shown;

    /** An officer seated in the alarm's room; what else reaches it goes to got. */
    static WebSocket officer(PoliceServer server, long alarmId, List<String> got) throws Exception {
        // Released by the server's reply to the history request rather than by onOpen, because
        // only that reply shows the socket is seated in the room.
        CountDownLatch open = new CountDownLatch(1);
        // The server's http URL gets the ws scheme by swapping its prefix, then carries an officer
        // token and the alarm id as the chat room.
        String url = server.url().replaceFirst("^http", "ws") + "ws?token=" + server.issueOfficerToken() + "&chatRoomId=" + alarmId;
        WebSocket ws = new OkHttpClient().newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket ws, String text) {
                // History replies serve only as the seated signal; every other frame goes into got
                // for later checks.
                if (text.contains("\"history\"")) open.countDown(); else got.add(text);
            }
        });
        // the server may seat it after the client's onOpen: its answer shows it seated
        ws.send("{\"messageType\":\"event\",\"systemType\":\"history\"}");
        // Fails the test if the officer is not seated within 30 seconds.
        assertTrue(open.await(30, TimeUnit.SECONDS));
        return ws;
    }

    /** The chat of a new alarm of a new user. */
    private PoliceChatActivity openChat() throws Exception {
        server = TestSupport.server();
        TestSupport.signIn();
        PCallAdd add = new PCallAdd();
        // Alarm type 1 is sent; addCall blocks for the response, whose alarm id becomes the chat's
        // room.
        add.setAlarmType(1);
        return chat(ApiClient.getInstance().create(ApiService.class).addCall(new BaseParam<>(add)).blockingFirst().getData().getAlarmId());
    }

    PoliceChatActivity chat(long alarmId) {
        // The intent carries the alarm id and a true type flag; setup takes the activity through
        // create, start and resume before it is returned.
        shown = Robolectric.buildActivity(PoliceChatActivity.class, new Intent()
                .putExtra("JUMP_KEY_POLICE_CHAT_ALARM_ID", alarmId).putExtra("JUMP_KEY_POLICE_CHAT_TYPE", true)).setup();
        return shown.get();
    }

    static View row(PoliceChatActivity chat, int position) {
        // No convertView is passed, so each call inflates and binds a new row for that position as
        // the ListView would.
        return chat.chatAdapter.getView(position, null, chat.listView);
    }

    static ChatMess last(PoliceChatActivity chat) {
        // The newest message; the welcome row sits at index 0, so in these tests the list is not
        // empty.
        return chat.chatMessages.get(chat.chatMessages.size() - 1);
    }

    static File file(Activity a, String name) throws Exception {
        // Three arbitrary bytes; only the file's existence and name matter to the code under test.
        return Files.write(new File(a.getCacheDir(), name).toPath(), new byte[]{1, 2, 3}).toFile();
    }

    static void touch(View v, int action) {
        // A touch at time 0 and coordinates 0,0 carrying only the given action, which is all the
        // press-to-talk listener is driven by here.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Waits until the row's picture is a decoded one, not the placeholder. */
    static void awaitPicture(View row) {
        ImageView iv = row.findViewById(R.id.chat_item_image_iv);
        // Polls until the drawable no longer comes from the media_image placeholder, then requires
        // a decoded BitmapDrawable.
        TestSupport.await(() -> shadowOf(iv.getDrawable()).getCreatedFromResId() != R.drawable.media_image);
        assertTrue(iv.getDrawable() instanceof BitmapDrawable);
    }

    /** Every text, voice, picture and video row shows its time. */
    static void assertTimes(PoliceChatActivity chat) {
        // Starts at 1 to skip the welcome row; event rows are skipped too, and each other row's
        // time must read as two digits, dash, two digits, space, then hh:mm.
        for (int i = 1; i < chat.chatMessages.size(); i++) {
            if (!chat.chatMessages.get(i).getMessageType().equals("event")) {
                TextView time = row(chat, i).findViewById(R.id.chat_item_time_tv);
                assertTrue(time.getText().toString().matches("\\d\\d-\\d\\d \\d\\d:\\d\\d"));
            }
        }
    }

    /**
     * Presses a button of the newest AlertDialog, then idles so work queued by the click has run
     * before the caller asserts.
     */
    static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(0);
    }

    @Test
    public void chatWithAnOfficer() throws Exception {
        PoliceChatActivity chat = openChat();
        long id = chat.alarmId;
        // The queue notice shows while no officer is in the room and hides once officer() has been
        // seated.
        TestSupport.await(() -> chat.queueTv.isShown());
        assertEquals("正在为您转接民警，请稍候…", chat.queueTv.getText().toString());
        WebSocket officer = officer(server, id, got);
        TestSupport.await(() -> !chat.queueTv.isShown());
        // The welcome row's call button sets the call type, and the server records the alarm's
        // category as 报警.
        row(chat, 0).findViewById(R.id.chat_welcome_call_btn).performClick();
        TestSupport.await(() -> chat.isCallTypeSelected);
        assertEquals("报警", AlarmTest.lastAlarm(server).get("category"));
        // text
        chat.switchBtn.performClick();
        chat.inputTextEt.setText(" 有人抢劫 ");
        chat.sendTextBtn.performClick();
        assertEquals("有人抢劫", last(chat).getMessage());
        TestSupport.await(() -> got.stream().anyMatch(m -> m.contains("有人抢劫")));
        // Owner 2 marks messages from the officer's side; the user's own messages carry owner 1,
        // as the reopened chat's check relies on.
        officer.send("{\"messageType\":\"text\",\"message\":\"民警已收到\"}");
        TestSupport.await(() -> "民警已收到".equals(last(chat).getMessage()));
        assertEquals(2, last(chat).getOwner());
        // press-to-talk voice
        grant(PermissionConstants.VIDEO_PERMISSIONS, PermissionConstants.ALBUM_PERMISSIONS);
        chat.switchBtn.performClick();
        touch(chat.pressSayBtn, MotionEvent.ACTION_DOWN);
        // Writes a byte to the recorder's output path so the note has content, and the 2000 ms
        // hold passes the minimum that chatRulesAndErrors shows a 500 ms hold fails.
        Files.write(Paths.get(chat.getAudioFilePath()), new byte[]{1});
        idle(2000);
        touch(chat.pressSayBtn, MotionEvent.ACTION_UP);
        assertEquals("audio", last(chat).getMessageType());
        // The voice row is captured now, while it is still last, to be clicked later.
        View voice = row(chat, chat.chatMessages.size() - 1);
        // album: a picture and a video
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(7500, 0));
        chat.imageBtn.performClick();
        assertEquals("请选择10秒以内的视频", ShadowToast.getTextOfLatestToast());
        Intent pick = shadowOf(chat).getNextStartedActivity();
        File picture = new File(chat.getCacheDir(), "a.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Two picked items: a real 4x4 PNG that can be decoded, and a three-byte file named as an
        // mp4.
        ClipData picked = ClipData.newRawUri("", Uri.fromFile(picture));
        picked.addItem(new ClipData.Item(Uri.fromFile(file(chat, "b.mp4"))));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, result);
        assertTrue(last(chat).getLocalFile().getPath().endsWith("a.png"));
        // camera photo
        chat.photoBtn.performClick();
        Intent shot = shadowOf(chat).getNextStartedActivity();
        // The camera writes to the EXTRA_OUTPUT Uri, so that Uri is given one byte and the result
        // data is null.
        shadowOf(chat.getContentResolver()).registerInputStream(shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT), new ByteArrayInputStream(new byte[]{4}));
        shadowOf(chat).receiveResult(shot, Activity.RESULT_OK, null);
        // recorded video
        chat.videoBtn.performClick();
        VideoRecorder2Activity recorder = TestSupport.open(chat, VideoRecorder2Activity.class);
        View press = recorder.findViewById(R.id.main_press_control);
        SendView send = recorder.findViewById(R.id.view_send);
        // a clip that runs to the end can be taken again
        press.performClick();
        idle(10100);
        send.startButton.performClick();
        press.performClick();
        idle(700);
        press.performClick();
        idle(0);
        assertTrue(send.stopButton.isShown());
        // The send view's bottom equals its parent's height, so it sits flush with the bottom of
        // the recorder.
        assertEquals(((View) send.getParent()).getHeight(), send.getBottom());
        send.stopButton.performClick();
        Intent clip = shadowOf(recorder).getResultIntent();
        // The recorder returns only a path, so a byte is written there before the chat receives
        // the result with the recorder's own result code.
        Files.write(Paths.get(clip.getStringExtra("RESULT_CHAT_VIDEO_PATH")), new byte[]{5});
        shadowOf(chat).receiveResult(recorder.getIntent(), shadowOf(recorder).getResultCode(), clip);
        // 8 matches the 7500 ms the media provider reports, rounded up to whole seconds.
        assertEquals(8, last(chat).getLocalFile().getDuration());
        // all reach the officer as uploaded media ids
        TestSupport.await(() -> got.size() >= 6);
        List<ChatMess> sent = got.stream().map(m -> new Gson().fromJson(m, ChatMess.class)).collect(Collectors.toList());
        assertEquals("[audio, image, image, text, video, video]", sent.stream().map(ChatMess::getMessageType).sorted().collect(Collectors.toList()).toString());
        for (ChatMess m : sent)
            assertTrue(m.getMessageType().equals("text") || server.files().stream().anyMatch(
                    f -> f.get("mediaId").equals(m.getMessage()) && f.get("type").equals(m.getMessageType())));
        // rows: the voice plays, the officer's video opens the player
        List<MediaPlayer> players = new Vector<>();
        // Collects each MediaPlayer created from now on, so the one made for the voice row can be
        // checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        voice.findViewById(R.id.chat_item_text_tv).performClick();
        idle(10);
        assertTrue(players.get(0).isPlaying());
        // Reuses a video id the app uploaded, so the officer's message points to a file the server
        // has.
        String video = sent.stream().filter(m -> m.getMessageType().equals("video")).findFirst().get().getMessage();
        officer.send("{\"messageType\":\"video\",\"message\":\"" + video + "\"}");
        TestSupport.await(() -> last(chat).getOwner() == 2 && video.equals(last(chat).getMessage()));
        row(chat, chat.chatMessages.size() - 1).findViewById(R.id.chat_item_image_iv).performClick();
        // Tapping the officer's video row opens VideoActivity with the URL ApiClient builds for
        // that id.
        assertEquals(ApiClient.getFileUrl(video), TestSupport.nextStarted(chat, VideoActivity.class).getStringExtra("JUMP_KEY_VIDEO_URL"));
        // the officer's picture is loaded from the server; every row shows its time
        Object png = server.files().stream().filter(f -> f.get("name").equals("a.png")).findFirst().get().get("mediaId");
        officer.send("{\"messageType\":\"image\",\"message\":\"" + png + "\"}");
        TestSupport.await(() -> last(chat).getOwner() == 2 && png.equals(last(chat).getMessage()));
        awaitPicture(row(chat, chat.chatMessages.size() - 1));
        assertTimes(chat);
        // title: a double tap goes up; phone dials 110; back asks first
        chat.titleRl.performClick();
        chat.titleRl.performClick();
        assertEquals("已回到顶部", ShadowToast.getTextOfLatestToast());
        chat.telCallBtn.performClick();
        assertEquals(Uri.parse("tel:110"), shadowOf(chat).getNextStartedActivity().getData());
        // Back asks first: the negative button keeps the chat, and the positive button after the
        // title's left button finishes it.
        chat.onBackPressed();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(chat.isFinishing());
        chat.findViewById(R.id.title_left_btn).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(chat.isFinishing());
        shown.pause().stop().destroy();
        // After destroy the activity is no longer listed in AppManager.activities.
        assertFalse(AppManager.activities.contains(chat));
        // reopened: the history after the welcome row; the status event closes it
        PoliceChatActivity again = chat(id);
        TestSupport.await(() -> again.chatMessages.size() > 1);
        assertEquals("welcome", again.chatMessages.get(0).getMessageType());
        assertEquals(server.messages(id).size() + 1, again.chatMessages.size());
        assertEquals("有人抢劫", again.chatMessages.get(1).getMessage());
        assertTimes(again);
        // The user's own earlier picture (owner 1) is also loaded from the server.
        ChatMess earlier = again.chatMessages.stream().filter(m -> png.equals(m.getMessage()) && m.getOwner() == 1).findFirst().get();
        awaitPicture(row(again, again.chatMessages.indexOf(earlier)));
        // The dialog shown so far is kept, so a new one raised by the server closing the alarm can
        // be told apart; confirming it finishes the chat.
        Dialog asked = ShadowDialog.getLatestDialog();
        server.closeAlarm(id);
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != asked);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(again.isFinishing());
    }

    @Test
    public void chatRulesAndErrors() throws Exception {
        PoliceChatActivity chat = openChat();
        // Opens a chat for an alarm id not created in this test; its call button only toasts that
        // the connection is not set up.
        PoliceChatActivity foreign = chat(chat.alarmId + 1000);
        row(foreign, 0).findViewById(R.id.chat_welcome_call_btn).performClick();
        assertEquals("连接未建立，请稍候", ShadowToast.getTextOfLatestToast());
        TestSupport.await(() -> chat.queueTv.isShown());
        // Before a call type is chosen, each input button only toasts a request to choose one
        // first.
        for (View button : new View[]{chat.switchBtn, chat.imageBtn, chat.photoBtn, chat.videoBtn, chat.sendTextBtn}) {
            ShadowToast.reset();
            button.performClick();
            assertEquals("请先选择呼叫类型", ShadowToast.getTextOfLatestToast());
        }
        // The help button also sets the call type.
        row(chat, 0).findViewById(R.id.chat_welcome_help_btn).performClick();
        TestSupport.await(() -> chat.isCallTypeSelected);
        chat.switchBtn.performClick();
        // Text of spaces only is not sent, so only the welcome row remains.
        chat.inputTextEt.setText("   ");
        chat.sendTextBtn.performClick();
        assertEquals(1, chat.chatMessages.size());
        // media and voice without permission: asked for, and a refusal is told
        chat.imageBtn.performClick();
        AlarmTest.asked(chat, PermissionConstants.ALBUM_PERMISSIONS);
        // A RESULT_FIRST_USER result from the permission screen counts as a refusal and is
        // toasted.
        shadowOf(chat).receiveResult(new Intent(chat, PermissionsActivity.class), Activity.RESULT_FIRST_USER, null);
        assertEquals("请开启所需的全部权限", ShadowToast.getTextOfLatestToast());
        chat.switchBtn.performClick();
        touch(chat.pressSayBtn, MotionEvent.ACTION_DOWN);
        AlarmTest.asked(chat, PermissionConstants.RECORD_PERMISSIONS);
        // a voice note under a second is dropped
        grant(PermissionConstants.RECORD_PERMISSIONS);
        touch(chat.pressSayBtn, MotionEvent.ACTION_DOWN);
        // A 500 ms hold is too short: a toast says so and no message is added.
        idle(500);
        touch(chat.pressSayBtn, MotionEvent.ACTION_UP);
        assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());
        assertEquals(1, chat.chatMessages.size());
    }

    @Test
    public void videoPlays() throws Exception {
        TestSupport.server();
        String url = ApiClient.getFileUrl("7");
        // Runs twice: once prepared and completed, once failing with an error; in both cases the
        // loading dialog is dismissed.
        for (boolean fails : new boolean[]{false, true}) {
            VideoActivity player = Robolectric.buildActivity(VideoActivity.class, new Intent().putExtra("JUMP_KEY_VIDEO_URL", url)).setup().get();
            ShadowVideoView video = shadowOf(player.videoView);
            assertEquals(url, video.getVideoURIString());
            // START shows the video view was started right after its URI was set.
            assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            if (fails) {
                video.getOnErrorListener().onError(null, 1, 0);
            } else {
                video.getOnPreparedListener().onPrepared(null);
                video.getOnCompletionListener().onCompletion(null);
                assertEquals("视频播放完毕", ShadowToast.getTextOfLatestToast());
            }
            assertFalse(loading.isShowing());
        }
    }
}
