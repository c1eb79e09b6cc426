/*
 * Signs a user in with a username and password and closes once the server accepts them. onClick
 * trims and checks both fields and shows a toast for the first one that fails. Otherwise it calls
 * login, which posts the credentials on an IO thread and handles the reply on the main thread. A
 * successful reply is saved to preferences and to PoliceApplication.token before the screen
 * finishes, while the register button opens RegistActivity instead.
 */
package com.test.callpolice.ui;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;

import com.test.callpolice.R;
import com.test.callpolice.base.BaseActivity;
import com.test.callpolice.base.PoliceApplication;
import com.test.callpolice.net.ApiClient;
import com.test.callpolice.net.ApiService;
import com.test.callpolice.net.base.BaseParam;
import com.test.callpolice.net.base.BaseResponse;
import com.test.callpolice.net.request.PLogin;
import com.test.callpolice.net.response.LoginBean;
import com.test.callpolice.utils.SpUtils;
import com.test.callpolice.utils.ToastUtil;
import com.test.callpolice.utils.ValidateUtils;

/**
 * Sign-in with username and password. On success the user and token are stored as
 * RegistActivity does, and the screen closes.
 */
public class LoginPasswardActivity extends BaseActivity {
    @BindView(R.id.login_username_et)
    EditText usernameEt;
    @BindView(R.id.login_password_et)
    EditText passwordEt;
    @BindView(R.id.login_submit_btn)
    TextView loginBtn;
    @BindView(R.id.login_regist_btn)
    TextView registBtn;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login_passward;
    }

    @Override
    protected void initData() {
        loginBtn.setOnClickListener(this);
        registBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.login_regist_btn:
                startActivity(new Intent(this, RegistActivity.class));
                break;
            case R.id.login_submit_btn:
                // Both fields are trimmed, so leading or trailing spaces never reach the
                // validators or the server.
                String username = usernameEt.getText().toString().trim();
                String password = passwordEt.getText().toString().trim();
                // The username is checked before the password, so only one toast appears even when
                // both are wrong.
                if (!ValidateUtils.isValidUsername(username)) {
                    ToastUtil.show(this, R.string.toast_please_input_right_username);
                } else if (!ValidateUtils.isValidPassword(password)) {
                    ToastUtil.show(this, R.string.toast_please_input_right_password);
                } else {
                    login(username, password);
                }
                break;
        }
    }

    protected void login(String username, String password) {
        // Hidden again in onNext; on failure the loading state is left to handleError.
        showLoading();
        PLogin pLogin = new PLogin();
        pLogin.setUsername(username);
        pLogin.setPassword(password);
        ApiClient.getInstance().create(ApiService.class).login(new BaseParam<>(pLogin))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResponse<LoginBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(BaseResponse<LoginBean> response) {
                        hideLoading();
                        LoginBean bean = response.getData();
                        // The whole LoginBean and its token are stored under separate keys, so the
                        // token can be read without the user object.
                        SpUtils.put(LoginPasswardActivity.this, "SP_USER_KEY", bean);
                        SpUtils.put(LoginPasswardActivity.this, "SP_TOKEN_KEY", bean.getToken());
                        // Keeps the token in memory for the rest of this process as well as in
                        // preferences.
                        PoliceApplication.token = bean.getToken();
                        ToastUtil.show(LoginPasswardActivity.this, R.string.toast_login_success);
                        // Back on the main screen, MainActivity.onResume reads the sign-in state
                        // again, showing its password button and refreshing the home banner.
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        handleError(e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
