package com.test.callpolice.ui;

import com.test.callpolice.R;
import com.test.callpolice.base.BaseActivity;
import com.test.callpolice.ui.fragment.InformationFragment;

/**
 * A titled screen that hosts the news list of one category (4: nearby). Subclasses pick another
 * category and title.
 */
public class NearByActivity extends BaseActivity {

    protected int getNewsCategoryId() {
        return 4;
    }

    protected int getTitleResId() {
        return R.string.title_near_by;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_near_by;
    }

    @Override
    protected void initData() {
        titleTv.setText(getTitleResId());
        if (getSupportFragmentManager().findFragmentById(R.id.near_by_container) == null) {
            InformationFragment fragment = InformationFragment.newInstance(getNewsCategoryId());
            // Outside a ViewPager nobody sets the hint, and the fragment loads lazily only when
            // visible.
            fragment.setUserVisibleHint(true);
            getSupportFragmentManager().beginTransaction().add(R.id.near_by_container, fragment).commit();
        }
    }
}
