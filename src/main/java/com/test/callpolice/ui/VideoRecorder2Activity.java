/*
 * Records a clip with CameraRecorder into the app's external Movies directory and hands it on. In
 * normal mode it returns the clip as the activity result; in fast-call mode it opens the police
 * chat for a pending or newly created alarm. A tap on the control starts recording while a handler
 * ticks the progress bar. A second tap or the bar reaching its end then saves or discards the
 * clip. The send view's stop button reads the clip's length in seconds before passing it on.
 */
package com.test.callpolice.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.test.callpolice.R;
import com.test.callpolice.utils.Logger;
import com.test.callpolice.base.AppConstants;
import com.test.callpolice.base.BaseActivity;
import com.test.callpolice.base.PoliceApplication;
import com.test.callpolice.display.CameraRecorder;
import com.test.callpolice.net.ApiClient;
import com.test.callpolice.net.ApiService;
import com.test.callpolice.net.base.BaseParam;
import com.test.callpolice.net.base.BaseResponse;
import com.test.callpolice.net.request.PCallAdd;
import com.test.callpolice.net.response.CallAdd;
import com.test.callpolice.net.response.CheckCall;
import com.test.callpolice.ui.view.SendView;
import com.test.callpolice.ui.view.VideoProgressBar;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.UUID;

public class VideoRecorder2Activity extends BaseActivity implements CameraRecorder.SurfaceCallback {
    /**
     * 摄像头
     */
    private CameraRecorder recorder;

    private RelativeLayout recordLayout;
    private RelativeLayout switchLayout;
    private VideoProgressBar progressBar;
    private TextView infoText;
    private SendView sendView;
    /**
     * 是否开始录制
     */
    private boolean recording = false;
    /**
     * 已经录制的时长，每次启动都会重置为0
     */
    private int recordProgress;
    /**
     * 控件
     */
    private TextView pressControlView;

    // 是否快速拨打电话
    private boolean fastCall = false;

    /**
     * Fires when the bar runs out, i.e. at the maximum length: the clip is saved and the screen
     * moves to the send state as a saving second tap would.
     */
    VideoProgressBar.OnProgressEndListener progressEndListener = new VideoProgressBar.OnProgressEndListener() {
        @Override
        public void onProgressEnd() {
            recorder.saveRecording();
            recording = false;
            stopRecording(true);
        }
    };

    /**
     * 最大录制时长（毫秒）
     */
    private int maxDuration = AppConstants.MAX_RECORD_SECONDS * 1000;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_recorder;
    }

    @Override
    protected void initData() {
        // When true, recording starts as soon as the preview surface is ready and the stop button
        // routes to the chat instead of returning a result.
        fastCall = getIntent().getBooleanExtra("JUMP_KEY_VIDEO_RECORD_IS_FAST_CALL", false);

        SurfaceView surfaceView = findViewById(R.id.main_surface_view);
        // 初始化相机
        recorder = new CameraRecorder(this);
        recorder.setSource(1);
        // 文件名
        recorder.setOutputDir(getExternalFilesDir(Environment.DIRECTORY_MOVIES));
        // A random UUID name is chosen once per activity instance, so clips from separate launches
        // get distinct files.
        recorder.setFileName(UUID.randomUUID() + ".mp4");
        System.out.println("视频路径为 ----- " + recorder.getFilePath());
        recorder.setSurfaceCallback(this);
        recorder.setPreview(surfaceView);

        sendView = findViewById(R.id.view_send);
        infoText = findViewById(R.id.tv_info);
        pressControlView = findViewById(R.id.main_press_control); // 拍摄控件
        pressControlView.setOnClickListener(pressListener);

        // 关闭按钮
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // startButton and stopButton are SendView fields; their listeners are defined further
        // down.
        sendView.startButton.setOnClickListener(startClickListener);
        sendView.stopButton.setOnClickListener(stopClickListener);

        recordLayout = findViewById(R.id.record_layout);

        switchLayout = findViewById(R.id.btn_switch);

        // 添加 尽头结束录像的监听器
        progressBar = findViewById(R.id.main_progress_bar);
        progressBar.setOnProgressEndListener(progressEndListener);
        progressBar.setCancel(true);

        infoText.setText("点击按钮，开始摄像");
    }

    /**
     * In fast-call mode this taps the record control in code, so recording begins once the camera
     * preview surface exists.
     */
    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
        if (fastCall) {
            pressControlView.performClick();
        }
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * 停止录制
     * @param ok    是否录制完成并保存了录制的视频
     */
    private void stopRecording(boolean ok) {
        // Runs on every stop, saved or not: it reverses the start animation, stops the ticks and
        // resets the bar to 0; only a saved clip also hides the record layout and the send
        // options.
        animateRecordStop();
        progressBar.setCancel(true);
        recordProgress = 0;
        // Drops any pending tick so the bar is not redrawn after the reset below.
        handler.removeMessages(0);
        progressBar.setProgress(recordProgress);
        infoText.setText("点击按钮，开始摄像");
        if (ok) {
            // 隐藏录制布局
            recordLayout.setVisibility(View.GONE);
            // 隐藏 发送按钮
            sendView.hideOptions();
        }
    }

    /**
     * 开始录制
     */
    private void startRecording() {
        animateRecordStart();
        recordProgress = 0;
        // Clears a stale tick before posting a fresh one, so a single tick chain runs; the first
        // tick draws 0 at once.
        handler.removeMessages(0);
        handler.sendMessage(handler.obtainMessage(0));
        infoText.setText("再次点击，结束摄像");
    }

    @Override
    protected void onResume() {
        super.onResume();
        progressBar.setCancel(true);
    }

    @Override
    public void onBackPressed() {
        recorder.stop();
        super.onBackPressed();
    }

    /**
     * Shrinks the record control to half size and grows the progress bar to 1.3x together over 250
     * ms; animateRecordStop plays the exact reverse.
     */
    private void animateRecordStart() {
        AnimatorSet animatorSet = new AnimatorSet();
        float x1 = 1f;
        float x2 = 0.5f;

        ObjectAnimator pressControlScaleX = ObjectAnimator.ofFloat(pressControlView, "scaleX", x1, x2);
        ObjectAnimator pressControlScaleY = ObjectAnimator.ofFloat(pressControlView, "scaleY", x1, x2);
        ObjectAnimator progressBarScaleX = ObjectAnimator.ofFloat(progressBar, "scaleX", x1, 1.3f);
        ObjectAnimator progressBarScaleY = ObjectAnimator.ofFloat(progressBar, "scaleY", x1, 1.3f);

        animatorSet.playTogether(pressControlScaleX, pressControlScaleY, progressBarScaleX, progressBarScaleY);
        animatorSet.setDuration(250);
        animatorSet.start();

    }

    private void animateRecordStop() {
        AnimatorSet animatorSet = new AnimatorSet();

        float x1 = 0.5f;
        float x2 = 1f;

        ObjectAnimator pressControlScaleX = ObjectAnimator.ofFloat(pressControlView, "scaleX", x1, x2);
        ObjectAnimator pressControlScaleY = ObjectAnimator.ofFloat(pressControlView, "scaleY", x1, x2);
        ObjectAnimator progressBarScaleX = ObjectAnimator.ofFloat(progressBar, "scaleX", 1.3f, 1);
        ObjectAnimator progressBarScaleY = ObjectAnimator.ofFloat(progressBar, "scaleY", 1.3f, 1);

        animatorSet.playTogether(pressControlScaleX, pressControlScaleY, progressBarScaleX, progressBarScaleY);
        animatorSet.setDuration(250);
        animatorSet.start();
    }

    /**
     * Each tick draws recordProgress, then, while the recorder is recording, increments it and
     * reposts after maxDuration / 100 ms. So recordProgress counts hundredths of the maximum. For
     * example, a 10 s maximum is 10000 ms, giving a tick every 100 ms, and the count reaches 100 at
     * the limit. The integer division gives a 0 ms delay if maxDuration is below
     * 100.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    progressBar.setProgress(recordProgress);
                    // The chain stops by itself once the recorder no longer reports recording,
                    // since no further tick is posted.
                    if (recorder.isRecording()) {
                        recordProgress++;
                        // 每隔最大时长的百分之一刷新一次进度
                        sendMessageDelayed(handler.obtainMessage(0), maxDuration / 100);
                    }
                    break;

                default:
                    break;
            }
        }
    };


    /**
     * Shows the options, brings the record layout back and stops the recorder; nothing is returned
     * or sent from here.
     */
    private View.OnClickListener startClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendView.showOptions();
            recordLayout.setVisibility(View.VISIBLE);
            recorder.stop();
        }
    };

    private View.OnClickListener stopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String filePath = recorder.getFilePath();
            sendView.showOptions();
            recordLayout.setVisibility(View.VISIBLE);
            // Stays -1 if reading the file fails, and that -1 is passed on unchanged as the
            // duration.
            int duration = -1;
            MediaPlayer mp = new MediaPlayer();
            try {
                mp.setDataSource(recorder.getFilePath());
                mp.prepare();
                // Milliseconds rounded up to whole seconds, e.g. 4200 ms gives 5; the value is
                // then capped at MAX_RECORD_SECONDS in the extras below.
                duration = (int) Math.ceil(mp.getDuration()/1000f);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Released in finally so the player is freed whether or not prepare succeeded.
                mp.release();
            }
            // Normal mode returns path and seconds to the caller with RESULT_OK; fast-call mode
            // sends the same extras to the chat through checkCallAndOpenChat.
            if (!fastCall) {
                Intent intent = new Intent();
                intent.putExtra("RESULT_CHAT_VIDEO_PATH", filePath);
                intent.putExtra("RESULT_CHAT_VIDEO_DURATION", duration > AppConstants.MAX_RECORD_SECONDS ? AppConstants.MAX_RECORD_SECONDS : duration);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Intent intent = new Intent();
                intent.putExtra("RESULT_CHAT_VIDEO_PATH", filePath);
                intent.putExtra("RESULT_CHAT_VIDEO_DURATION", duration > AppConstants.MAX_RECORD_SECONDS ? AppConstants.MAX_RECORD_SECONDS : duration);
                checkCallAndOpenChat(intent);
            }
        }
    };

    private View.OnClickListener pressListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The recorder starts before startRecording posts the first tick, so that tick sees
            // isRecording true and keeps the chain going.
            if (!recording) {
                // 开始录制
                System.out.println("开始录制");
                recorder.start();
                startRecording();
                recording = !recording;
            } else {
                // 结束录制
                System.out.println("结束录制");
                recording = !recording;

                // Zero means no tick has counted yet, and the UI is only reset. The first tick
                // increments at once, so 5 is reached after four intervals; with a 10 s maximum
                // (100 ms interval), a stop before about 400 ms cancels with a too-short toast.
                // Anything longer is saved.
                if (recordProgress == 0) {
                    stopRecording(false);
                } else if (recordProgress < 5) {
                    recorder.cancelRecording();
                    Toast.makeText(VideoRecorder2Activity.this, "时间太短", Toast.LENGTH_SHORT).show();
                    stopRecording(false);
                } else {
                    recorder.saveRecording();
                    stopRecording(true);
                }

            }
        }
    };

    /**
     * Creates an alarm through addCall with the given type, the remark stored as the address and
     * the app's current location. It then opens PoliceChatActivity with the returned alarm id and
     * the fast-call flag set, and finishes.
     */
    protected void uploadAlarm(int alarmType, String remark, final boolean newAlarm, final boolean isVideoAlarm, final Intent intent) {
        //新建警情
        showLoading();
        PCallAdd pCallAdd = new PCallAdd();
        pCallAdd.setAlarmType(alarmType);
        pCallAdd.setAddress(remark);
        pCallAdd.setAlarmLocation(PoliceApplication.currentLocation);

        BaseParam<PCallAdd> param = new BaseParam<>(pCallAdd);
        ApiClient.getInstance()
                .create(ApiService.class)
                .addCall(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResponse<CallAdd>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseResponse<CallAdd> value) {
                        //接口调用成功，得到alarmId
                        hideLoading();
                        long alarmId = value.getData().getAlarmId();
                        intent.setClass(VideoRecorder2Activity.this, PoliceChatActivity.class);
                        intent.putExtra("JUMP_KEY_POLICE_CHAT_ALARM_ID", alarmId);
                        // newAlarm becomes the chat type extra; checkCallAndOpenChat passes true.
                        intent.putExtra("JUMP_KEY_POLICE_CHAT_TYPE", newAlarm);
                        intent.putExtra("JUMP_KEY_VIDEO_RECORD_IS_FAST_CALL", true);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.log("onError");
                        // Failures go to the base activity's handleError and no chat is opened.
                        handleError(e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Asks the server whether an alarm is pending. If getIsNewAlarm() is 1, a new type-1 alarm is
     * created through uploadAlarm; any other value reuses the returned alarm id with chat type
     * false. Either path keeps the video extras already in intent.
     */
    protected void checkCallAndOpenChat(final Intent intent){
        showLoading();
        ApiClient.getInstance()
                .create(ApiService.class)
                .checkCall(new BaseParam<Void>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResponse<CheckCall>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseResponse<CheckCall> value) {
                        //接口调用成功，得到alarmId
                        hideLoading();
                        CheckCall checkCall = value.getData();
                        if(checkCall.getIsNewAlarm() == 1){
                            //不存在待处理警情
                            uploadAlarm(1, "", true, false, intent);//新建警情
                        }else{
                            long alarmId = checkCall.getAlarmId();
                            intent.setClass(VideoRecorder2Activity.this, PoliceChatActivity.class);
                            intent.putExtra("JUMP_KEY_POLICE_CHAT_ALARM_ID", alarmId);
                            intent.putExtra("JUMP_KEY_POLICE_CHAT_TYPE", false);
                            intent.putExtra("JUMP_KEY_VIDEO_RECORD_IS_FAST_CALL", true);
                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.log("onError");
                        handleError(e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

}
