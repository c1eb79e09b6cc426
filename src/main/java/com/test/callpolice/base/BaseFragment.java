/*
 * Base fragment that inflates its root view from getLayoutId once and rebinds ButterKnife each
 * time the view is created. It calls initViews once the host activity exists and offers the same
 * loading dialog and error routing as the activity base. The loading dialog outlives view
 * recreation and is dismissed only in onDestroy.
 */
package com.test.callpolice.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.test.callpolice.utils.DialogUtils;
import com.test.callpolice.utils.Logger;
import com.test.callpolice.utils.ToastUtil;
import com.test.callpolice.base.mvp.BaseView;
import com.test.callpolice.net.ApiException;
import com.test.callpolice.ui.LoginPasswardActivity;
import com.test.callpolice.ui.view.LoadingDialog;

import java.io.IOException;

/**
 * Fragment
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener, BaseView {
    protected View rootView;
    /**
     * Single reused loading dialog; null means none is showing.
     */
    private LoadingDialog loadingDialog;
    protected int mode = 0;
    protected int defaultStyle = AppConstants.DEFAULT_STYLE;
    protected abstract int getLayoutId();

    private Unbinder unbinder;

    /**
     * With a null context, such as getActivity while the fragment is detached, nothing is shown
     * and no dialog is created.
     */
    public void showProgress(Context context, boolean cancelable) {
        if (context != null) {
            if (loadingDialog == null) {
                loadingDialog = LoadingDialog.create(context, cancelable);
            }
            loadingDialog.setCancelable(cancelable);
            loadingDialog.show();
        }
    }

    public void showLoading() {
        showProgress(getActivity(), false);
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Follows the same routing as the activity version, except that an invalid user gets no toast
     * before logout and the login screen.
     */
    public void handleError(Throwable e) {
        hideLoading();
        // 网络连接问题
        if (e instanceof IOException) {
            e.printStackTrace();
            ToastUtil.showToast(getContext(), e.toString());
        }
        // 数据返回状态错误
        else if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;

            if (apiException.isUserInvalid()) {
                PoliceApplication.logout(getContext());
                Intent intent = new Intent(getContext(), LoginPasswardActivity.class);
                startActivity(intent);
            } else if (apiException.isDataFormatInvalid()) {
                ToastUtil.showToast(getContext(), apiException.getMessage());
            } else {
                e.printStackTrace();
                DialogUtils.showMessageDialog(getContext(), apiException.getMessage());
            }

        } else {
            DialogUtils.showMessageDialog(getContext(), e.getMessage());
        }
    }

    /**
     * Runs from onActivityCreated, after onCreateView has bound the views, so bound fields are
     * ready here.
     */
    protected abstract void initViews();

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    /**
     * Empty by default; subclasses override it for the views they register.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is cached across view recreation: it is inflated only once, but bound on every
        // call, because onDestroyView unbinds it. On later calls it is detached from its old
        // parent, because a view can have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), container, false);
        }
        unbinder = ButterKnife.bind(this, rootView);
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed here and not in onDestroyView, so it can stay open while the
        // view is recreated.
        Logger.debug("Base Fragment onDestroy()");
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each call to onCreateView binds again, and this unbind pairs with it; rootView itself is
        // kept for reuse.
        unbinder.unbind();
    }
}
