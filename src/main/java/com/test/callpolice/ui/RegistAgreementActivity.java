/*
 * Shows the registration agreement. On start it sets up the WebView, fetches the agreement from
 * the server with RxJava off the main thread, and renders the returned HTML on the main thread.
 */
package com.test.callpolice.ui;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.webkit.WebSettings;
import android.webkit.WebView;

import butterknife.BindView;

import com.test.callpolice.R;
import com.test.callpolice.utils.Logger;
import com.test.callpolice.base.BaseActivity;
import com.test.callpolice.net.ApiClient;
import com.test.callpolice.net.ApiService;
import com.test.callpolice.net.base.BaseParam;
import com.test.callpolice.net.base.BaseResponse;
import com.test.callpolice.net.response.RegistAgreementBean;

public class RegistAgreementActivity extends BaseActivity {
    @BindView(R.id.regist_agreement_webview)
    WebView mWebView;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_regist_agreement;
    }

    @Override
    protected void initData() {
        // The UTF-8 default encoding and JavaScript are set before any content loads.
        WebSettings s = mWebView.getSettings();
        s.setDefaultTextEncodingName("utf-8");
        mWebView.getSettings().setJavaScriptEnabled(true);
        loadRegisterAgreement();
    }

    protected void loadRegisterAgreement() {
        // Loading is hidden in onNext, and errors go to the base class handleError.
        showLoading();
        ApiClient.getInstance()
                .create(ApiService.class)
                .getRegistAgreement(new BaseParam<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResponse<RegistAgreementBean>>() {

                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(BaseResponse<RegistAgreementBean> baseResponse) {
                        hideLoading();
                        // The agreement text from getRegisterProtocol is rendered as a UTF-8 HTML
                        // string with a null base URL.
                        RegistAgreementBean registAgreementBean = baseResponse.getData();
                        //加载webview

                        mWebView.loadDataWithBaseURL(null, registAgreementBean.getRegisterProtocol(), "text/html", "utf-8", null);

                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.log("onError");
                        handleError(e);
                    }

                    @Override
                    public void onComplete() {

                    }

                });
    }
}
