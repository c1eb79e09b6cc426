package com.mabeijianxi.smallvideorecord2.model;

// Stand-in for the mabeijianxi small-video library: the outcome of a compression.

public class OnlyCompressOverBean {

    private final String videoPath;

    public OnlyCompressOverBean(String videoPath) {
        this.videoPath = videoPath;
    }

    /** Path of the resulting video file. */
    public String getVideoPath() {
        return videoPath;
    }
}
