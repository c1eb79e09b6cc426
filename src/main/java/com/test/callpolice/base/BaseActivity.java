/*
 * Base screen for the app. onCreate sets the layout and a fixed orientation, registers the screen
 * in AppManager.activities, binds views, and then hands over to the subclass through initViews and
 * initData. It also provides a single reusable loading dialog, shared error handling for server
 * calls, a dialog for denied permissions, and the quick-alarm flow. That flow starts when the
 * fast-call button is clicked and runs onClick, then checkAlarmStatus, then either submitAlarm or
 * the chat screen for an existing alarm. Registration id and current location are read from static
 * fields on PoliceApplication.
 */
package com.test.callpolice.base;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.jpush.android.api.JPushInterface;

import com.test.callpolice.R;
import com.test.callpolice.utils.DialogUtils;
import com.test.callpolice.utils.KeyboardUtils;
import com.test.callpolice.utils.Logger;
import com.test.callpolice.utils.PermissionChecker;
import com.test.callpolice.utils.ToastUtil;
import com.test.callpolice.base.mvp.BasePresenter;
import com.test.callpolice.base.mvp.BaseView;
import com.test.callpolice.net.ApiClient;
import com.test.callpolice.net.ApiException;
import com.test.callpolice.net.ApiService;
import com.test.callpolice.net.base.BaseParam;
import com.test.callpolice.net.base.BaseResponse;
import com.test.callpolice.net.request.PCallAdd;
import com.test.callpolice.net.response.CallAdd;
import com.test.callpolice.net.response.CheckCall;
import com.test.callpolice.ui.LoginPasswardActivity;
import com.test.callpolice.ui.PermissionsActivity;
import com.test.callpolice.ui.PoliceChatActivity;
import com.test.callpolice.ui.view.LoadingDialog;

import java.io.IOException;

/**
 * 普通activity，动态权限申请
 */
public abstract class BaseActivity<P extends BasePresenter> extends AppCompatActivity implements View.OnClickListener, BaseView {
    protected TextView titleTv;
    View titleLeftBtn;
    View fastCallFab;
    /**
     * Created in onCreate before initViews and initData, so it is null before then; the fast-call
     * branch of onClick depends on it.
     */
    protected PermissionChecker permissionChecker;

    /**
     * The one loading dialog for this screen. Null means none is showing; showProgress sets it,
     * while hideLoading and onDestroy clear it.
     */
    private LoadingDialog loadingDialog;
    protected int mode = 0;
    protected int defaultStyle = AppConstants.DEFAULT_STYLE;
    /**
     * Layout resource passed to setContentView at the start of onCreate, before any view lookup or
     * binding.
     */
    protected abstract int getLayoutId();

    private P presenter;
    private Unbinder unbinder;

    /**
     * Called last in onCreate, after binding, permissionChecker creation and initViews, so
     * subclasses can rely on all of them here.
     */
    protected abstract void initData();

    /**
     * Read once in onCreate to lock the orientation; the default false locks portrait.
     */
    protected boolean isLandscape() {
        return false;
    }

    public void showLoading() {
        showProgress(false);
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * An existing dialog is reused and only its cancelable flag is updated, so repeated calls show
     * one dialog. After hideLoading has cleared it, the next call creates a new one.
     */
    public void showProgress(boolean cancelable) {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.create(this, cancelable);
        }
        loadingDialog.setCancelable(cancelable);
        loadingDialog.show();
    }

    /**
     * Runtime permission requests exist from API 23 (M) on; below that, onRequestPermissionsResult
     * ignores all results.
     */
    protected boolean needsRuntimePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Every view here is optional: a layout without a title bar or fast-call button leaves the
     * field null. Clicks on the views that are found go to onClick.
     */
    protected void initViews() {
        titleTv = findViewById(R.id.title_tv);
        if (titleTv != null) {
            titleTv.setFocusable(true);
            titleTv.setFocusableInTouchMode(true);
        }
        titleLeftBtn = findViewById(R.id.title_left_btn);
        if (titleLeftBtn != null) {
            titleLeftBtn.setOnClickListener(this);
        }
        fastCallFab = findViewById(R.id.fast_call_police_fab);
        if (fastCallFab != null) {
            fastCallFab.setOnClickListener(this);
        }
    }

    protected void showPermissionDialog() {
        // The only button opens this app's details page in system settings, found by the
        // "package:" URI built from the package name.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("当前应用缺少必要权限。\n请点击\"设置\"-\"权限\"-打开所需权限。\n重新进入APP即可使用。")
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }
                })
                .create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (needsRuntimePermission()) {
            // Codes 100, 101 and 102 are handled alike and other codes are ignored. An empty
            // grantResults, as when the request is interrupted, counts as denied. Only the first
            // result is checked, so a later permission in the same request can be denied without
            // the dialog.
            switch (requestCode) {
                case 100:
                    if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        showPermissionDialog();
                    }
                    break;
                case 101:
                    if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        showPermissionDialog();
                    }
                    break;
                case 102:
                    if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        showPermissionDialog();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The id lives in a static field on the application, so once any screen has stored a
        // non-empty value, later resumes skip the lookup.
        if (TextUtils.isEmpty(PoliceApplication.registrationId)) {
            fetchRegistrationId();
        }
    }

    /**
     * Prefers the push registration id. If the push SDK has none yet, it falls back to the phone's
     * device id, but only when READ_PHONE_STATE is granted. The result can still be empty, and
     * then the next onResume tries again.
     */
    protected String fetchRegistrationId() {

        String rid = JPushInterface.getRegistrationID(getApplicationContext());
        if (TextUtils.isEmpty(rid)) {
            //保存设备唯一码和设备推送码
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                rid = telephonyManager.getDeviceId();
            }
        }
        PoliceApplication.registrationId = rid;
        return rid;
    }

    /**
     * Asks the server whether a new alarm must be created. The request runs on the io scheduler
     * and results arrive on the main thread. The loading dialog shown here is hidden in onNext, or
     * by handleError when the request fails.
     */
    protected void checkAlarmStatus() {
        showLoading();
        ApiClient.getInstance().create(ApiService.class).checkCall(new BaseParam<>())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BaseResponse<CheckCall>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(BaseResponse<CheckCall> baseResponse) {
                hideLoading();
                CheckCall checkCall = baseResponse.getData();
                // A value of 1 creates an alarm of type 1 with an empty address and chat type
                // true, and this screen stays open. Any other value reopens the chat for the alarm
                // id the server returned.
                if (checkCall.getIsNewAlarm() == 1) {
                    submitAlarm(1, "", true, false);
                } else {
                    long alarmId = checkCall.getAlarmId();
                    Intent intent = new Intent(BaseActivity.this, PoliceChatActivity.class);
                    intent.putExtra("JUMP_KEY_POLICE_CHAT_ALARM_ID", alarmId);
                    intent.putExtra("JUMP_KEY_POLICE_CHAT_TYPE", true);
                    startActivity(intent);
                }

            }

            @Override
            public void onError(Throwable e) {
                Logger.error("onError");
                handleError(e);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Location comes from PoliceApplication.currentLocation.
     * isCallPolice becomes the chat type extra, and calledFromNotFinishItem closes this screen
     * once the chat opens.
     */
    protected void submitAlarm(int type, String address, boolean isCallPolice, boolean calledFromNotFinishItem) {
        showLoading();
        PCallAdd pCallAdd = new PCallAdd();
        pCallAdd.setAlarmType(type);
        pCallAdd.setAddress(address);
        // The location comes from shared application state; onClick refuses to reach this point
        // while it is empty.
        pCallAdd.setAlarmLocation(PoliceApplication.currentLocation);
        BaseParam<PCallAdd> param = new BaseParam<PCallAdd>(pCallAdd);
        ApiClient.getInstance().create(ApiService.class).addCall(param)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BaseResponse<CallAdd>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(BaseResponse<CallAdd> baseResponse) {
                hideLoading();
                // The server-assigned alarm id is the only thing that links this request to the
                // chat screen, which receives it as an extra.
                long alarmId = baseResponse.getData().getAlarmId();
                Intent intent = new Intent(BaseActivity.this, PoliceChatActivity.class);
                intent.putExtra("JUMP_KEY_POLICE_CHAT_ALARM_ID", alarmId);
                intent.putExtra("JUMP_KEY_POLICE_CHAT_TYPE", isCallPolice);
                startActivity(intent);
                // finish runs after startActivity, so the chat is already launched when this
                // screen closes.
                if (calledFromNotFinishItem) {
                    finish();
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.error("onError");
                handleError(e);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Shared failure path for both requests. It hides loading first, so a failed call never leaves
     * the dialog up. A network failure (IOException) only shows a toast; any throwable that is
     * neither kind shows its message in a dialog.
     */
    public void handleError(Throwable e) {
        hideLoading();
        // 网络连接问题
        if (e instanceof IOException) {
            e.printStackTrace();
            ToastUtil.showToast(this, e.toString());
        }
        // 数据返回状态错误
        else if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;

            // An invalid user ends the session: the message is shown, logout clears the login
            // state and the login screen opens, while this screen is not finished.
            if (apiException.isUserInvalid()) {
                ToastUtil.showToast(this, apiException.getMessage());
                PoliceApplication.logout(this);
                Intent intent = new Intent(this, LoginPasswardActivity.class);
                startActivity(intent);
            } else if (apiException.isDataFormatInvalid()) {
                ToastUtil.showToast(this, apiException.getMessage());
            } else {
                e.printStackTrace();
                DialogUtils.showMessageDialog(this, apiException.getMessage());
            }

        } else {
            DialogUtils.showMessageDialog(this, e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        // The soft keyboard is hidden on every click before the switch, whichever view was tapped.
        KeyboardUtils.hideSoftInput(v, this);
        switch (v.getId()) {
            case R.id.title_left_btn:
                finish();
                break;
            case R.id.fast_call_police_fab:
                if (PoliceApplication.isLogin(this)) {
                    // The checks run in order: logged in, then location permission (requested
                    // through PermissionsActivity with request code 153), then a known current
                    // location. checkAlarmStatus runs only when all three pass.
                    if (permissionChecker.lacksPermissions(PermissionConstants.LOCATION_PERMISSIONS)) {
                        ToastUtil.showToast(this, R.string.toast_please_get_location_permission);
                        PermissionsActivity.startForResult(this, 153, PermissionConstants.LOCATION_PERMISSIONS);
                        return;
                    }
                    if (TextUtils.isEmpty(PoliceApplication.currentLocation)) {
                        ToastUtil.showToast(this, R.string.toast_please_wait_location);
                        return;
                    }

                    checkAlarmStatus();
                } else {
                    Intent intent = new Intent(this, LoginPasswardActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // The screen is added here and removed in onDestroy; the two calls must stay paired so the
        // shared list does not keep finished screens.
        AppManager.activities.add(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        //设置屏幕横竖屏模式,默认竖屏
        if (isLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Sets a thread policy that permits everything on the main thread for every screen, so
        // StrictMode does not flag disk or network work done there.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Binding must follow setContentView, because ButterKnife looks up views in the layout
        // that has been set; initViews and initData run afterwards.
        unbinder = ButterKnife.bind(this);
        permissionChecker = new PermissionChecker(this);
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        Logger.debug("Base Activity onDestroy()");
        // The dialog is dismissed here so its window does not outlive the activity.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (presenter != null) {
            presenter.detachView();
        }
        // Releases the bindings made in onCreate; unbinder is always set there before this runs.
        unbinder.unbind();
        AppManager.activities.remove(this);
        super.onDestroy();
    }

}
