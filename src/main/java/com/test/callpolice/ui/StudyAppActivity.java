/*
 * Runs a three-page intro pager and, when the user leaves it, stores SP_IS_FIRST_INSTALL as false
 * and opens MainActivity. initData makes the layout full-screen and reads the pager's right
 * overscroll effect by reflection. It then registers a scroll-state listener that exits while that
 * effect is active, and builds the pages on an AsyncTask while the loading indicator shows. The go
 * button on the last page gives a second exit, through onClick.
 */
package com.test.callpolice.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EdgeEffect;

import com.test.callpolice.R;
import com.test.callpolice.utils.SpUtils;
import com.test.callpolice.base.BaseActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class StudyAppActivity extends BaseActivity {

    /**
     * Overscroll effect objects held inside the ViewPager, read by reflection in initData; they
     * stay null if that lookup throws.
     */
    private EdgeEffect leftEdge;
    private EdgeEffect rightEdge;
    private ViewPager viewPager;

    private String isFirstInstall;
    /**
     * Inflates each page with no parent, so the root layout params of the page layouts are not
     * applied. Only the third page's go button gets a listener, and it points at this activity's
     * onClick. Called from doInBackground below.
     */
    private List<View> createPageViews() {
        List<View> views = new ArrayList<>();
        views.add(getLayoutInflater().inflate(R.layout.view_study_app_1, null));
        views.add(getLayoutInflater().inflate(R.layout.view_study_app_2, null));
        View v3 =  getLayoutInflater().inflate(R.layout.view_study_app_3, null);
        v3.findViewById(R.id.study_app_layout_3_go_btn).setOnClickListener(this);
        views.add(v3);
        return views;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_study_app;
    }

    @Override
    protected void initData() {
        // Lets content lay out behind the system bars on API 21 and up; older versions keep the
        // default layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
        }
        isFirstInstall = getIntent().getStringExtra("SP_IS_FIRST_INSTALL");
        viewPager = findViewById(R.id.studyapp_view_viewpager);
        try{
            // getDeclaredField searches only the runtime class itself, so if the layout supplies a
            // ViewPager subclass the lookup throws, the catch prints it, and both edges stay null.
            Field leftEdgeField = viewPager.getClass().getDeclaredField("mLeftEdge");
            Field rightEdgeField = viewPager.getClass().getDeclaredField("mRightEdge");
            if(leftEdgeField != null && rightEdgeField != null){
                leftEdgeField.setAccessible(true);
                rightEdgeField.setAccessible(true);
                // 取值
                leftEdge = (EdgeEffect) leftEdgeField.get(viewPager);
                rightEdge = (EdgeEffect) rightEdgeField.get(viewPager);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Only scroll-state changes act here; page selection and scroll offsets are ignored.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Leaves on any scroll-state change while rightEdge is set and its isFinished()
                // returns false. With rightEdge null, only the go button leaves this screen.
                if (rightEdge != null && !rightEdge.isFinished()) {
                    // Same exit as the go button in onClick: the flag is stored before
                    // MainActivity starts and this screen finishes.
                    SpUtils.putBoolean(StudyAppActivity.this, "SP_IS_FIRST_INSTALL", false);
                    Intent intent = new Intent(StudyAppActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        // Paired with hideLoading in updateAdapter, which runs on the UI thread once the pages
        // exist.
        showLoading();

        // 使用线程初始化ViewPager
        new AsyncTask<ViewListAdapter, Object, ViewListAdapter>() {

            // execute() is called with no arguments, so params is empty and unused; the page views
            // are inflated on the background thread.
            protected ViewListAdapter buildAdapter(ViewListAdapter... params) {
                return new ViewListAdapter(createPageViews());
            }

            protected void updateAdapter(ViewListAdapter newAdapter) {
                hideLoading();
                viewPager.setAdapter(newAdapter);
                // AsyncTask's own onPostExecute does nothing, so this call adds no behaviour.
                super.onPostExecute(newAdapter);
            }

            @Override
            protected ViewListAdapter doInBackground(ViewListAdapter... params) {
                return buildAdapter(params);
            }

            @Override
            protected void onPostExecute(ViewListAdapter adapter) {
                updateAdapter(adapter);
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.study_app_layout_3_go_btn:
                SpUtils.putBoolean(this, "SP_IS_FIRST_INSTALL", false);
                Intent intent = new Intent(StudyAppActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * Serves a fixed list of ready-made views, so each position always maps to the same View
     * object, which is added to and removed from the pager rather than recreated.
     */
    private class ViewListAdapter extends PagerAdapter {
        private List<View> views;

        public ViewListAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes by position instead of using object; both are the same view because
            // instantiateItem returns it.
            container.removeView(views.get(position));
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view itself is returned as the page key, which is why isViewFromObject compares
            // by identity.
            container.addView(views.get(position), 0);
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
}
