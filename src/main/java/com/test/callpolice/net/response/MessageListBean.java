package com.test.callpolice.net.response;

import java.util.List;

/**
 * One page of news and the category's total count.
 */
public class MessageListBean {
    private List<MessageBean> newsList;
    private int totalCount;

    public List<MessageBean> getNewsList() {
        return newsList;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
