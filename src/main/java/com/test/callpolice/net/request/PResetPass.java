package com.test.callpolice.net.request;

/**
 * Password change: the current password and the new one.
 */
public class PResetPass {
    private String oldPassword;
    private String password;

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
