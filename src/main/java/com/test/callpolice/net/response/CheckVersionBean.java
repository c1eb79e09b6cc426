package com.test.callpolice.net.response;

/**
 * Reply of getVersionInfo: ifNewVersion 1 when a newer version exists, isForce 1 when it is required.
 */
public class CheckVersionBean {
    private int ifNewVersion;
    private int isForce;
    private String title;
    private String content;

    public int getIfNewVersion() {
        return ifNewVersion;
    }

    public int getIsForce() {
        return isForce;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
