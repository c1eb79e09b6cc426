/*
 * Hosts three pages in a ViewPager and keeps them in step with a bottom RadioGroup: swiping to a
 * page checks its radio button, and checking a button moves to its page. TAB_IDS and fragments
 * share one index, so position i is the page for TAB_IDS[i]. Each resume refreshes the location
 * when the location permissions are granted and shows the password button only to a signed-in
 * user. It also updates the home page banner.
 */
package com.test.callpolice.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;

import com.test.callpolice.R;
import com.test.callpolice.base.AppManager;
import com.test.callpolice.base.PermissionConstants;
import com.test.callpolice.base.PoliceApplication;
import com.test.callpolice.ui.fragment.InformationFragment;
import com.test.callpolice.ui.fragment.MainFragment;

/**
 * Main screen: three tabs (home, information, convenient) in a ViewPager, switched by the bottom
 * radio buttons. It keeps PoliceApplication.currentLocation filled while it is resumed.
 */
public class MainActivity extends BaseAudioActivity {
    @BindView(R.id.main_view_pager)
    ViewPager viewPager;
    @BindView(R.id.main_tab_group)
    RadioGroup tabGroup;
    @BindView(R.id.main_password_btn)
    TextView passwordBtn;

    /**
     * Index order must match fragments: home, information, convenient.
     */
    private static final int[] TAB_IDS = {R.id.main_tab_home_rb, R.id.main_tab_information_rb, R.id.main_tab_convenient_rb};
    /**
     * Filled once in initData; the pager adapter hands out these instances rather than creating
     * new ones.
     */
    private final Fragment[] fragments = new Fragment[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RegistActivity closes every activity in AppManager.activities after registering; the
        // main screen leaves that list so it is still there afterwards.
        AppManager.activities.remove(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initData() {
        fragments[0] = new MainFragment();
        fragments[1] = new InformationFragment();
        // The convenient page is the news list of category 3, built from the same fragment class
        // as the information page.
        fragments[2] = InformationFragment.newInstance(3);
        // With a limit of 2 the pages on either side of the current one are kept, so all three
        // stay created and switching tabs does not rebuild a page.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the bottom bar in step when the page changes by swiping or through
                // switchToInformation and switchToConvenient.
                tabGroup.check(TAB_IDS[position]);
            }
        });
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked id back to its page index; an id not in TAB_IDS moves nothing.
                for (int i = 0; i < TAB_IDS.length; i++) {
                    if (TAB_IDS[i] == checkedId) {
                        viewPager.setCurrentItem(i);
                    }
                }
            }
        });
        // Starts on the home tab; the listener above then selects page 0.
        tabGroup.check(TAB_IDS[0]);
        passwordBtn.setOnClickListener(this);
    }

    public void switchToInformation() {
        // Index 1 is the information page; the page listener then checks its tab.
        viewPager.setCurrentItem(1);
    }

    public void switchToConvenient() {
        viewPager.setCurrentItem(2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Locating runs only once the location permissions are granted, so without them
        // currentLocation keeps its previous value.
        if (!permissionChecker.lacksPermissions(PermissionConstants.LOCATION_PERMISSIONS)) {
            locatePlace();
        }
        passwordBtn.setVisibility(PoliceApplication.isLogin(this) ? View.VISIBLE : View.GONE);
        // The banner shows the signed-in state after a sign-in on another screen.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            // The view check skips a MainFragment whose view is not created yet or is already
            // destroyed.
            if (f instanceof MainFragment && f.getView() != null) {
                ((MainFragment) f).refreshAuthState();
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.main_password_btn) {
            startActivity(new Intent(this, PasswordResetActivity.class));
        }
    }
}
