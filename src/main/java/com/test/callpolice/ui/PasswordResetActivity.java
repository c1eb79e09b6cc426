/*
 * Lets the user change the password. A click on the submit view reads three fields and checks them
 * in order, and only when all pass does it send the old and new password to the server. The
 * request runs on the RxJava io scheduler and its result is handled on the main thread. A response
 * shows a success toast and closes the screen, and an error is passed to handleError. A loading
 * indicator is shown before the request and hidden in onNext.
 */
package com.test.callpolice.ui;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;

import com.test.callpolice.R;
import com.test.callpolice.utils.Logger;
import com.test.callpolice.utils.ToastUtil;
import com.test.callpolice.utils.ValidateUtils;
import com.test.callpolice.base.BaseActivity;
import com.test.callpolice.net.ApiClient;
import com.test.callpolice.net.ApiService;
import com.test.callpolice.net.base.BaseParam;
import com.test.callpolice.net.base.BaseResponse;
import com.test.callpolice.net.request.PResetPass;

/**
 * 修改密码界面
 */
public class PasswordResetActivity extends BaseActivity {
    //原密码
    @BindView(R.id.reset_message_original_password_et)
    EditText originalPasswordEt;

    //新密码
    @BindView(R.id.reset_message_now_password_et)
    EditText nowPasswordEt;

    //确认新密码
    @BindView(R.id.reset_message_confirm_password_et)
    EditText confirmPasswordEt;

    //提交按钮
    @BindView(R.id.reset_message_submit_btn)
    TextView submitBtn;

    /**
     * 修改密码
     */
    protected void resetPassword(String originPassword, String password) {
        // The indicator is hidden only in onNext; onError hands the throwable to handleError and
        // does not call hideLoading here.
        showLoading();

        PResetPass param = new PResetPass();
        param.setOldPassword(originPassword);
        param.setPassword(password);

        // The old and new password travel in a PResetPass wrapped in BaseParam, the type
        // ApiService.resetPassword takes.
        BaseParam<PResetPass> baseParam = new BaseParam<PResetPass>(param);

        // subscribeOn moves the network call to an io thread, and observeOn brings every callback
        // back to the main thread, so the views, toasts and finish() below run where Android
        // requires them.
        ApiClient.getInstance().create(ApiService.class)
                .resetPassword(baseParam)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResponse<Object>>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.log("onError");

                        handleError(e);
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(BaseResponse<Object> result) {
                        // Any response that reaches onNext counts as success, since nothing in it
                        // is inspected; the toast is shown before finish closes this screen.
                        hideLoading();

                        ToastUtil.showSuccess(PasswordResetActivity.this, R.string.toast_reset_password_success);

                        //关闭本页
                        finish();
                    }
                });


    }


    /*********
     * base methods
     **************/

    @Override
    protected int getLayoutId() {
        return R.layout.activity_password_reset;
    }

    @Override
    protected void initData() {

        // The activity itself is the listener, so submit clicks arrive in onClick below.
        submitBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base class sees every click first; this switch then acts only on the submit view.
        super.onClick(v);
        switch (v.getId()) {
            //提交
            case R.id.reset_message_submit_btn:
                // All three values are trimmed, so leading or trailing spaces are neither
                // validated nor sent.
                String originPassword = originalPasswordEt.getText().toString().trim();
                String password = nowPasswordEt.getText().toString().trim();
                String confirmPassword = confirmPasswordEt.getText().toString().trim();

                //原密码验证
                if (!ValidateUtils.isValidPassword(originPassword)) {

                    // The checks run in order and stop at the first failure, so only one warning
                    // appears. For example, a valid old password plus a valid new password whose
                    // confirmation differs reaches the third branch.
                    ToastUtil.showWarning(this, R.string.toast_please_input_right_old_password);

                } else if (!ValidateUtils.isValidPassword(password)) {
                    //新密码验证
                    ToastUtil.showWarning(this, R.string.toast_please_input_right_new_password);

                } else if (!password.equals(confirmPassword)) {
                    //确认密码验证
                    ToastUtil.showWarning(this, R.string.toast_please_confirm_password);

                } else {
                    //提交
                    resetPassword(originPassword, password);
                }
                break;

            default:
                break;
        }
    }
}
