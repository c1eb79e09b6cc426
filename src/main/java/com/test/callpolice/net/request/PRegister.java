/*
 * Registration parameters for ApiService.register, written by Gson under their field names as
 * BaseParam.data.
 */
package com.test.callpolice.net.request;

/**
 * Registration; phoneCode is the verification code sent to the username (a phone number).
 */
public class PRegister {
    private String username;
    private String password;
    private String realname;
    private String idCard;
    /**
     * The code the user received after ApiService.getVerifyCode was called for the same username.
     */
    private String phoneCode;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }
}
