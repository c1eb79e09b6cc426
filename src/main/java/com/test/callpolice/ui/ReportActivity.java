/*
 * Collects a report (target, place, time, description and optional real-name details) together
 * with images, one video and a recorded voice clip, and posts it to the server. Each media item is
 * uploaded as soon as it is chosen or recorded. The upload callbacks store the returned
 * UploadFileBean in imageUpload, videoUpload or audioUpload, and the submit click later joins
 * their media IDs into comma-separated strings for submitReport. The image and video grids share
 * one picker result path in onActivityResult, and isImageMode, set by whichever grid was tapped
 * last, decides which list that result fills. Recording and playback state come from the inherited
 * audio base class, which calls back into the record and playback hooks overridden here.
 */
package com.test.callpolice.ui;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.BindView;

import com.amap.api.maps.model.LatLng;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.mabeijianxi.smallvideorecord2.LocalMediaCompress;
import com.mabeijianxi.smallvideorecord2.model.AutoVBRMode;
import com.mabeijianxi.smallvideorecord2.model.LocalMediaConfig;
import com.mabeijianxi.smallvideorecord2.model.OnlyCompressOverBean;
import com.test.callpolice.R;
import com.test.callpolice.utils.KeyboardUtils;
import com.test.callpolice.utils.Logger;
import com.test.callpolice.utils.PhoneUtils;
import com.test.callpolice.utils.MediaChooser;
import com.test.callpolice.utils.ToastUtil;
import com.test.callpolice.base.AppConstants;
import com.test.callpolice.base.PermissionConstants;
import com.test.callpolice.base.PoliceApplication;
import com.test.callpolice.net.ApiClient;
import com.test.callpolice.net.ApiService;
import com.test.callpolice.net.FileUploader;
import com.test.callpolice.net.base.BaseParam;
import com.test.callpolice.net.base.BaseResponse;
import com.test.callpolice.net.request.PReport;
import com.test.callpolice.net.response.UploadFileBean;
import com.test.callpolice.ui.adapter.ReportGridAdapter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Relies on inherited members (recordTouchListener, isPlaying, getAudioFilePath,
 * start/stopVoicePlayback, locatePlace, permissionChecker, showLoading/hideLoading, handleError)
 * and reacts to the base class through the onRecord*, onAudioRecorded, onLocationSelected and
 * onVoicePlayback* overrides.
 */
public class ReportActivity extends BaseAudioActivity {

    @BindView(R.id.report_upload_img_gv)
    GridView imgGv;
    @BindView(R.id.report_upload_video_gv)
    GridView videoGv;
    @BindView(R.id.report_scrollview)
    ScrollView mScrollView;
    private ReportGridAdapter imageAdapter, videoAdapter;
    /**
     * Both lists are replaced, not mutated: a grid tap rereads the adapter's data, and a picker
     * result swaps in the picker's list, which the upload success then copies into the adapter.
     */
    private List<LocalMedia> imageList, videoList;

    @BindView(R.id.report_reporter_tv)
    TextView reporterTv;
    @BindView(R.id.report_reporter_phone_tv)
    TextView reporterPhoneTv;
    @BindView(R.id.report_real_name_yes_rb)
    RadioButton realNameYesRb;
    @BindView(R.id.report_real_name_no_rb)
    RadioButton realNameNoRb;
    @BindView(R.id.report_get_place_btn)
    ImageView getPlaceBtn;
    @BindView(R.id.report_play_voice_btn)
    LinearLayout playVoiceBtn;
    @BindView(R.id.report_upload_audio_btn)
    LinearLayout uploadAudioBtn;
    @BindView(R.id.report_report_type_btn)
    RelativeLayout reportTypeBtn;
    @BindView(R.id.report_play_voice_iv)
    ImageView playVoiceIv;
    @BindView(R.id.report_real_info_layout)
    LinearLayout realInfoLayout;
    @BindView(R.id.report_matter_place_et)
    EditText matterPlaceEt;

    @BindView(R.id.report_report_target_et)
    EditText reportTargetEt;
    @BindView(R.id.report_report_type_tv)
    TextView reportTypeTv;
    @BindView(R.id.report_matter_time_tv)
    TextView matterTimeTv;
    @BindView(R.id.report_report_content_et)
    EditText reportContentEt;

    @BindView(R.id.report_upload_audio_finish_layout)
    LinearLayout uploadAudioFinishLayout;
    @BindView(R.id.report_upload_audio_finish_delete_btn)
    ImageView deleteAudioBtn;
    @BindView(R.id.report_upload_audio_finish_time_tv)
    TextView audioTimeTv;

    @BindView(R.id.report_submit_btn)
    TextView submitBtn;
    @BindView(R.id.report_call_now_btn)
    TextView callNowBtn;

    /**
     * Toggled only by the two radio buttons and sent to submitReport as 1 when true and 0 when
     * false.
     */
    private boolean isRealName = false;

    /**
     * Set by the grid tapped last so that the shared CHOOSE_REQUEST result knows whether to fill
     * the image list or the video list.
     */
    private boolean isImageMode = true; //true:图片 false:视频

    /**
     * Server replies from the latest successful upload of each kind, null until one succeeds;
     * audioUpload goes back to null when the recording is deleted. Only their media IDs are read,
     * at submit.
     */
    private UploadFileBean imageUpload, audioUpload, videoUpload;

    private AnimationDrawable voiceAnimation;

    //dateTimePickerDialog
    private AlertDialog.Builder dialogBuilder;
    /**
     * Working values for the date-time dialog, reseeded each time it opens and updated by the
     * picker listeners; the month is zero-based as Calendar and DatePicker report it.
     */
    int pickedYear, pickedMonth, pickedDay, pickedHour, pickedMinute;
    /**
     * Minute-precision text shown in matterTimeTv, which is later sent unchanged as happen_time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Overload that always shows the loading dialog; used for the recorded audio.
     */
    private void uploadMedia(String type, String path, long time) {
        uploadMedia(type, path, time, true);
    }

    /**
     * Uploads one file and keeps the reply according to type; time is the media length in seconds.
     * showDialog is false for video because the loading dialog was already opened before
     * compression, and this onNext hides it either way.
     */
    private void uploadMedia(final String type, String path, long time, boolean showDialog) {
        if (showDialog)
            showLoading();
        FileUploader.uploadFile(type, path, time, new Observer<BaseResponse<UploadFileBean>>() {
            @Override
            public void onNext(BaseResponse<UploadFileBean> response) {
                hideLoading();
                // The type string decides which field takes the reply; a type other than these
                // three stores nothing.
                switch (type){
                    case "image":

                        break;
                    case "audio":
                        audioUpload = response.getData();
                        break;
                    case "video":
                        videoUpload = response.getData();
                        // The video grid is refreshed only after the upload succeeds, so a failed
                        // upload leaves the previous grid contents on screen while videoList
                        // already holds the new selection.
                        videoAdapter.clearData();
                        videoAdapter.setData(videoList);
                        videoAdapter.notifyDataSetChanged();
                        break;
                }
            }

            @Override
            public void onSubscribe(Disposable d) {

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

    /**
     * 上传图片
     */
    private void uploadImages(final String type, String[] path) {
        showLoading();
        // Sends every chosen image path in one uploadFiles call; each reply replaces imageUpload,
        // so a new selection overwrites the IDs from an earlier one instead of adding to them.
        FileUploader.uploadFiles(type, path, new Observer<BaseResponse<UploadFileBean>>() {
            @Override
            public void onNext(BaseResponse<UploadFileBean> response) {
                hideLoading();
                imageUpload = response.getData();
                // Refreshing here, not at selection time, ties what the grid shows to a finished
                // upload.
                imageAdapter.clearData();
                imageAdapter.setData(imageList);
                imageAdapter.notifyDataSetChanged();
            }

            @Override
            public void onSubscribe(Disposable d) {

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

    /**
     * Builds a non-cancelable dialog that holds a date picker and a 24-hour time picker, both
     * starting at the current moment. Their listeners copy every change into the picked* fields,
     * Confirm formats those fields into matterTimeTv, and Cancel leaves the previous text
     * untouched.
     */
    private void showDateTimePicker() {
        final Calendar calendar = Calendar.getInstance();
        pickedYear = calendar.get(Calendar.YEAR);
        pickedMonth = calendar.get(Calendar.MONTH);
        pickedDay = calendar.get(Calendar.DATE);
        // A fresh builder and a freshly inflated layout each time, so the pickers never keep the
        // state of an earlier dialog.
        dialogBuilder = new AlertDialog.Builder(ReportActivity.this);
        LinearLayout dateTimeLayout = (LinearLayout) getLayoutInflater()
                .inflate(R.layout.dialog_select_date, null);
        DatePicker datePicker = dateTimeLayout
                .findViewById(R.id.dialog_select_date_datePicker);
        final TimePicker timePicker = dateTimeLayout
                .findViewById(R.id.dialog_select_date_timePicker);

        datePicker.init(pickedYear, pickedMonth, pickedDay,
                new DatePicker.OnDateChangedListener() {

                    @Override
                    public void onDateChanged(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                        pickedYear = year;
                        pickedMonth = monthOfYear;
                        pickedDay = dayOfMonth;
                    }
                });
        timePicker.setIs24HourView(true);
        // Hour and minute are read from the picker itself, so confirming without touching the time
        // uses the picker's starting time.
        pickedHour = timePicker.getCurrentHour();
        pickedMinute = timePicker.getCurrentMinute();
        timePicker
                .setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay,
                                              int minute) {
                        pickedHour = hourOfDay;
                        pickedMinute = minute;
                    }
                });

        dialogBuilder.setView(dateTimeLayout);

        // Not cancelable, so a back press or an outside tap cannot close it; only the two buttons
        // do.
        dialogBuilder
                .setCancelable(false)
                .setTitle(R.string.default_alert_select_date_title)
                .setPositiveButton(R.string.default_alert_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The old Date constructor counts years from 1900 and months from
                                // zero, so pickedYear is reduced by 1900 while pickedMonth,
                                // already zero-based from DatePicker, passes through as is.
                                Date date = new Date(pickedYear - 1900,
                                        pickedMonth, pickedDay, pickedHour,
                                        pickedMinute);
                                matterTimeTv.setText(dateFormat.format(date));
                            }
                        })
                .setNegativeButton(R.string.default_alert_cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    @Override
    protected void onAudioRecorded(int seconds, String filePath) {
        // Gives touch interception back to the scroll view, which onRecordStart took away for the
        // length of the press.
        mScrollView.requestDisallowInterceptTouchEvent(false);
        uploadAudioBtn.setVisibility(View.GONE);
        uploadAudioFinishLayout.setVisibility(View.VISIBLE);
        // Shows the length as seconds followed by two apostrophes, e.g. 12 seconds displays as
        // 12''; the same seconds go to the upload as its time.
        audioTimeTv.setText(seconds + "''");
        uploadMedia("audio", filePath, seconds);
    }

    /**
     * 提交举报
     */
    protected void submitReport(int is_anonymous, String report_object, String report_address, String happen_time, String desc, String images, String voices, String videos) {
        // Wraps the fields in a PReport inside a BaseParam and posts it on the io scheduler,
        // handling the reply on the main thread. Only success shows the toast and closes the
        // screen; errors go to handleError and the filled form stays open.
        showLoading();
        PReport report = new PReport();
        report.setAnonymous(is_anonymous);
        report.setReportTarget(report_object);
        report.setReportAddress(report_address);
        report.setCaseTime(happen_time);
        report.setContent(desc);
        report.setImages(images);
        report.setVoices(voices);
        report.setVideo(videos);
        BaseParam<PReport> params = new BaseParam<>(report);
        ApiClient.getInstance().create(ApiService.class)
                .report(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResponse>() {
                    @Override
                    public void onNext(BaseResponse bean) {
                        hideLoading();
                        ToastUtil.showLong(ReportActivity.this, R.string.toast_report_success);
                        finish();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {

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

    @Override
    protected void onLocationSelected(String address, LatLng latLng) {
        matterPlaceEt.setText(address);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report;
    }

    @Override
    protected void initViews() {
        // Wires the title bar's back button.
        super.initViews();
        // Starts in the anonymous state, matching isRealName false.
        realInfoLayout.setVisibility(View.GONE);
        realNameYesRb.setOnClickListener(this);
        realNameNoRb.setOnClickListener(this);
        getPlaceBtn.setOnClickListener(this);
        // The record button uses the inherited touch listener rather than a click listener,
        // because recording follows the press instead of a single tap.
        uploadAudioBtn.setOnTouchListener(recordTouchListener);
        deleteAudioBtn.setOnClickListener(this);
        submitBtn.setOnClickListener(this);
        callNowBtn.setOnClickListener(this);
        playVoiceBtn.setOnClickListener(this);
        matterTimeTv.setOnClickListener(this);
        //图片
        imageList = new ArrayList<>();
        imageAdapter = new ReportGridAdapter(this, false);
        imgGv.setAdapter(imageAdapter);
        imgGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                isImageMode = true;
                // While the keyboard is up, a tap only hides it, so the first tap after typing
                // never opens the picker or a preview.
                if (KeyboardUtils.isKeyboardShown(ReportActivity.this, reportTargetEt)) {
                    KeyboardUtils.hideKeyboard(reportTargetEt, ReportActivity.this);
                } else {
                    imageList = imageAdapter.getData();
                    // A position equal to the list size is treated as the add cell after the last
                    // item, e.g. with 3 images position 3 opens the picker and positions 0 to 2
                    // preview.
                    if (position == imageList.size()) {
                        // Missing media permissions send the user to PermissionsActivity with
                        // request code 153 and drop this tap; this class's result switch does not
                        // act on 153, so the user taps again after granting.
                        if (permissionChecker.lacksPermissions(PermissionConstants.MEDIA_PERMISSIONS)) {
                            PermissionsActivity.startForResult(ReportActivity.this, 153, PermissionConstants.MEDIA_PERMISSIONS);
                            return;
                        }
                        MediaChooser.chooseImages(ReportActivity.this, imageList);
                    } else {
                        if (imageList.size() > 0) {
                            PictureSelector.create(ReportActivity.this)
                                    .externalPicturePreview(position, imageList);
                        }
                    }
                }
            }
        });
        //视频
        videoList = new ArrayList<>();
        videoAdapter = new ReportGridAdapter(this, true);
        // The video grid holds at most one item, which is why preview and compression only ever
        // use index 0.
        videoAdapter.setMaxCount(1);
        videoGv.setAdapter(videoAdapter);
        videoGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                isImageMode = false;
                if (KeyboardUtils.isKeyboardShown(ReportActivity.this, reportTargetEt)) {
                    KeyboardUtils.hideKeyboard(reportTargetEt, ReportActivity.this);
                } else {
                    videoList = videoAdapter.getData();
                    if (position == videoList.size()) {
                        if (permissionChecker.lacksPermissions(PermissionConstants.MEDIA_PERMISSIONS)) {
                            PermissionsActivity.startForResult(ReportActivity.this, 153, PermissionConstants.MEDIA_PERMISSIONS);
                            return;
                        }
                        // The duration hint is shown before the picker opens, since a clip longer
                        // than MAX_RECORD_SECONDS is later reported as exactly that length.
                        ToastUtil.show(ReportActivity.this, R.string.toast_select_video_duration);
                        MediaChooser.chooseVideo(ReportActivity.this, videoList);
                    } else {
                        if (videoList.size() > 0) {
                            // The tapped position is ignored; the first video is always the one
                            // played.
                            PictureSelector.create(ReportActivity.this).externalPictureVideo(videoList.get(0).getPath());
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onRecordStart() {
        // Stops the scroll view from intercepting touches, so a hold on the record button is not
        // taken over as a scroll gesture.
        mScrollView.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    protected void onRecordStop() {
        // Puts the audio row back into its record state and hides the finished-recording layout.
        mScrollView.requestDisallowInterceptTouchEvent(false);
        uploadAudioFinishLayout.setVisibility(View.GONE);
        uploadAudioBtn.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees every result first; this method handles only RESULT_OK picker
        // results.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PictureConfig.CHOOSE_REQUEST:
                    // The picker's list replaces the current one wholesale rather than being
                    // merged with it.
                    List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                    // Logs the paths held before this result replaces them.
                    for (LocalMedia media : imageList) {
                        Log.i("图片-----》", media.getPath());
                    }
                    if (isImageMode) {
                        imageList = selectList;
                        String[] imgPaths = new String[imageList.size()];
                        for (int i = 0; i < imageList.size(); i++) {
                            imgPaths[i] = imageList.get(i).getPath();
                        }
                        uploadImages("image", imgPaths);
                    } else {
                        videoList = selectList;
                        // Only the first selected item is compressed and uploaded.
                        LocalMedia media = videoList.get(0);
                        ToastUtil.show(this, R.string.toast_please_wait_video_compress);
                        // This dialog stays up through compression and is hidden by the video
                        // upload's onNext, which therefore passes false so that no second dialog
                        // is opened.
                        showLoading();
                        // compression settings for the selected video
                        final LocalMediaConfig config = new LocalMediaConfig.Buidler()
                                .setVideoPath(media.getPath())
                                .captureThumbnailsTime(1)
                                .doH264Compress(new AutoVBRMode())
                                .setFramerate(15)
                                .setScale(1.0f)
                                .build();
                        // Compression and MediaPlayer.prepare block, so they run on a plain
                        // background thread, and the upload call is posted back to the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                OnlyCompressOverBean compressed = new LocalMediaCompress(config).startCompress();
                                // Stays -1 when the compressed file cannot be opened or prepared.
                                int duration = -1;
                                MediaPlayer player = new MediaPlayer();
                                try {
                                    player.setDataSource(compressed.getVideoPath());
                                    player.prepare();
                                    // Milliseconds are rounded up to whole seconds, e.g. 10200 ms
                                    // gives 10.2 and then 11.
                                    duration = (int) Math.ceil(player.getDuration() / 1000f);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    // Released in finally so the player is freed even when
                                    // preparing fails.
                                    player.release();
                                }
                                // A separate copy is needed because duration is reassigned and so
                                // cannot be captured by the inner Runnable.
                                int finalDuration = duration;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A duration above MAX_RECORD_SECONDS is sent as
                                        // MAX_RECORD_SECONDS; -1 from a failed read passes through
                                        // unchanged.
                                        uploadMedia("video", compressed.getVideoPath(), finalDuration > AppConstants.MAX_RECORD_SECONDS ? AppConstants.MAX_RECORD_SECONDS : finalDuration, false);
                                    }
                                });
                            }
                        }).start();
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own views first, such as the title bar's back button.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.report_real_name_yes_rb:
                isRealName = true;
                // Both fields come from the logged-in account and are display only; submitReport
                // receives just the 1 or 0 flag.
                reporterTv.setText(PoliceApplication.getLoginBean(ReportActivity.this).getRealname());
                reporterPhoneTv.setText(PoliceApplication.getLoginBean(ReportActivity.this).getUsername());
                realInfoLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.report_real_name_no_rb:
                isRealName = false;
                realInfoLayout.setVisibility(View.GONE);
                reporterTv.setText("");
                reporterPhoneTv.setText("");
                break;
            case R.id.report_get_place_btn:
                locatePlace();
                break;
            case R.id.report_matter_time_tv:
                showDateTimePicker();
                break;
            case R.id.report_play_voice_btn:
                // isPlaying comes from the base class, so the same button alternates between
                // stopping and starting playback.
                if (isPlaying) {
                    stopVoicePlayback();
                    if (voiceAnimation != null) {
                        voiceAnimation.stop();
                    }
                    playVoiceIv.setImageResource(R.drawable.report_audio_icon3);
                } else {
                    startVoicePlayback();
                    // The progress drawable is read back as an AnimationDrawable and kept in
                    // voiceAnimation, so the stop branch and both playback callbacks can end it.
                    playVoiceIv.setImageResource(R.drawable.view_play_voice_progress);
                    voiceAnimation = (AnimationDrawable) playVoiceIv.getDrawable();
                    if (voiceAnimation != null) {
                        voiceAnimation.start();
                    }
                }
                break;
            case R.id.report_call_now_btn:
                // Dials the fixed number through PhoneUtils.
                PhoneUtils.callPhone(ReportActivity.this, "110");
                break;
            case R.id.report_submit_btn:
                String targetStr = reportTargetEt.getText().toString().trim();
                String placeStr = matterPlaceEt.getText().toString().trim();
                // Not trimmed because the only text it receives is the dialog's formatted value.
                String timeStr = matterTimeTv.getText().toString();
                String contentStr = reportContentEt.getText().toString().trim();
                // Checks run in a fixed order and return at the first empty field, so one tap
                // shows at most one toast. Media is optional and is not checked.
                if (TextUtils.isEmpty(targetStr)) {
                    ToastUtil.show(ReportActivity.this, R.string.toast_please_input_target);
                    return;
                }
                if (TextUtils.isEmpty(placeStr)) {
                    ToastUtil.show(ReportActivity.this, R.string.toast_please_input_address);
                    return;
                }
                if (TextUtils.isEmpty(timeStr)) {
                    ToastUtil.show(ReportActivity.this, R.string.toast_please_input_time);
                    return;
                }
                if (TextUtils.isEmpty(contentStr)) {
                    ToastUtil.show(ReportActivity.this, R.string.toast_please_input_content);
                    return;
                }
                // Joins the media IDs with commas and strips the trailing comma, e.g. IDs a and b
                // give "a,b"; with no upload or an empty ID array the string stays empty, because
                // lastIndexOf returns -1.
                String images = "";
                if (imageUpload != null) {
                    String[] imgId = imageUpload.getMediaIds();
                    for (String anImgId : imgId) {
                        images += anImgId + ",";
                    }
                    if (images.lastIndexOf(",") > -1) {
                        images = images.substring(0, images.lastIndexOf(","));
                    }
                }
                // Same joining for the voice IDs.
                String voices = "";
                if (audioUpload != null) {
                    String[] voiceId = audioUpload.getMediaIds();
                    for (String aVoiceId : voiceId) {
                        voices += aVoiceId + ",";
                    }
                    if (voices.lastIndexOf(",") > -1) {
                        voices = voices.substring(0, voices.lastIndexOf(","));
                    }
                }
                // Same joining for the video ID.
                String videos = "";
                if (videoUpload != null) {
                    String[] videoId = videoUpload.getMediaIds();
                    for (String aVideoId : videoId) {
                        videos += aVideoId + ",";
                    }
                    if (videos.lastIndexOf(",") > -1) {
                        videos = videos.substring(0, videos.lastIndexOf(","));
                    }
                }
                submitReport(isRealName ? 1 : 0, targetStr, placeStr, timeStr, contentStr, images, voices, videos);
                break;
            case R.id.report_upload_audio_finish_delete_btn:
                // Removes the local recording and its upload, and resets the audio row to its record state.
                File audioFile = new File(getAudioFilePath());
                // The file is deleted only when it exists, but the path and audioUpload are
                // cleared either way, so a later submit sends no voice IDs.
                if (audioFile.exists()) {
                    audioFile.delete();
                }
                uploadAudioFinishLayout.setVisibility(View.GONE);
                uploadAudioBtn.setVisibility(View.VISIBLE);
                setAudioFilePath("");
                audioUpload = null;
                ToastUtil.showText(ReportActivity.this,"删除已录制的语音");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onVoicePlaybackEnd() {
        if (voiceAnimation != null) {
            voiceAnimation.stop();
        }
        playVoiceIv.setImageResource(R.drawable.report_audio_icon3);
    }

    @Override
    protected void onVoicePlaybackError() {
        if (voiceAnimation != null) {
            voiceAnimation.stop();
        }
        playVoiceIv.setImageResource(R.drawable.report_audio_icon3);
    }
}
