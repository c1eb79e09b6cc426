package com.test.callpolice.net.response;

/**
 * Reply of getRegistAgreement: the agreement as HTML.
 */
public class RegistAgreementBean {
    private String registerProtocol;

    public String getRegisterProtocol() {
        return registerProtocol;
    }
}
