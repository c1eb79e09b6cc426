/*
 * Drives the home screen: a login/auth banner, two rotating notice titles, and buttons that raise
 * an alarm, file a report or open other screens. Setup waits for lazyLoad, and isLoaded turns true
 * only when the notice request succeeds. Rotation shares notices, noticeIndex and nextNoticeIndex
 * between NoticeThread, which advances the indices every 10 seconds, and NoticeHandler, which
 * writes both titles on the main thread. A tap on the alarm button passes login, location and
 * region checks, then checkAndCallPolice either creates an alarm through callPolice or reopens an
 * open one; a long press opens video recording instead.
 */
package com.test.callpolice.ui.fragment;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.BindView;

import com.test.callpolice.R;
import com.test.callpolice.utils.DensityUtil;
import com.test.callpolice.utils.Logger;
import com.test.callpolice.utils.PhoneUtils;
import com.test.callpolice.utils.ToastUtil;
import com.test.callpolice.base.AppConstants;
import com.test.callpolice.base.BaseLazyloadFragment;
import com.test.callpolice.base.PermissionConstants;
import com.test.callpolice.base.PoliceApplication;
import com.test.callpolice.net.ApiClient;
import com.test.callpolice.net.ApiService;
import com.test.callpolice.net.base.BaseParam;
import com.test.callpolice.net.base.BaseResponse;
import com.test.callpolice.net.request.PCallAdd;
import com.test.callpolice.net.response.CallAdd;
import com.test.callpolice.net.response.CheckCall;
import com.test.callpolice.net.response.LoginBean;
import com.test.callpolice.net.response.MessageBean;
import com.test.callpolice.net.response.MessageListBean;
import com.test.callpolice.ui.BusinessConsultActivity;
import com.test.callpolice.ui.LoginPasswardActivity;
import com.test.callpolice.ui.MainActivity;
import com.test.callpolice.ui.NearByActivity;
import com.test.callpolice.ui.PermissionsActivity;
import com.test.callpolice.ui.PoliceChatActivity;
import com.test.callpolice.ui.ReportActivity;
import com.test.callpolice.ui.VideoRecorder2Activity;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends BaseLazyloadFragment
        implements ViewSwitcher.ViewFactory{

    @BindView(R.id.main_fragment_title_right_btn)
    TextView titleRightBtn;
    @BindView(R.id.main_fragment_top_img_iv)
    ImageView topImgIv;
    @BindView(R.id.main_fragment_to_auth_tv)
    TextView authHintTv;
    @BindView(R.id.main_fragment_auth_tv)
    TextView authTv;

    @BindView(R.id.main_fragment_hot_layout)
    LinearLayout hotLayout;
    @BindView(R.id.main_fragment_notice_btn)
    LinearLayout noticeBtn;
    @BindView(R.id.main_fragment_convenient_btn)
    LinearLayout convenientBtn;
    @BindView(R.id.main_fragment_consult_btn)
    LinearLayout consultBtn;
    @BindView(R.id.main_fragment_wanted_notice_ts)
    TextSwitcher wantedNoticeTs;
    @BindView(R.id.main_fragment_wanted_notice_2_ts)
    TextSwitcher wantedNoticeTs2;
    @BindView(R.id.main_fragment_report_btn)
    LinearLayout reportBtn;
    @BindView(R.id.main_fragment_call_police_btn)
    RelativeLayout callPoliceBtn;

    @BindView(R.id.main_fragment_auth_btn)
    RelativeLayout toAuthBtn;

    private MainCallback listener;

    /**
     * Shared by NoticeThread and NoticeHandler. initHomeViews replaces it with a new empty list on
     * each run, and loadNotices refills it.
     */
    List<MessageBean> notices;


    private NoticeHandler noticeHandler;
    private NoticeThread noticeThread;
    /**
     * Indices into notices for the first and second switcher. They start one apart and
     * NoticeThread advances both together, so they stay one apart modulo the list size.
     */
    private int noticeIndex = 0;
    private int nextNoticeIndex = 1;

    private boolean factoryInitialized = false;

    /**
     * Runs on every lazyLoad pass that finds isLoaded false, so it can run again after a failed
     * notice request. Listeners are simply set again; only the switcher factories are guarded.
     */
    private void initHomeViews() {
        notices = new ArrayList<>();
        // Clicks go to onClick below, which overrides the base class's handler and dispatches on
        // view id.
        callPoliceBtn.setOnClickListener(this);
        reportBtn.setOnClickListener(this);
        noticeBtn.setOnClickListener(this);
        consultBtn.setOnClickListener(this);
        convenientBtn.setOnClickListener(this);
        titleRightBtn.setOnClickListener(this);
        wantedNoticeTs.setOnClickListener(this);
        wantedNoticeTs2.setOnClickListener(this);
        // A long press opens video recording as a fast call, unlike a tap, which goes through the
        // server alarm check. Returning true consumes the gesture, so the tap handler does not
        // also run.
        callPoliceBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (PoliceApplication.isLogin(getContext())) {
                    // Permissions are requested one group at a time with request code 153:
                    // location first, then record. Each long press asks for at most one group.
                    if (permissionsChecker.lacksPermissions(PermissionConstants.LOCATION_PERMISSIONS)){
                        ToastUtil.showWarning(getContext(), R.string.toast_please_get_location_permission);
                        PermissionsActivity.startForResult(getActivity(), 153, PermissionConstants.LOCATION_PERMISSIONS);
                    }else if (permissionsChecker.lacksPermissions(PermissionConstants.RECORD_PERMISSIONS)){
                        PermissionsActivity.startForResult(getActivity(), 153, PermissionConstants.RECORD_PERMISSIONS);
                    }else if (!TextUtils.isEmpty(PoliceApplication.currentLocation)) {
                        // With AppConstants.isTangshanOnly set, only a location string containing
                        // 唐山 may proceed; otherwise any known location does.
                        if (AppConstants.isTangshanOnly) {
                            if (!TextUtils.isEmpty(PoliceApplication.currentLocation) && PoliceApplication.currentLocation.contains("唐山")) {
                                startVideoRecord();
                            } else {
                                ToastUtil.showWarning(getContext(), R.string.toast_sevice_of_tangshan);
                            }
                        } else {
                            startVideoRecord();
                        }

                    } else {
                        ToastUtil.showWarning(getContext(), R.string.toast_please_wait_location);
                    }
                }else {
                    startActivity(new Intent(getContext(), LoginPasswardActivity.class));
                }
                return true;
            }
        });
        // The banner is set before the notice request, so it is correct even if that request
        // fails.
        refreshAuthState();

        // A ViewSwitcher accepts only two child views, and setFactory adds them. Calling it again
        // on a later initHomeViews would exceed that limit.
        if (!factoryInitialized) {
            wantedNoticeTs.setFactory(this);
            wantedNoticeTs2.setFactory(this);
            factoryInitialized = true;
        }
        loadNotices();
    }

    /**
     * The boolean extra marks the recording as a fast call for VideoRecorder2Activity.
     */
    private void startVideoRecord(){
        Intent intent = new Intent();
        intent.setClass(getContext(), VideoRecorder2Activity.class);
        intent.putExtra("JUMP_KEY_VIDEO_RECORD_IS_FAST_CALL", true);
        startActivity(intent);
    }

    /**
     * Registers a new alarm with the current location and, on success, opens PoliceChatActivity
     * with the returned alarm id and isCall110 as the chat type. alarmType and address go into the
     * request as given; checkAndCallPolice passes type 1 and an empty address.
     */
    protected void callPolice(int alarmType, String address, boolean isCall110, boolean isSendPush){
        showLoading();
        PCallAdd pCallAdd = new PCallAdd();
        pCallAdd.setAlarmType(alarmType);
        pCallAdd.setAddress(address);
        pCallAdd.setAlarmLocation(PoliceApplication.currentLocation);
        BaseParam<PCallAdd> param = new BaseParam<>(pCallAdd);
        ApiClient.getInstance().create(ApiService.class).addCall(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResponse<CallAdd>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(BaseResponse<CallAdd> response) {
                        hideLoading();
                        long alarmId = response.getData().getAlarmId();
                        Intent intent = new Intent(getContext(), PoliceChatActivity.class);
                        intent.putExtra("JUMP_KEY_POLICE_CHAT_ALARM_ID", alarmId);
                        intent.putExtra("JUMP_KEY_POLICE_CHAT_TYPE", isCall110);
                        startActivity(intent);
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

    @Override
    protected void lazyLoad() {
        if (isPrepared && isVisibleToUser && !isLoaded) {
            initHomeViews();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main;
    }

    /**
     * Created in loadNotices' onNext, which is observed on the main thread, so the no-argument
     * Handler is bound to the main looper and may update the switchers. It reads both indices when
     * the message is handled, not when it was sent.
     */
    private class NoticeHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // TextSwitcher.setText puts the title into the switcher's other child and shows it, so
            // each tick alternates between the two views built by makeView.
            wantedNoticeTs.setText(notices.get(noticeIndex).getTitle());
            wantedNoticeTs2.setText(notices.get(nextNoticeIndex).getTitle());
        }

    }


    /**
     * Rotates the two indices every 10 seconds, wrapping each one to 0. With 3 notices the pairs
     * go (0,1), (1,2), (2,0), (0,1) and so on. Because nextNoticeIndex always wraps, the loop only
     * ends when a switcher is null or the list shrinks. With a single notice, nextNoticeIndex
     * starts at 1 and the loop never runs; onNext shows that notice.
     */
    private class NoticeThread extends Thread {

        @Override
        public void run() {
            super.run();
            while(wantedNoticeTs != null && wantedNoticeTs2 != null && nextNoticeIndex < notices.size()) {
                try {
                    synchronized (this){
                        // The current pair is posted before sleeping, so the first titles show at
                        // once and each later pair follows 10 seconds after the previous one.
                        noticeHandler.sendEmptyMessage(0);
                        NoticeThread.sleep(10000);
                        noticeIndex++;
                        if (noticeIndex >= notices.size()){
                            noticeIndex = 0;
                        }
                        nextNoticeIndex++;
                        if (nextNoticeIndex >= notices.size()){
                            nextNoticeIndex = 0;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Switches the banner between the logged-out and authenticated styles; the authenticated style
     * needs both a login and a stored LoginBean. toAuthBtn gets a listener only in the logged-out
     * style and keeps it after login, but onClick acts on it only while logged out.
     */
    public void refreshAuthState(){
        if (getContext() != null) {//防止crash
            LoginBean userInfo = PoliceApplication.getLoginBean(getContext());
            if (!PoliceApplication.isLogin(getContext()) || userInfo == null) {
                toAuthBtn.setOnClickListener(MainFragment.this);
                authTv.setText(R.string.main_fragment_unauth);
                authTv.setTextColor(getResources().getColor(R.color.main_fragment_auth_tv_unauth));
                authTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.main_fragment_unauth_icon, 0, 0, 0);
                authHintTv.setText(R.string.main_fragment_unauth_hint);
                authHintTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.main_fragment_auth_hint_right_icon, 0);
            } else {
                authTv.setText(R.string.main_fragment_auth);
                authTv.setTextColor(getResources().getColor(R.color.main_fragment_auth_tv_auth));
                authTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.main_fragment_auth_icon, 0, 0, 0);
                authHintTv.setText(R.string.main_fragment_auth_hint);
                authHintTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
    }

    /**
     * On success, refills notices and makes sure rotation is running. On error isLoaded stays
     * false and notices keeps its previous contents.
     */
    protected void loadNotices(){
        showLoading();
        BaseParam<Object> param = new BaseParam<>();
        ApiClient.getInstance().create(ApiService.class).getNoticeList(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResponse<MessageListBean>>() {

                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(BaseResponse<MessageListBean> response) {
                        hideLoading();
                        // isLoaded is set only on success. After an error, the next visible
                        // lazyLoad runs initHomeViews again.
                        isLoaded = true;
                        List<MessageBean> myMessages = response.getData().getNewsList();
                        // A null list leaves the previous notices and the rotation as they were.
                        if (myMessages != null){
                            notices.clear();
                            notices.addAll(myMessages);
                            if (notices.size() == 1) {
                                // One notice has no pair to rotate, so it is shown here.
                                wantedNoticeTs.setText(notices.get(0).getTitle());
                            }
                            if (notices != null && notices.size() > 0) {
                                // A new handler is made on each success, and the thread reaches it
                                // through the field on its next tick. Only one thread is ever
                                // started per fragment instance; while it is alive it picks up the
                                // refilled notices the same way.
                                noticeHandler = new NoticeHandler();
                                if (noticeThread == null) {
                                    noticeThread = new NoticeThread();
                                    noticeThread.start();
                                } else if (noticeThread != null && !noticeThread.isAlive()){
                                    noticeThread.run();
                                }
                            }
                        }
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

    /**
     * Asks the server whether an alarm is already open. getIsNewAlarm equal to 1 starts a new one
     * through callPolice(1, "", true, false); any other value reopens the chat for the returned
     * alarmId with chat type false.
     */
    protected void checkAndCallPolice(){
        showLoading();
        BaseParam<Object> param = new BaseParam<>();
        ApiClient.getInstance().create(ApiService.class).checkCall(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResponse<CheckCall>>() {

                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(BaseResponse<CheckCall> response) {
                        hideLoading();
                        CheckCall checkCall = response.getData();
                        if (1 == checkCall.getIsNewAlarm()){
                            callPolice(1, "", true, false);
                        }else {
                            long alarmId = checkCall.getAlarmId();
                            Intent intent = new Intent(getContext(), PoliceChatActivity.class);
                            intent.putExtra("JUMP_KEY_POLICE_CHAT_ALARM_ID", alarmId);
                            intent.putExtra("JUMP_KEY_POLICE_CHAT_TYPE", false);
                            startActivity(intent);
                        }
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

    @Override
    public View makeView() {
        TextView tv = new TextView(getContext());
        tv.setSingleLine();
        // getDimension returns pixels, while setTextSize(float) takes sp, so the dimension goes
        // through DensityUtil.px2sp first.
        tv.setTextSize(DensityUtil.px2sp(getActivity(), getResources().getDimension(R.dimen.text_size_13)));
        tv.setTextColor(getResources().getColor(R.color.main_fragment_wanted_notice_tv));
        tv.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        tv.setLayoutParams(lp);
        return tv;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        super.onClick(v);
        switch (v.getId()) {
            case R.id.main_fragment_call_police_btn:{
                if (PoliceApplication.isLogin(getContext())) {
                    // A tap checks only location permission, not record permission, because it
                    // does not record; the location and 唐山 rules match the long press.
                    if (permissionsChecker.lacksPermissions(PermissionConstants.LOCATION_PERMISSIONS)){
                        ToastUtil.showWarning(getContext(), R.string.toast_please_get_location_permission);
                        PermissionsActivity.startForResult(getActivity(), 153, PermissionConstants.LOCATION_PERMISSIONS);
                    }else if (!TextUtils.isEmpty(PoliceApplication.currentLocation)) {
                        if (AppConstants.isTangshanOnly) {
                            if (!TextUtils.isEmpty(PoliceApplication.currentLocation) && PoliceApplication.currentLocation.contains("唐山")) {
                                checkAndCallPolice();
                            } else {
                                ToastUtil.showWarning(getContext(), R.string.toast_sevice_of_tangshan);
                            }
                        } else {
                            checkAndCallPolice();
                        }

                    } else {
                        ToastUtil.showWarning(getContext(), R.string.toast_please_wait_location);
                    }
                }else {
                    intent.setClass(getContext(), LoginPasswardActivity.class);
                    startActivity(intent);
                }
                break;
            }
            case R.id.main_fragment_report_btn:{
                // Reporting needs a login. With isTangshanOnly it also needs a location containing
                // 唐山; without it no location is required.
                if (PoliceApplication.isLogin(getContext())) {
                    if (AppConstants.isTangshanOnly) {
                        if (!TextUtils.isEmpty(PoliceApplication.currentLocation) && PoliceApplication.currentLocation.contains("唐山")) {
                            intent.setClass(getContext(), ReportActivity.class);
                            startActivity(intent);
                        } else {
                            ToastUtil.showWarning(getContext(), R.string.toast_sevice_of_tangshan);
                        }
                    } else {
                        intent.setClass(getContext(), ReportActivity.class);
                        startActivity(intent);
                    }
                }else {
                    intent.setClass(getContext(), LoginPasswardActivity.class);
                    startActivity(intent);
                }
                break;
            }
            case R.id.main_fragment_notice_btn:{
                intent.setClass(getContext(), NearByActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.main_fragment_convenient_btn:
                ((MainActivity)getActivity()).switchToConvenient();
                break;
            case R.id.main_fragment_consult_btn:{
                intent.setClass(getContext(), BusinessConsultActivity.class);
                startActivity(intent);
                break;
            }
            // Both switchers share one action: switching the host to the information tab.
            case R.id.main_fragment_wanted_notice_ts:
            case R.id.main_fragment_wanted_notice_2_ts:
                ((MainActivity)getActivity()).switchToInformation();
                break;
            case R.id.main_fragment_title_right_btn:
                // Dials 110 through PhoneUtils with no login, permission or location check.
                PhoneUtils.dial(getContext(), "110");
                break;
            case R.id.main_fragment_auth_btn:
                // Logged-in users get no action here; the banner then only shows their status.
                if (!PoliceApplication.isLogin(getContext())) {
                    startActivity(new Intent(getContext(), LoginPasswardActivity.class));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }


    public interface MainCallback{
    }

}
