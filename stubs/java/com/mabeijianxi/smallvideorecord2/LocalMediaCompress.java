package com.mabeijianxi.smallvideorecord2;

// Stand-in for the mabeijianxi small-video library's compression: it does not re-encode, it hands
// back a playable copy of the input (a temp file, in the app's cache dir on Android).

import android.util.Log;

import com.mabeijianxi.smallvideorecord2.model.LocalMediaConfig;
import com.mabeijianxi.smallvideorecord2.model.OnlyCompressOverBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LocalMediaCompress {

    private final LocalMediaConfig config;

    public LocalMediaCompress(LocalMediaConfig config) {
        this.config = config;
    }

    /** Blocks while copying; if the copy fails, the input path is handed back. */
    public OnlyCompressOverBean startCompress() {
        File in = new File(config.getVideoPath());
        String name = in.getName();
        int dot = name.lastIndexOf('.');
        try {
            File out = File.createTempFile("compress_", dot < 0 ? ".mp4" : name.substring(dot));
            try (InputStream from = new FileInputStream(in); OutputStream to = new FileOutputStream(out)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = from.read(buffer)) != -1; ) {
                    to.write(buffer, 0, n);
                }
            }
            return new OnlyCompressOverBean(out.getPath());
        } catch (IOException e) {
            Log.w("LocalMediaCompress", "copy failed: " + in, e);
            return new OnlyCompressOverBean(in.getPath());
        }
    }
}
