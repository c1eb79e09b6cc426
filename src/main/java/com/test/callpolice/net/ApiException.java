package com.test.callpolice.net;

/**
 * A server reply whose code is not success (200). Raised by ApiClient's converter, so the
 * Observer of the call gets it in onError.
 */
public class ApiException extends RuntimeException {
    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    /** Code 401: the token is missing or unknown; the user must sign in again. */
    public boolean isUserInvalid() {
        return code == 401;
    }

    /** Code 400: the server could not read the request. */
    public boolean isDataFormatInvalid() {
        return code == 400;
    }
}
