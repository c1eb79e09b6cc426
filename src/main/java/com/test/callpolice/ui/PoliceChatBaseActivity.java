/*
 * Base chat screen for reporting to the police. It reads the alarm id and chat type from the
 * launching intent, wires the input bar, and turns voice clips, album picks, camera shots and
 * recorded or picked videos into outgoing messages. Subclasses do the actual sending through
 * sendMessageWithDuration or sendMediaMessage. Each media button first stores the wanted action in
 * mediaType, then either calls onPermissionGranted at once or opens the permission screen with
 * request code 153, whose result in onActivityResult resumes that same action. Videos from the
 * album or the local picker are compressed on a worker thread, measured with MediaPlayer, and
 * handed back to the UI thread. Subclasses must create chatAdapter, because the layout listener
 * and text mode both read its count.
 */
package com.test.callpolice.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.amap.api.maps.model.LatLng;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.mabeijianxi.smallvideorecord2.LocalMediaCompress;
import com.mabeijianxi.smallvideorecord2.model.AutoVBRMode;
import com.mabeijianxi.smallvideorecord2.model.LocalMediaConfig;
import com.mabeijianxi.smallvideorecord2.model.OnlyCompressOverBean;
import com.test.callpolice.R;
import com.test.callpolice.utils.InputMethodUtils;
import com.test.callpolice.utils.KeyboardUtils;
import com.test.callpolice.utils.MediaChooser;
import com.test.callpolice.utils.PhoneUtils;
import com.test.callpolice.utils.ToastUtil;
import com.test.callpolice.base.AppConstants;
import com.test.callpolice.base.PermissionConstants;
import com.test.callpolice.net.response.ChatMess;
import com.test.callpolice.ui.adapter.ChatAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 警务系统聊天模块基类，主要是公用方法的封装,具体业务交给子类做实现
 *
 */
public abstract class PoliceChatBaseActivity extends BaseAudioActivity {
    /**
     * All views below are bound by ButterKnife from activity_police_chat, so each of these ids
     * must exist in that layout.
     */
    @BindView(R.id.title_layout)
    RelativeLayout titleRl;
    @BindView(R.id.chat_tel_call_btn)
    TextView telCallBtn;
    @BindView(R.id.police_chat_queue_tv)
    TextView queueTv;
    @BindView(R.id.chat_mess_listview)
    ListView listView;
    @BindView(R.id.chat_press_say_btn)
    TextView pressSayBtn;
    @BindView(R.id.chat_switch_btn)
    ImageView switchBtn;
    @BindView(R.id.chat_input_text_layout)
    RelativeLayout inputTextLayout;
    @BindView(R.id.chat_input_text_et)
    EditText inputTextEt;
    @BindView(R.id.chat_send_text_btn)
    TextView sendTextBtn;
    @BindView(R.id.chat_image_btn)
    LinearLayout imageBtn;
    @BindView(R.id.chat_photo_btn)
    LinearLayout photoBtn;
    @BindView(R.id.chat_video_btn)
    LinearLayout videoBtn;
    @BindView(R.id.chat_bottom_btn_layout)
    RelativeLayout bottomBtnLayout;
    //创建的警情Id
    protected long alarmId = 0;
    //聊天数据
    protected List<ChatMess> chatMessages;
    //聊天适配器
    protected ChatAdapter chatAdapter;
    protected ChatMess chatMess;
    //是否处于文字输入模式
    private boolean isAudioMode = false;
    //录像的requestCode
    private final int videoRequestCode = 111;
    //聊天窗口的类型标记
    protected boolean chatType = false;
    protected boolean isTextSendEnabled = false;
    //是否已经选择了呼叫类型
    protected boolean isCallTypeSelected = false;
    //媒体文件类型标记： 0-无 ， 1-相册 ，2-拍照 ，3 - 录像
    protected int mediaType = 0;

    /**
     * This is not final, so it can't be a case label; its results are handled by a separate if
     * after the switch in onActivityResult.
     */
    private int pickVideoRequestCode = 1312;
    /**
     * Each album result replaces this list, so it only ever holds the items from the latest pick.
     */
    private List<LocalMedia> selectedMedia;
    //标题双击监听的工具变量
    private long lastTitleClickTime;

    /**
     * Besides the bound views, this layout must contain activityRoot, which initData looks up.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_police_chat;
    }

    @Override
    protected void initData() {
        isChatPage = true;
        // Both extras fall back to defaults when absent: alarmId becomes 0 and chatType becomes
        // false.
        alarmId = getIntent().getLongExtra("JUMP_KEY_POLICE_CHAT_ALARM_ID", 0);
        chatType = getIntent().getBooleanExtra("JUMP_KEY_POLICE_CHAT_TYPE", false);
        titleRl.setOnClickListener(this);
        telCallBtn.setOnClickListener(this);
        switchBtn.setOnClickListener(this);
        // The hold-to-talk button gets the base class touch listener, while every other control
        // goes through onClick.
        pressSayBtn.setOnTouchListener(recordTouchListener);
        sendTextBtn.setOnClickListener(this);
        imageBtn.setOnClickListener(this);
        photoBtn.setOnClickListener(this);
        videoBtn.setOnClickListener(this);
        chatMessages = new ArrayList<>();
        selectedMedia = new ArrayList<>();
        View rootView = findViewById(R.id.activityRoot);
        // After every layout pass, this compares the full window height with this root's height. A
        // gap over 100 px, as when the soft keyboard shrinks the content, scrolls to the last
        // message. For example, a 1920 px window with a 1100 px root gives 820 and scrolls, while
        // equal heights give 0 and leave the list alone. chatAdapter must already exist when the
        // first layout pass runs.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                if (heightDiff > 100) {
                    listView.setSelection(chatAdapter.getCount() - 1);
                }
            }
        });
    }

    /**
     * The recording, playback and location hooks from the base class do nothing at this level.
     * Only a finished recording is acted on.
     */
    @Override
    protected void onRecordStart() {
    }

    @Override
    protected void onRecordCancel() {

    }

    @Override
    protected void onPlayStart() {

    }

    @Override
    protected void onPlayStop() {

    }

    @Override
    protected void onAudioRecorded(int voiceTime, String voiceFilePath) {
        // A finished voice clip is sent as an "audio" message, with the length the base class
        // passes in used as its duration.
        sendMessageWithDuration("audio", voiceFilePath, voiceTime);
    }

    @Override
    protected void onLocationSelected(String address, LatLng latLng) {

    }

    /**
     * Request code 153 is the permission screen started from onClick. RESULT_FIRST_USER counts as
     * denied and any other result code as granted. Either way, the pending action is resumed through
     * mediaType.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first, so the base class still sees every result, including the permission
        // one.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 153) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                onPermissionDenied();
            } else {
                onPermissionGranted();
            }
        } else {
            // Other results are acted on only when they are RESULT_OK, so a cancelled picker or
            // recorder sends nothing.
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case videoRequestCode:
                        // The recorder returns the path and length as extras. A missing length
                        // becomes -1, the same no-duration value that sendMessage uses.
                        String videoPath = data.getStringExtra("RESULT_CHAT_VIDEO_PATH");
                        int videoDuration = data.getIntExtra("RESULT_CHAT_VIDEO_DURATION", -1);
                        Log.i("视频大小为----------》", new File(videoPath).length() / 1024 + "k");
                        Log.i("视频大小为----------》", new File(videoPath).length() / 1024 + "k");
                        Log.i("视频大小为----------》", new File(videoPath).length() / 1024 + "k");
                        Log.i("视频路径为----------》", videoPath + "");
                        sendMessageWithDuration("video", videoPath, videoDuration);
                        break;
                    case PictureConfig.CHOOSE_REQUEST:
                        // 图片选择结果回调
                        selectedMedia = PictureSelector.obtainMultipleResult(data);
                        for (LocalMedia localMedia : selectedMedia) {
                            Log.i("原地址-----》", localMedia.getPath());
                            String tempPath;
                            // The most processed file wins. A cut-only item sends its cut path,
                            // and any compressed item sends its compressed path, even one that was
                            // also cut. Everything else sends the original path.
                            if (localMedia.isCut() && !localMedia.isCompressed()) {
                                tempPath = localMedia.getCutPath();//裁剪过
                            } else if (localMedia.isCompressed() || (localMedia.isCut() && localMedia.isCompressed())) {
                                tempPath = localMedia.getCompressPath();//压缩过,或者裁剪同时压缩过,以最终压缩过图片为准
                            } else {
                                tempPath = localMedia.getPath();//原图
                            }

                            if (localMedia.isCompressed()) {
                                Log.i("compress image result:", new File(localMedia.getCompressPath()).length() / 1024 + "k");
                                Log.i("压缩地址::", localMedia.getCompressPath());
                            }
                            Log.i("原图地址::", localMedia.getPath());
                            if (localMedia.isCut()) {
                                Log.i("裁剪地址::", localMedia.getCutPath());
                            }
                            // Anything that is not a video goes out at once as an image. Videos
                            // are compressed first.
                            int pictureType = PictureMimeType.isPictureType(localMedia.getPictureType());
                            if (pictureType != PictureConfig.TYPE_VIDEO) {
                                sendMessage("image", tempPath);
                            } else {
                                Log.i("视频大小为----------》", new File(tempPath).length() / 1024 + "k");
                                Log.i("视频大小为----------》", new File(tempPath).length() / 1024 + "k");
                                Log.i("视频大小为----------》", new File(tempPath).length() / 1024 + "k");
                                Log.i("视频路径为----------》", tempPath + "");
                                //1.开启loading
                                ToastUtil.show(this, R.string.toast_please_wait_video_compress);
                                showLoading();
                                //2.设置压缩参数
                                LocalMediaConfig config = new LocalMediaConfig.Buidler()
                                                .setVideoPath(tempPath)
                                                .captureThumbnailsTime(1)
                                                .doH264Compress(new AutoVBRMode())
                                                .setFramerate(15)
                                                .setScale(1.f)
                                                .build();
                                //3.开始压缩
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // startCompress returns the finished result directly,
                                        // which is why it runs on this new thread rather than on
                                        // the UI thread.
                                        final OnlyCompressOverBean compressedVideo = new LocalMediaCompress(config).startCompress();
                                        int durationSec = -1;
                                        MediaPlayer mp = new MediaPlayer();
                                        try {
                                            mp.setDataSource(compressedVideo.getVideoPath());
                                            mp.prepare();
                                            int duration = mp.getDuration();
                                            // Milliseconds are rounded up to whole seconds, so
                                            // 2300 ms gives 3 and 3000 ms gives 3. If the file
                                            // can't be read, durationSec stays -1.
                                            durationSec = (int) Math.ceil(duration / 1000f);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        } finally {
                                            // The player is released in finally, so it is freed
                                            // even when setDataSource or prepare throws.
                                            mp.release();
                                        }
                                        final int finalDurationSec = durationSec;
                                        // Sending touches views, so it is posted back to the UI
                                        // thread. Unlike the picker path below, this duration is
                                        // not capped.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                sendMediaMessage("video",
                                                        compressedVideo.getVideoPath(),
                                                        finalDurationSec, false );
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }

                        break;
                }
            }

            // 选择本地视频后压缩并发送
            if (requestCode == pickVideoRequestCode && resultCode == Activity.RESULT_OK
                    && null != data && null != data.getData()) {
                Uri videoUri = data.getData();
                // DATA gives the file's absolute path, and MIME_TYPE lets the code tell a video
                // from any other file.
                String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE};
                //查询我们UIR中的资源,返回一个cursor数据库游标
                Cursor cursor = getContentResolver().query(videoUri, projection, null, null,
                        null);
                if (null != cursor) {
                    // Only the first row is read. An empty cursor sends nothing and shows no
                    // toast.
                    if (cursor.moveToFirst()) {
                        //_data代表视频的绝对路径
                        int columnIndex = cursor.getColumnIndex(projection[0]);
                        int indexmimetype = cursor.getColumnIndex(projection[1]);
                        //视频的绝对路径
                        String path = cursor.getString(columnIndex);
                        String mimetype = cursor.getString(indexmimetype);
                        //判断是否是视频
                        if (!TextUtils.isEmpty(mimetype) && mimetype.contains("video")
                                && !TextUtils.isEmpty(path)) {
                            LocalMediaConfig config = new LocalMediaConfig.Buidler()
                                    .setVideoPath(path)
                                    .captureThumbnailsTime(1)
                                    .doH264Compress(new AutoVBRMode())
                                    .setFramerate(15)
                                    .setScale(1.f)
                                    .build();
                            //3.开始压缩
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Loading is shown and hidden from the worker thread through
                                    // runOnUiThread, bracketing the compression call.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showLoading();
                                        }
                                    });
                                    final OnlyCompressOverBean compressedVideo = new LocalMediaCompress(config).startCompress();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideLoading();
                                        }
                                    });
                                    int durationSec = -1;
                                    MediaPlayer mp = new MediaPlayer();
                                    try {
                                        mp.setDataSource(compressedVideo.getVideoPath());
                                        mp.prepare();
                                        int duration = mp.getDuration();
                                        durationSec = (int) Math.ceil(duration / 1000f);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } finally {
                                        mp.release();
                                    }
                                    // The duration is capped at 10 s: a 14 s clip is sent as 10,
                                    // and -1 stays -1. sendMediaMessage touches views, so it runs
                                    // through runOnUiThread.
                                    final int finalDurationSec = durationSec > AppConstants.MAX_RECORD_SECONDS ? AppConstants.MAX_RECORD_SECONDS : durationSec;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendMediaMessage("video", compressedVideo.getVideoPath(), finalDurationSec, false);
                                        }
                                    });
                                }
                            }).start();
                        } else {
                            Toast.makeText(this, "选择的不是视频或者地址错误,也可能是这种方式定制神机取不到！", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // The cursor is closed whether or not a row was found.
                    cursor.close();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.chat_tel_call_btn:
                // Dials 110 through PhoneUtils.
                PhoneUtils.call(this, "110");
                break;
            case R.id.chat_switch_btn:
                // Switching input mode needs a call type, just like the media buttons; without one
                // a toast is shown and the mode stays as it is.
                if (!isCallTypeSelected) {
                    ToastUtil.show(this, R.string.toast_please_select_call_type);
                    return;
                }
                isAudioMode = !isAudioMode;
                toggleInputMode();
                break;
            case R.id.title_layout:
                scrollToTopOnDoubleClick();
                break;
            case R.id.chat_image_btn:
                if (!isCallTypeSelected) {
                    ToastUtil.show(this, R.string.toast_please_select_call_type);
                    return;
                }
                // mediaType is set before the permission check because both the direct call below
                // and the later result for request code 153 dispatch on it.
                mediaType = 1;
                // Missing album permissions open PermissionsActivity for result 153. Otherwise the
                // album opens right away.
                if (permissionChecker.lacksPermissions(PermissionConstants.ALBUM_PERMISSIONS)) {
                    PermissionsActivity.startForResult(this, 153,
                            PermissionConstants.ALBUM_PERMISSIONS);
                } else {
                    onPermissionGranted();
                }
                break;
            case R.id.chat_photo_btn:
                if (!isCallTypeSelected) {
                    ToastUtil.show(this, R.string.toast_please_select_call_type);
                    return;
                }
                mediaType = 2;
                if (permissionChecker.lacksPermissions(PermissionConstants.CAMERA_PERMISSIONS)) {
                    PermissionsActivity.startForResult(this, 153,
                            PermissionConstants.CAMERA_PERMISSIONS);
                } else {
                    onPermissionGranted();
                }
                break;
            case R.id.chat_video_btn:
                if (!isCallTypeSelected) {
                    ToastUtil.show(this, R.string.toast_please_select_call_type);
                    return;
                }
                mediaType = 3;
                // Recording checks its own permission set. The recorded clip later comes back
                // through onActivityResult under videoRequestCode.
                if (permissionChecker.lacksPermissions(PermissionConstants.VIDEO_PERMISSIONS)) {
                    PermissionsActivity.startForResult(this, 153,
                            PermissionConstants.VIDEO_PERMISSIONS);
                } else {
                    onPermissionGranted();
                }
                break;
        }
    }

    @Override
    protected void onPermissionGranted() {
        // This resumes the action chosen in onClick. A value of 0 means no media action is
        // pending, so the base class handles the grant.
        switch (mediaType) {
            case 1:
                //相册
                ToastUtil.show(this, R.string.toast_select_video_duration);
                MediaChooser.openAlbum(this);
                break;
            case 2:
                //照相
                MediaChooser.openCamera(this);
                break;
            case 3:
                //录像
                Intent cameraI = new Intent();
                cameraI.setClass(this, VideoRecorder2Activity.class);
                // The recorder's path and duration extras are read in the videoRequestCode case of
                // onActivityResult.
                startActivityForResult(cameraI, videoRequestCode);
                break;
            default:
                super.onPermissionGranted();
                break;
        }
    }

    @Override
    protected void onPermissionDenied() {
        // All three media actions show the same toast. Nothing is opened, and mediaType keeps its
        // value.
        switch (mediaType) {
            case 1:
                //相册
                ToastUtil.show(this, R.string.toast_please_open_all_permission);
                break;
            case 2:
                //照相
                ToastUtil.show(this, R.string.toast_please_open_all_permission);
                break;
            case 3:
                //录像
                ToastUtil.show(this, R.string.toast_please_open_all_permission);
                break;
            default:
                super.onPermissionDenied();
                break;
        }
    }

    /**
     * 双击标题头,聊天列表滚动到顶部
     */
    public void scrollToTopOnDoubleClick() {
        // A click more than 1000 ms after the stored time only records the new time. A click
        // within 1000 ms jumps to the top. The stored time is not updated on a jump, so clicks at
        // 0, 600 and 900 ms jump twice, and a click at 1500 ms starts over.
        if (System.currentTimeMillis() - lastTitleClickTime > 1000) {
            lastTitleClickTime = System.currentTimeMillis();
        } else {
            listView.setSelection(0);
            ToastUtil.show(this, R.string.toast_chat_list_jump_top);
        }
    }

    /**
     * 切换输入方式
     */
    private void toggleInputMode() {
        // false shows the hold-to-talk button and media bar, with the keyboard icon on the switch.
        // true shows the text bar, opens the keyboard, focuses the field and scrolls to the last
        // message.
        if (!isAudioMode) {
            switchBtn.setImageResource(R.drawable.police_chat_btn_keyboard);
            inputTextLayout.setVisibility(View.GONE);
            pressSayBtn.setVisibility(View.VISIBLE);
            bottomBtnLayout.setVisibility(View.VISIBLE);
        } else {
            switchBtn.setImageResource(R.drawable.police_chat_btn_audio);
            inputTextLayout.setVisibility(View.VISIBLE);
            pressSayBtn.setVisibility(View.GONE);
            bottomBtnLayout.setVisibility(View.GONE);
            KeyboardUtils.showSoftInput(inputTextEt, this);
            InputMethodUtils.requestFocus(inputTextEt);
            listView.setSelection(chatAdapter.getCount() - 1);
        }
    }

    /**
     * 发送文本、图片等消息
     *
     * @param msgType     信息类型
     * @param messContent 信息内容
     */
    protected void sendMessage(String msgType, String messContent) {
        // -1 is passed as the duration for messages that have none, such as images.
        sendMessageWithDuration(msgType, messContent, -1);
    }

    /**
     * 发送文本、图片等消息
     *
     * @param msgType     信息类型
     * @param messContent 信息内容
     */
    protected abstract void sendMessageWithDuration(String msgType, String messContent, long duration);

    /**
     * 发送媒体相关消息
     */
    protected abstract void sendMediaMessage(String msgType, String messContent, long duration, boolean isShow);
}
