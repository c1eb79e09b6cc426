package com.test.callpolice.net.response;

/**
 * The signed-in user, as login and register return it (stored under SP_USER_KEY).
 */
public class LoginBean {
    private String token;
    private String username;
    private String realname;

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    public String getRealname() {
        return realname;
    }
}
