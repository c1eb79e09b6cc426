/*
 * Startup screen that draws under a transparent status bar, makes sure the launch permissions are
 * granted, then sets a push alias and asks the server for version info. The permission screen and
 * the version check are joined through onActivityResult: when PermissionsActivity returns, every
 * result except RESULT_FIRST_USER on code 153 continues into setPushAlias. The version reply
 * either shows an update dialog or routes onward, to the study screen on first install and
 * otherwise to the main screen after a delay.
 */
package com.test.callpolice.ui;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.test.callpolice.R;
import com.test.callpolice.utils.DialogUtils;
import com.test.callpolice.utils.Logger;
import com.test.callpolice.utils.SpUtils;
import com.test.callpolice.base.BaseActivity;
import com.test.callpolice.base.PermissionConstants;
import com.test.callpolice.net.ApiClient;
import com.test.callpolice.net.ApiService;
import com.test.callpolice.net.base.BaseParam;
import com.test.callpolice.net.base.BaseResponse;
import com.test.callpolice.net.response.CheckVersionBean;

public class SplashActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initViews() {
        // setStatusBarColor exists only from API 21, hence the Lollipop check around the
        // transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // Without the launch permissions the alias and version check wait until onActivityResult.
        if (permissionChecker.lacksPermissions(PermissionConstants.LAUNCH_PERMISSIONS)) {
            PermissionsActivity.startForResult(this, 153, PermissionConstants.LAUNCH_PERMISSIONS);
        } else {
            setPushAlias();
        }
    }

    /**
     * Reached from initViews or from onActivityResult. The alias sequence number is the current
     * millis cast to int, which keeps only the low 32 bits and can be negative;
     * fetchRegistrationId is inherited.
     */
    private void setPushAlias() {
        //设置极光推送的别名
        JPushInterface.setAlias(this, (int) System.currentTimeMillis(), fetchRegistrationId());
        //检测新版本
        checkVersion();
    }


    /**
     * Posts an empty BaseParam on the io scheduler and handles the reply on the main thread;
     * errors go to handleError and no navigation follows.
     */
    protected void checkVersion() {
        showLoading();
        ApiClient.getInstance().create(ApiService.class)
                .getVersionInfo(new BaseParam())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResponse<CheckVersionBean>>() {
                    @Override
                    public void onNext(BaseResponse<CheckVersionBean> bean) {
                        hideLoading();
                        final CheckVersionBean versionBean = bean.getData();
                        // 1 means a newer version exists; any other value takes the normal route.
                        if (versionBean.getIfNewVersion() == 1) {
                            DialogInterface.OnClickListener confirmClick = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 直接去应用市场
                                    String market = "market://details?id=" + getPackageName();
                                    // Opens this package's store page through a market: URI and
                                    // closes the splash.
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(market));
                                    startActivity(intent);
                                    finish();
                                }
                            };
                            DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // isForce 0 lets the user continue to the main screen; any
                                    // other value closes the splash, so a forced update cannot be
                                    // skipped.
                                    if (versionBean.getIsForce() == 0) {
                                        goToMain();
                                    } else {
                                        finish();
                                    }
                                }
                            };
                            DialogUtils.showUpdateDialog(SplashActivity.this, versionBean.getTitle(), versionBean.getContent(), confirmClick, cancelClick);
                        } else {
                            // The first-install flag sends new users to StudyAppActivity without
                            // the 2 second delay used for the main screen.
                            if (isFirstInstall()) {
                                Intent intent = new Intent(SplashActivity.this, StudyAppActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                goToMain();
                            }
                        }
                    }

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
                });
    }

    private boolean isFirstInstall() {
        // Reads SP_IS_FIRST_INSTALL with true as the default, so a device that has never stored
        // the key counts as a first install.
        return (boolean) SpUtils.get(this, "SP_IS_FIRST_INSTALL", true);
    }

    private void goToMain() {
        // The 2000 ms delay keeps the splash visible, and finish takes it off the back stack so
        // Back from MainActivity does not return here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }, 2000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code or result, including a cancel from another screen, also leads
        // into setPushAlias.
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_FIRST_USER from the permission screen closes the splash. Any other result,
        // including other request codes, carries on with the alias and version check.
        if (requestCode == 153 && resultCode == RESULT_FIRST_USER) {
            finish();
        } else {
            setPushAlias();
        }
    }
}
