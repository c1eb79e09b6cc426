package com.luck.picture.lib;

// Stand-in for the com.luck PictureSelector library, over the system picker, camera and viewer
// intents. Results become LocalMedia with file paths: content is copied into the app's cache dir.

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Entry point: {@code create(activity)}, then a chooser ({@link #openGallery}, {@link #openCamera})
 * or a viewer; the chooser's result is read with {@link #obtainMultipleResult(Intent)}.
 */
public final class PictureSelector {

    private static final String TAG = "PictureSelector";

    // The last chooser request, read back (and cleared) by obtainMultipleResult.
    private static Context appContext;
    private static List<LocalMedia> selected = new ArrayList<>();
    private static int maxNum = Integer.MAX_VALUE;
    private static int kind;
    private static Uri cameraUri;

    private final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        appContext = activity.getApplicationContext();
        return new PictureSelector(activity);
    }

    /** The system picker, for PictureMimeType.ofImage(), ofVideo() or ofAll(). */
    public SelectionModel openGallery(int mimeType) {
        return new SelectionModel(mimeType, false);
    }

    /** The system camera, for a photo. */
    public SelectionModel openCamera(int mimeType) {
        return new SelectionModel(mimeType, true);
    }

    /** Shows medias[position] in the system image viewer. */
    public void externalPicturePreview(int position, List<LocalMedia> medias) {
        view(medias.get(position).getPath(), "image/*");
    }

    /** Plays the video file in the system player. */
    public void externalPictureVideo(String path) {
        view(path, "video/*");
    }

    private void view(String path, String type) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(new File(path)), type));
    }

    /**
     * The media of a chooser result: the camera's photo, or the picker's Uris (getClipData() for
     * several, else getData()), after the ones passed to selectionMedia, keeping the newest
     * maxSelectNum. "file" Uris are used in place; other Uris are copied into the cache dir.
     * Items that cannot be read are left out.
     */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (cameraUri != null) {
            uris.add(cameraUri);
        } else if (data != null && data.getClipData() != null) {
            ClipData clip = data.getClipData();
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            }
        } else if (data != null && data.getData() != null) {
            uris.add(data.getData());
        }
        List<LocalMedia> result = new ArrayList<>(selected);
        for (Uri uri : uris) {
            LocalMedia media = toLocalMedia(uri);
            if (media != null) {
                result.add(media);
            }
        }
        while (result.size() > maxNum) {
            result.remove(0);
        }
        selected = new ArrayList<>();
        maxNum = Integer.MAX_VALUE;
        cameraUri = null;
        return result;
    }

    private static LocalMedia toLocalMedia(Uri uri) {
        try {
            File file;
            String type;
            if ("file".equals(uri.getScheme())) {
                file = new File(uri.getPath());
                type = URLConnection.guessContentTypeFromName(file.getName());
            } else {
                ContentResolver resolver = appContext.getContentResolver();
                type = resolver.getType(uri);
                String suffix = type == null ? "" : "." + type.substring(type.indexOf('/') + 1);
                file = File.createTempFile("media_", suffix, appContext.getCacheDir());
                try (InputStream in = resolver.openInputStream(uri);
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            if (type == null) {
                type = kind == PictureConfig.TYPE_VIDEO ? "video/mp4" : "image/jpeg";
            }
            return new LocalMedia(file.getPath(), type);
        } catch (Exception e) {
            Log.w(TAG, "cannot read " + uri, e);
            return null;
        }
    }

    /** One chooser request being set up. */
    public final class SelectionModel {

        private final int mimeType;
        private final boolean camera;
        private int maxSelectNum = 9;
        private List<LocalMedia> selectionMedia = new ArrayList<>();

        SelectionModel(int mimeType, boolean camera) {
            this.mimeType = mimeType;
            this.camera = camera;
        }

        /** The most items the result holds, the already selected ones included. */
        public SelectionModel maxSelectNum(int maxSelectNum) {
            this.maxSelectNum = maxSelectNum;
            return this;
        }

        /** Already selected items; the result starts with them. */
        public SelectionModel selectionMedia(List<LocalMedia> selectionMedia) {
            this.selectionMedia = selectionMedia == null ? new ArrayList<LocalMedia>() : selectionMedia;
            return this;
        }

        /** Starts the picker or camera; its result arrives in onActivityResult with requestCode. */
        public void forResult(int requestCode) {
            boolean video = mimeType == PictureConfig.TYPE_VIDEO;
            Intent intent;
            if (camera) {
                // the camera writes into a new MediaStore entry, copied to the cache dir later
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                cameraUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                cameraUri = null;
                intent = new Intent(Intent.ACTION_GET_CONTENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(video ? "video/*" : mimeType == PictureConfig.TYPE_IMAGE ? "image/*" : "*/*")
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectNum > 1);
                if (mimeType == PictureMimeType.ofAll()) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                }
            }
            maxNum = maxSelectNum;
            selected = new ArrayList<>(selectionMedia);
            kind = mimeType;
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
