package com.test.callpolice.net.base;

import com.test.callpolice.base.PoliceApplication;

/**
 * Body of every request: {"token": the signed-in user's token, "data": the call's parameters}.
 */
public class BaseParam<T> {
    private String token;
    private T data;

    public BaseParam() {
        this(null);
    }

    public BaseParam(T data) {
        this.token = PoliceApplication.token;
        this.data = data;
    }
}
