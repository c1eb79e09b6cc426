package com.test.callpolice.net.response;

/**
 * A local media file and its duration in seconds.
 */
public class LocalFileBean {
    private String path;
    private long duration;

    public LocalFileBean(String path, long duration) {
        this.path = path;
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }
}
