package com.test.callpolice.net;

import com.test.callpolice.net.base.BaseParam;
import com.test.callpolice.net.base.BaseResponse;
import com.test.callpolice.net.request.PCallAdd;
import com.test.callpolice.net.request.PLogin;
import com.test.callpolice.net.request.PMessageDetail;
import com.test.callpolice.net.request.PMessageList;
import com.test.callpolice.net.request.PRegister;
import com.test.callpolice.net.request.PReport;
import com.test.callpolice.net.request.PResetPass;
import com.test.callpolice.net.request.PVerifyCode;
import com.test.callpolice.net.response.CallAdd;
import com.test.callpolice.net.response.CheckCall;
import com.test.callpolice.net.response.CheckVersionBean;
import com.test.callpolice.net.response.LoginBean;
import com.test.callpolice.net.response.MessageBean;
import com.test.callpolice.net.response.MessageListBean;
import com.test.callpolice.net.response.RegistAgreementBean;

import io.reactivex.Observable;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * The server's REST calls: JSON BaseParam in, BaseResponse out. Calls without parameters take a
 * raw BaseParam (Retrofit refuses a wildcard parameter type).
 */
public interface ApiService {

    /** Whether the signed-in user has an open alarm. */
    @POST("checkCall")
    Observable<BaseResponse<CheckCall>> checkCall(@Body BaseParam param);

    /** Opens an alarm. */
    @POST("addCall")
    Observable<BaseResponse<CallAdd>> addCall(@Body BaseParam<PCallAdd> param);

    @POST("getVersionInfo")
    Observable<BaseResponse<CheckVersionBean>> getVersionInfo(@Body BaseParam param);

    @POST("getRegistAgreement")
    Observable<BaseResponse<RegistAgreementBean>> getRegistAgreement(@Body BaseParam param);

    @POST("register")
    Observable<BaseResponse<LoginBean>> register(@Body BaseParam<PRegister> param);

    @POST("login")
    Observable<BaseResponse<LoginBean>> login(@Body BaseParam<PLogin> param);

    /** Sends a verification code for the username (a phone number). */
    @POST("getVerifyCode")
    Observable<BaseResponse<Object>> getVerifyCode(@Body BaseParam<PVerifyCode> param);

    @POST("resetPassword")
    Observable<BaseResponse<Object>> resetPassword(@Body BaseParam<PResetPass> param);

    @POST("report")
    Observable<BaseResponse<Object>> report(@Body BaseParam<PReport> param);

    /** The notices (news category 1). */
    @POST("getNoticeList")
    Observable<BaseResponse<MessageListBean>> getNoticeList(@Body BaseParam param);

    /** One page of a news category. */
    @POST("getMessageList")
    Observable<BaseResponse<MessageListBean>> getMessageList(@Body BaseParam<PMessageList> param);

    @POST("getMessageDetail")
    Observable<BaseResponse<MessageBean>> getMessageDetail(@Body BaseParam<PMessageDetail> param);

    /** An uploaded file, at ApiClient.getFileUrl(mediaId). */
    @GET
    Observable<ResponseBody> getFile(@Url String url);
}
