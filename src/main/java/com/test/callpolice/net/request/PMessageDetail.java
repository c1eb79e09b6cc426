package com.test.callpolice.net.request;

/**
 * One news item by id.
 */
public class PMessageDetail {
    private long id;

    public void setId(long id) {
        this.id = id;
    }
}
