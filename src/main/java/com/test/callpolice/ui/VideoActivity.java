/*
 * Plays one video, whose URI comes from the JUMP_KEY_VIDEO_URL extra, in a VideoView sized to the
 * display with a MediaController for playback controls. The loading indicator is shown just before
 * start and hidden when the player is prepared or reports an error, and a toast announces
 * completion.
 */
package com.test.callpolice.ui;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.MediaController;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.test.callpolice.R;
import com.test.callpolice.utils.ToastUtil;
import com.test.callpolice.base.BaseActivity;

public class VideoActivity extends BaseActivity {
    String videoPath = "";

    @BindView(R.id.video_view)
    VideoView videoView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video;
    }

    @Override
    protected void initData() {
        videoPath = getIntent().getStringExtra("JUMP_KEY_VIDEO_URL");
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Width and height take the display's pixel size, for example a 1080x1920 display gives a
        // 1080x1920 view.
        videoView.getLayoutParams().width = dm.widthPixels;
        videoView.getLayoutParams().height = dm.heightPixels;

        MediaController controller = new MediaController(this);
        controller.setMediaPlayer(videoView);
        videoView.setMediaController(controller);
        Uri uri=Uri.parse(videoPath);
        videoView.setVideoURI(uri);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                hideLoading();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                hideLoading();
                // Returning false leaves the error unhandled here, so the framework's default
                // error handling still runs.
                return false;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                ToastUtil.show(VideoActivity.this, R.string.toast_video_play_completion);
            }
        });
        showLoading();
        videoView.start();
        videoView.requestFocus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills videoView through VideoActivity_ViewBinding.
        ButterKnife.bind(this);
    }
}
