package com.test.callpolice.base;

import android.content.Context;

import com.test.callpolice.utils.PermissionChecker;

/**
 * Fragment that loads its content only once its views exist and it is visible. lazyLoad runs on
 * both events; subclasses check the flags there and set isLoaded once their content is loaded.
 */
public abstract class BaseLazyloadFragment extends BaseFragment {
    protected boolean isPrepared;
    protected boolean isVisibleToUser;
    protected boolean isLoaded;
    protected int page = 0;
    protected int pageSize = 10;
    protected PermissionChecker permissionsChecker;

    protected abstract void lazyLoad();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        permissionsChecker = new PermissionChecker(context);
    }

    @Override
    protected void initViews() {
        isPrepared = true;
        // A fragment shown without a ViewPager keeps the default hint (true).
        isVisibleToUser = getUserVisibleHint();
        lazyLoad();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        if (isVisibleToUser) {
            lazyLoad();
        }
    }
}
