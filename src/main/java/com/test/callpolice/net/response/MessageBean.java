/*
 * One news item as Gson reads it; MessageListBean holds a page of these and getMessageDetail
 * returns one.
 */
package com.test.callpolice.net.response;

/**
 * A news item (notice, information, convenience, ...).
 */
public class MessageBean {
    /**
     * Passed to PMessageDetail.setId to fetch this item.
     */
    private long id;
    private String title;
    private String content;
    private String createdAt;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
