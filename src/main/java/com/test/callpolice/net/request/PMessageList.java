/*
 * Parameters for ApiService.getMessageList; the field names become the JSON keys inside
 * BaseParam.data.
 */
package com.test.callpolice.net.request;

/**
 * One page (from 0) of a news category.
 */
public class PMessageList {
    /**
     * Counts from 0.
     */
    private int page;
    private int size;
    private int newsCategoryId;

    public void setPage(int page) {
        this.page = page;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setNewsCategoryId(int newsCategoryId) {
        this.newsCategoryId = newsCategoryId;
    }
}
