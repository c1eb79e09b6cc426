/*
 * Adds three features to a BaseActivity, which subclasses wire to their views: hold-to-talk voice
 * recording through recordTouchListener, playback of the clip at audioFilePath, and finding the
 * device's current address. Recording and playback share audioFilePath, so a finished recording is
 * what startVoicePlayback plays next unless setAudioFilePath replaces it. Each feature reports
 * through protected hooks that do nothing by default, except onPermissionDenied. onDestroy cancels
 * a running recording, stops playback, drops location updates and clears pending posts, so no hook
 * fires after the screen is gone.
 */
package com.test.callpolice.ui;

import android.Manifest;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.test.callpolice.base.BaseActivity;
import com.test.callpolice.base.PermissionConstants;
import com.test.callpolice.base.PoliceApplication;
import com.test.callpolice.utils.Logger;
import com.test.callpolice.utils.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Screen with hold-to-talk voice recording, playback of the recorded clip and locating the
 * current address. Subclasses react through the hooks, which do nothing by default.
 */
public abstract class BaseAudioActivity extends BaseActivity {
    /**
     * On the chat page the held button shows "松开 结束" while recording.
     */
    protected boolean isChatPage;
    /**
     * True from a successful player.start until releasePlayer; releasePlayer fires onPlayStop only
     * when it clears this flag, so a playback that never started never fires onPlayStop.
     */
    protected boolean isPlaying;

    /**
     * Empty until the first recording or setAudioFilePath; each startRecording replaces it with a
     * new file named by the current time in milliseconds.
     */
    private String audioFilePath = "";
    /**
     * Non-null only while recording; the touch handlers and onDestroy use it to tell whether a
     * recording is running.
     */
    private MediaRecorder recorder;
    /**
     * Taken from elapsedRealtime, so the measured length does not change when the wall clock is
     * adjusted.
     */
    private long recordStartTime;
    private MediaPlayer player;
    /**
     * The listener registered by locatePlace, kept so removeLocationUpdates can unregister it from
     * every provider at once.
     */
    private LocationListener locationListener;
    /** Turns fixes into addresses; made at the first fix. */
    Geocoder geocoder;
    /**
     * Main-thread handler for the deferred playback error; onDestroy clears its queue.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Records while the view is held: release to finish, a recording under a second is dropped.
     */
    protected View.OnTouchListener recordTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Only RECORD_AUDIO is checked, but the whole RECORD_PERMISSIONS group is
                    // requested; the touch is consumed without recording, so the user must press
                    // again after granting.
                    if (permissionChecker.lacksPermissions(Manifest.permission.RECORD_AUDIO)) {
                        PermissionsActivity.startForResult(BaseAudioActivity.this, 153, PermissionConstants.RECORD_PERMISSIONS);
                        return true;
                    }
                    // On failure startRecording has already released the recorder, so the later
                    // ACTION_UP finds recorder null and does nothing.
                    if (startRecording()) {
                        setHoldText(v, "松开 结束");
                        onRecordStart();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    setHoldText(v, "按住 说话");
                    finishRecording();
                    break;
                // An aborted gesture drops the clip instead of keeping it.
                case MotionEvent.ACTION_CANCEL:
                    setHoldText(v, "按住 说话");
                    if (recorder != null) {
                        cancelRecording();
                    }
                    break;
            }
            // Returning true for every action keeps the view receiving the rest of the gesture,
            // including ACTION_UP.
            return true;
        }
    };

    private void setHoldText(View v, String text) {
        // Other pages, and views that are not a TextView, keep their own label.
        if (isChatPage && v instanceof TextView) {
            ((TextView) v).setText(text);
        }
    }

    /**
     * Starts recording AAC into a new file; false when the recorder could not start.
     */
    private boolean startRecording() {
        // The app's music directory on external storage, or the cache directory when
        // getExternalFilesDir returns null because external storage is unavailable.
        File dir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null) {
            dir = getCacheDir();
        }
        dir.mkdirs();
        audioFilePath = new File(dir, System.currentTimeMillis() + ".m4a").getAbsolutePath();
        recorder = new MediaRecorder();
        try {
            // The setters follow MediaRecorder's required order: source, output format, encoder
            // and file, then prepare before start; a failure in any step lands in the catch.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(audioFilePath);
            recorder.prepare();
            recorder.start();
            // Taken only after start succeeds, so the measured length leaves out setup time.
            recordStartTime = SystemClock.elapsedRealtime();
            return true;
        } catch (IOException | RuntimeException e) {
            Logger.error("record: " + e);
            // Released on any failure, so recorder stays null and no later touch treats this as a
            // running recording.
            releaseRecorder();
            ToastUtil.showText(this, "无法录音");
            return false;
        }
    }

    /**
     * Stops and releases the recorder; false when it had nothing usable to stop.
     */
    private boolean stopRecorder() {
        // MediaRecorder.stop throws a RuntimeException when no valid data was recorded, such as
        // after an almost immediate release; that case is returned as false instead.
        boolean stopped = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            stopped = false;
        }
        // Released in both cases, which also sets recorder to null.
        releaseRecorder();
        return stopped;
    }

    private void finishRecording() {
        if (recorder == null) {
            return;
        }
        // Measured before stopping. Example: held for 2300 ms gives ceil(2.3) = 3 seconds for
        // onAudioRecorded; held for 800 ms is under 1000, so the file is deleted.
        long millis = SystemClock.elapsedRealtime() - recordStartTime;
        // stopRecorder is evaluated first, so the recorder is released even when the clip turns
        // out too short.
        if (!stopRecorder() || millis < 1000) {
            new File(audioFilePath).delete();
            ToastUtil.showText(this, "录音时间太短");
            // A short or failed clip ends with onRecordCancel instead of onRecordStop.
            onRecordCancel();
            return;
        }
        // onRecordStop runs before onAudioRecorded receives the rounded seconds and the path.
        onRecordStop();
        // Whole seconds, rounded up.
        onAudioRecorded((int) Math.ceil(millis / 1000f), audioFilePath);
    }

    private void cancelRecording() {
        // The result is ignored: the file is deleted whether or not stop succeeded.
        stopRecorder();
        new File(audioFilePath).delete();
        onRecordCancel();
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Plays getAudioFilePath(); onVoicePlaybackEnd follows when it ends, onVoicePlaybackError when
     * it cannot play.
     */
    protected void startVoicePlayback() {
        // Any earlier player is stopped and released first, firing onPlayStop if it was playing,
        // so only one clip plays at a time.
        stopVoicePlayback();
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Released first, so isPlaying is false and onPlayStop has fired before
                // onVoicePlaybackEnd runs.
                releasePlayer();
                onVoicePlaybackEnd();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                releasePlayer();
                onVoicePlaybackError();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            // prepare blocks until the file is ready; a missing file makes setDataSource or
            // prepare throw into the catch.
            player.setDataSource(audioFilePath);
            player.prepare();
            player.start();
            isPlaying = true;
            onPlayStart();
        } catch (IOException | RuntimeException e) {
            Logger.error("play: " + e);
            // isPlaying is still false here, so releasePlayer does not fire onPlayStop.
            releasePlayer();
            // Posted, so the caller has finished its own start-up before it is undone.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onVoicePlaybackError();
                }
            });
        }
    }

    protected void stopVoicePlayback() {
        // stop is valid only after start, so a player that never started is only released.
        if (player != null && isPlaying) {
            player.stop();
        }
        releasePlayer();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (isPlaying) {
            isPlaying = false;
            onPlayStop();
        }
    }

    public String getAudioFilePath() {
        return audioFilePath;
    }

    public void setAudioFilePath(String audioFilePath) {
        this.audioFilePath = audioFilePath;
    }

    /**
     * Finds the current address: the newest last known fix, else the next fix of any enabled
     * provider. It becomes PoliceApplication.currentLocation and goes to onLocationSelected. Asks
     * for the location permission first when it is missing.
     */
    protected void locatePlace() {
        // Checks both fine and coarse location; nothing resumes on its own after the permission
        // result, so locatePlace has to be called again.
        if (permissionChecker.lacksPermissions(PermissionConstants.LOCATION_PERMISSIONS)) {
            PermissionsActivity.startForResult(this, 153, PermissionConstants.LOCATION_PERMISSIONS);
            return;
        }
        final LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // Only enabled providers; if none is enabled, both loops do nothing and no address is
            // reported.
            List<String> providers = manager.getProviders(true);
            Location best = null;
            for (String provider : providers) {
                Location location = manager.getLastKnownLocation(provider);
                // Keeps the most recent reading by its time, e.g. a network reading from a minute
                // ago beats a GPS reading from an hour ago.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            if (best != null) {
                onLocationFound(best);
                return;
            }
            // Drops a listener left by an earlier call, so repeated calls never leave several
            // listeners registered.
            removeLocationUpdates();
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // The first reading from any provider wins; unregistering first stops the
                    // other providers from reporting again.
                    removeLocationUpdates();
                    onLocationFound(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            for (String provider : providers) {
                // minTime and minDistance of 0 ask for a reading as soon as possible; callbacks
                // run on the main looper.
                manager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // A SecurityException from a missing permission is only logged, and no address is
            // reported.
            Logger.error("locate: " + e);
        }
    }

    private void removeLocationUpdates() {
        if (locationListener != null) {
            ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
            locationListener = null;
        }
    }

    /**
     * The geocoded address line, or "latitude,longitude" when none is known.
     */
    private void onLocationFound(Location location) {
        // Fallback text, e.g. latitude 30.5 and longitude 114.25 give "30.5,114.25".
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        String address = lat + "," + lng;
        try {
            if (geocoder == null) {
                // Created once and reused; Locale.CHINA asks for addresses in Chinese.
                geocoder = new Geocoder(this, Locale.CHINA);
            }
            // Runs synchronously on the calling thread and may throw IOException when the
            // geocoding service is unavailable; the coordinate text is kept then.
            List<Address> list = geocoder.getFromLocation(lat, lng, 1);
            // getMaxAddressLineIndex is -1 when the address has no lines, so this check keeps
            // getAddressLine(0) in range.
            if (list != null && !list.isEmpty() && list.get(0).getMaxAddressLineIndex() >= 0) {
                address = list.get(0).getAddressLine(0);
            }
        } catch (IOException | RuntimeException e) {
            Logger.error("geocode: " + e);
        }
        // Set before the hook, so code reading currentLocation inside onLocationSelected already
        // sees the new address.
        PoliceApplication.currentLocation = address;
        onLocationSelected(address, new LatLng(lat, lng));
    }

    @Override
    protected void initData() {
    }

    protected void onRecordStart() {
    }

    protected void onRecordStop() {
    }

    protected void onRecordCancel() {
    }

    protected void onAudioRecorded(int seconds, String path) {
    }

    protected void onPlayStart() {
    }

    protected void onPlayStop() {
    }

    protected void onVoicePlaybackEnd() {
    }

    protected void onVoicePlaybackError() {
    }

    protected void onLocationSelected(String address, LatLng latLng) {
    }

    protected void onPermissionGranted() {
    }

    protected void onPermissionDenied() {
        // By default a denied permission shows the base activity's permission dialog.
        showPermissionDialog();
    }

    @Override
    protected void onDestroy() {
        // A running recording is cancelled, deleting its file and firing onRecordCancel, before
        // the screen goes.
        if (recorder != null) {
            cancelRecording();
        }
        stopVoicePlayback();
        removeLocationUpdates();
        // Removes a posted onVoicePlaybackError so it cannot run after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
