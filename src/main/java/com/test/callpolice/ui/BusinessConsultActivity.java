package com.test.callpolice.ui;

import com.test.callpolice.R;

/**
 * Business consulting: the news list of category 5.
 */
public class BusinessConsultActivity extends NearByActivity {

    @Override
    protected int getNewsCategoryId() {
        return 5;
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_business_consult;
    }
}
