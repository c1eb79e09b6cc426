/*
 * Shows a camera preview on a SurfaceView and records one MPEG-4 clip (H.264 video, AAC audio)
 * into outputDir/fileName. setPreview registers a surface callback that opens the camera and
 * starts the preview when the surface appears, and that stops any recording and releases the
 * camera when the surface goes. start opens the camera too if needed, unlocks it for a
 * MediaRecorder and records; stop, saveRecording and cancelRecording end it. cameraId is read only
 * when the camera is first opened, and outputDir and fileName only when a path is built.
 */
package com.test.callpolice.display;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.test.callpolice.utils.Logger;
import com.test.callpolice.utils.ToastUtil;

import java.io.File;
import java.io.IOException;

/**
 * Camera preview on a SurfaceView and video recording into one file with MediaRecorder. The
 * camera opens when the preview surface exists (or at start) and is released with the surface.
 */
public class CameraRecorder {
    private final Context context;
    /**
     * Defaults to 0; openCamera reads it only when no camera is open, so a later setSource takes
     * effect once the camera has been released.
     */
    private int cameraId;
    /**
     * start creates it if missing; getFilePath joins it with fileName.
     */
    private File outputDir;
    private String fileName;
    private SurfaceHolder holder;
    private SurfaceCallback surfaceCallback;
    private Camera camera;
    private MediaRecorder mediaRecorder;
    /**
     * True only between a successful mediaRecorder.start and stop or releaseRecorder.
     */
    private boolean recording;

    public interface SurfaceCallback {
        void onSurfaceCreated(SurfaceHolder holder);

        void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height);

        void onSurfaceDestroyed(SurfaceHolder holder);
    }

    public CameraRecorder(Context context) {
        this.context = context;
    }

    /**
     * Chooses the camera; an id beyond the device's cameras falls back to the last one (or 0).
     */
    public void setSource(int cameraId) {
        // Example: with two cameras, setSource(5) gives min(5, 1) = 1; with none, min(5, -1) = -1
        // and max turns it into 0.
        this.cameraId = Math.max(0, Math.min(cameraId, Camera.getNumberOfCameras() - 1));
    }

    /**
     * A null directory (no external storage) means the cache directory.
     */
    public void setOutputDir(File outputDir) {
        this.outputDir = outputDir != null ? outputDir : context.getCacheDir();
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return new File(outputDir, fileName).getAbsolutePath();
    }

    public void setSurfaceCallback(SurfaceCallback surfaceCallback) {
        this.surfaceCallback = surfaceCallback;
    }

    public void setPreview(SurfaceView surfaceView) {
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // Stored before openCamera, which starts the preview only when a holder is set.
                holder = surfaceHolder;
                openCamera();
                if (surfaceCallback != null) {
                    surfaceCallback.onSurfaceCreated(surfaceHolder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                if (surfaceCallback != null) {
                    surfaceCallback.onSurfaceChanged(surfaceHolder, format, width, height);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Recording stops before the camera is released, because the recorder is using
                // both the camera and this surface.
                stop();
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
                holder = null;
                if (surfaceCallback != null) {
                    surfaceCallback.onSurfaceDestroyed(surfaceHolder);
                }
            }
        });
    }

    /**
     * Opens the camera (once) in portrait and starts the preview when a surface exists.
     */
    private void openCamera() {
        try {
            if (camera == null) {
                camera = Camera.open(cameraId);
                // Rotates only the on-screen preview; the recorded clip is rotated through
                // setOrientationHint.
                camera.setDisplayOrientation(90);
            }
            if (holder != null) {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } catch (IOException | RuntimeException e) {
            Logger.error("camera: " + e);
        }
    }

    /**
     * Starts recording into getFilePath(), replacing the file.
     */
    public void start() {
        // A second start while recording is ignored, so the running file is kept.
        if (recording) {
            return;
        }
        try {
            openCamera();
            // The camera must be unlocked before MediaRecorder.setCamera can use it; if openCamera
            // failed, camera is null and this throws into the catch.
            camera.unlock();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setCamera(camera);
            // MediaRecorder needs this order: sources, then output format, then encoders and
            // sizes, then output file, prepare and start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Fixed 640x480 at 30 fps and 1,048,576 bits per second (1024 * 1024).
            mediaRecorder.setVideoSize(640, 480);
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.setVideoEncodingBitRate(1024 * 1024);
            mediaRecorder.setOrientationHint(orientation());
            outputDir.mkdirs();
            mediaRecorder.setOutputFile(getFilePath());
            if (holder != null) {
                mediaRecorder.setPreviewDisplay(holder.getSurface());
            }
            mediaRecorder.prepare();
            mediaRecorder.start();
            recording = true;
        } catch (IOException | RuntimeException e) {
            Logger.error("record: " + e);
            // Frees the half-built recorder and locks the camera again, so the preview stays
            // usable.
            releaseRecorder();
            ToastUtil.showText(context, "无法开始录像");
        }
    }

    /**
     * The camera's mounting angle, so the clip plays upright in portrait.
     */
    private int orientation() {
        // Reached when the device reports no camera, since setSource keeps the id at or below the
        // last index.
        if (cameraId >= Camera.getNumberOfCameras()) {
            return 90;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.orientation;
    }

    /**
     * Ends a recording, keeping whatever was written.
     */
    public void stop() {
        if (recording) {
            // Cleared first, so even a throwing stop leaves the state as not recording.
            recording = false;
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // Stopped before any frame was written: the file is unusable.
                Logger.error("stop: " + e);
            }
        }
        // Runs on every stop, so the recorder is freed and the camera relocked each time.
        releaseRecorder();
    }

    public void saveRecording() {
        stop();
    }

    public void cancelRecording() {
        stop();
        // Deletes the clip; saveRecording leaves it at getFilePath.
        new File(getFilePath()).delete();
    }

    public boolean isRecording() {
        return recording;
    }

    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
            if (camera != null) {
                // Locking hands the camera back to this object after the recorder has used it.
                camera.lock();
            }
        }
        recording = false;
    }
}
