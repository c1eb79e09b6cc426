/*
 * Sign-in parameters, written by Gson as the data of a BaseParam for ApiService.login.
 */
package com.test.callpolice.net.request;

/**
 * Sign in.
 */
public class PLogin {
    private String username;
    private String password;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
