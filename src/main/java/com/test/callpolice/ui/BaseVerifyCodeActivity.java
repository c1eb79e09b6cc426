/*
 * Asks the server for a verification code for a username and code type, then locks the subclass's
 * code button in a one-minute countdown. requestVerifyCode sends the request on an IO thread and
 * handles the reply on the main thread. Only a delivered reply starts startCountDown, while a
 * failure goes to handleError. The running timer is kept in a field so onDestroy can cancel it.
 */
package com.test.callpolice.ui;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.test.callpolice.base.BaseActivity;
import com.test.callpolice.net.ApiClient;
import com.test.callpolice.net.ApiService;
import com.test.callpolice.net.base.BaseParam;
import com.test.callpolice.net.base.BaseResponse;
import com.test.callpolice.net.request.PVerifyCode;
import com.test.callpolice.utils.ToastUtil;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Screen that asks the server to text a verification code. Once sent, the button returned by
 * getVerifyCodeTextView counts down 60 s and cannot be tapped meanwhile.
 */
public abstract class BaseVerifyCodeActivity extends BaseActivity {
    /**
     * Set by each startCountDown and cancelled in onDestroy, so no tick writes to the views of a
     * destroyed screen.
     */
    private CountDownTimer countDownTimer;

    protected abstract TextView getVerifyCodeTextView();

    protected void requestVerifyCode(String username, int type) {
        // The loading indicator is hidden in onNext; on failure that is left to handleError.
        showLoading();
        PVerifyCode param = new PVerifyCode();
        param.setUsername(username);
        param.setType(type);
        ApiClient.getInstance().create(ApiService.class)
                .getVerifyCode(new BaseParam<>(param))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResponse<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(BaseResponse<Object> response) {
                        hideLoading();
                        ToastUtil.showText(BaseVerifyCodeActivity.this, "验证码已发送");
                        startCountDown();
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

    /**
     * Shows the seconds left ("60s" ... "1s"), then the original text again.
     */
    private void startCountDown() {
        final TextView view = getVerifyCodeTextView();
        // Captured before the text changes, so onFinish can restore the label the button had
        // before the countdown.
        final CharSequence text = view.getText();
        view.setEnabled(false);
        view.setText("60s");
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds the remaining time up to whole seconds: 58990 ms gives (58990 + 999) /
                // 1000 = 59, shown as "59s"; any positive remainder shows at least "1s", so "0s"
                // never appears before onFinish.
                view.setText((millisUntilFinished + 999) / 1000 + "s");
            }

            @Override
            public void onFinish() {
                view.setText(text);
                view.setEnabled(true);
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // Null when no code was ever sent from this screen.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }
}
