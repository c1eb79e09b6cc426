package com.test.callpolice.net.request;

/**
 * Asks for a verification code for the username; type is the purpose.
 */
public class PVerifyCode {
    private String username;
    private int type;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setType(int type) {
        this.type = type;
    }
}
