package com.test.callpolice.net.response;

/**
 * Reply of an upload: one media id per uploaded file, in order.
 */
public class UploadFileBean {
    private String[] mediaIds;

    public String[] getMediaIds() {
        return mediaIds;
    }
}
