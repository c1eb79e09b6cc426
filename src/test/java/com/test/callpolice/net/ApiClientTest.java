/*
 * Checks how ApiClient reports server refusals through ApiException flags and messages. Each call
 * goes through refusal, which blocks for the first emission and fails the test unless an
 * ApiException is thrown. An unaccepted token must set only the user-invalid flag, and an empty
 * register payload only the data-format flag. A wrong password must set neither flag and carry the
 * server's text as the message.
 */
package com.test.callpolice.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.test.callpolice.TestSupport;
import com.test.callpolice.base.PoliceApplication;
import com.test.callpolice.net.base.BaseParam;
import com.test.callpolice.net.request.PLogin;
import com.test.callpolice.net.request.PRegister;

import io.reactivex.Observable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private static ApiException refusal(Observable<?> call) {
        try {
            // Only ApiException is caught; any other error from blockingFirst propagates and fails
            // the test.
            call.blockingFirst();
        } catch (ApiException e) {
            return e;
        }
        fail("no ApiException");
        // fail always throws, so this return is never reached; Java still requires one.
        return null;
    }

    @Test
    public void serverRefusalsBecomeApiExceptions() throws Exception {
        TestSupport.server();
        ApiService api = ApiClient.getInstance().create(ApiService.class);
        PoliceApplication.token = "expired";
        ApiException invalidUser = refusal(api.checkCall(new BaseParam<>()));
        assertTrue(invalidUser.isUserInvalid());
        assertFalse(invalidUser.isDataFormatInvalid());

        ApiException unreadable = refusal(api.register(new BaseParam<PRegister>()));
        assertTrue(unreadable.isDataFormatInvalid());
        assertFalse(unreadable.isUserInvalid());

        PLogin login = new PLogin();
        login.setUsername("13900000000");
        login.setPassword("wrong-password");
        ApiException wrong = refusal(api.login(new BaseParam<>(login)));
        assertFalse(wrong.isUserInvalid() || wrong.isDataFormatInvalid());
        assertEquals("用户名或密码错误", wrong.getMessage());
    }
}
