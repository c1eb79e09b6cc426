/*
 * Registration screen. It validates the form locally, asks for a verification code through the
 * base class, and submits the registration with RxJava, making the network call on the io
 * scheduler and handling the reply on the main thread. A successful reply logs the user in by
 * saving the returned user and token to preferences and to PoliceApplication.token, then finishes
 * the activities tracked by AppManager.
 */
package com.test.callpolice.ui;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;

import com.test.callpolice.R;
import com.test.callpolice.utils.Logger;
import com.test.callpolice.utils.SpUtils;
import com.test.callpolice.utils.ToastUtil;
import com.test.callpolice.utils.ValidateUtils;
import com.test.callpolice.base.AppManager;
import com.test.callpolice.base.PoliceApplication;
import com.test.callpolice.net.ApiClient;
import com.test.callpolice.net.ApiService;
import com.test.callpolice.net.base.BaseParam;
import com.test.callpolice.net.base.BaseResponse;
import com.test.callpolice.net.request.PRegister;
import com.test.callpolice.net.response.LoginBean;

public class RegistActivity extends BaseVerifyCodeActivity {
    @BindView(R.id.regist_username_et)
    EditText usernameEt;
    @BindView(R.id.regist_get_verify_code_btn)
    TextView getVerifyCodeBtn;
    @BindView(R.id.regist_verify_code_et)
    EditText verifyCodeEt;
    @BindView(R.id.regist_input_password_et)
    EditText passwordEt;
    @BindView(R.id.regist_confirm_password_et)
    EditText confirmPasswordEt;
    @BindView(R.id.regist_agreement_rb)
    CheckBox agreementRb;
    @BindView(R.id.regist_look_agreement_btn)
    TextView lookAgreementBtn;
    @BindView(R.id.regist_agreement_btn)
    TextView agreementBtn;
    @BindView(R.id.regist_submit_btn)
    TextView registBtn;
    @BindView(R.id.regist_real_name_et)
    EditText realNameEt;
    @BindView(R.id.regist_id_card_no_et)
    EditText idCardNoEt;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_regist;
    }

    @Override
    protected void initData() {
        // Every button goes through onClick. The agreement checkbox itself gets no listener here.
        getVerifyCodeBtn.setOnClickListener(this);
        registBtn.setOnClickListener(this);
        agreementBtn.setOnClickListener(this);
        lookAgreementBtn.setOnClickListener(this);
    }

    @Override
    protected TextView getVerifyCodeTextView() {
        return getVerifyCodeBtn;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // A new intent is built on every click, but it is only used to open the agreement screen.
        Intent jumpIntent = new Intent();
        String username;
        String password;
        String realName;
        String idCardNo;
        String verifyCode;
        switch (v.getId()) {
            case R.id.regist_look_agreement_btn:
                //查看注册协议
                jumpIntent.setClass(this, RegistAgreementActivity.class);
                startActivity(jumpIntent);
                break;
            case R.id.regist_get_verify_code_btn:
                //获取验证码
                username = usernameEt.getText().toString().trim();
                // A code is requested only for a username that ValidateUtils accepts. The second
                // argument, 1, is passed to the base request unchanged.
                if (!ValidateUtils.isValidUsername(username)) {
                    ToastUtil.show(this, R.string.toast_please_input_right_username);
                    return;
                }
                requestVerifyCode(username, 1);
                break;
            case R.id.regist_agreement_btn:
                //勾选注册协议
                agreementRb.setChecked(!agreementRb.isChecked());
                break;
            case R.id.regist_submit_btn:
                //注册提交
                realName = realNameEt.getText().toString().trim();
                username = usernameEt.getText().toString().trim();
                verifyCode = verifyCodeEt.getText().toString().trim();
                password = passwordEt.getText().toString().trim();
                idCardNo = idCardNoEt.getText().toString().trim();
                //验证身份证号码
                if (!ValidateUtils.isValidIdCardNo(idCardNo)) {
                    ToastUtil.show(this, R.string.toast_please_input_right_id_card_no);
                    return;
                }
                //验证真实姓名
                else if (!ValidateUtils.isValidRealName(realName)) {
                    ToastUtil.show(this, R.string.toast_please_input_right_real_name);
                    return;
                }
                //验证密码
                else if (!ValidateUtils.isValidPassword(password)) {
                    ToastUtil.show(this, R.string.toast_please_input_right_password);
                    return;
                }
                //确认密码
                else if (!password.equals(confirmPasswordEt.getText().toString().trim())) {
                    ToastUtil.show(this, R.string.toast_please_confirm_password);
                    return;
                }
                //查看协议
                else if (!agreementRb.isChecked()) {
                    ToastUtil.show(this, R.string.toast_please_look_agreement);
                    return;
                } else {
                    requestRegister(username, password, realName, idCardNo, verifyCode);
                }
                break;
        }
    }

    /**
     * 请求注册接口
     *
     * @param username 用户名
     * @param password 密码
     */
    protected void requestRegister(String username, String password, String realName, String idCardNo, String verifyCode) {
        // Loading is shown before the request. onNext hides it, and failures go to the base class
        // handleError.
        showLoading();
        PRegister pRegister = new PRegister();
        pRegister.setUsername(username);
        pRegister.setPassword(password);
        pRegister.setRealname(realName);
        pRegister.setIdCard(idCardNo);
        pRegister.setPhoneCode(verifyCode);
        // The request fields are wrapped in BaseParam, which the register call takes as its body.
        BaseParam<PRegister> baseParam = new BaseParam<>(pRegister);
        ApiClient.getInstance()
                .create(ApiService.class)
                .register(baseParam)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResponse<LoginBean>>() {

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onNext(BaseResponse<LoginBean> loginBeanBaseResponse) {
                        hideLoading();
                        // The whole LoginBean is saved under one key and its token under another.
                        // The token is also kept in memory in PoliceApplication.token.
                        SpUtils.put(RegistActivity.this, "SP_USER_KEY", loginBeanBaseResponse.getData());
                        SpUtils.put(RegistActivity.this, "SP_TOKEN_KEY", loginBeanBaseResponse.getData().getToken());
                        PoliceApplication.token = loginBeanBaseResponse.getData().getToken();
                        ToastUtil.showLong(RegistActivity.this, R.string.toast_regist_and_login_success);
                        // Once registration succeeds, every activity tracked by AppManager is
                        // finished.
                        AppManager.finishAllActivities();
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
