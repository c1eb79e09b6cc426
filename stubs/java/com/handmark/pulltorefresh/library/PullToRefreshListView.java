package com.handmark.pulltorefresh.library;

// Stand-in for the handmark PullToRefresh library: the ListView flavour. The list has one header
// row (a "下拉刷新" label), so item positions start at 1.

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Pull-to-refresh ListView, usable from XML.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    private TextView header;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView list = new ListView(context);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setTextColor(Color.GRAY);
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        header.setPadding(0, pad, 0, pad);
        header.setText("下拉刷新");
        // not selectable: a tap on the header reaches no item listener
        list.addHeaderView(header, null, false);
        return list;
    }

    @Override
    protected boolean isReadyForPullDown() {
        ListView list = getRefreshableView();
        if (list.getVisibility() != VISIBLE || list.getChildCount() == 0) {
            return true;
        }
        return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullUp() {
        ListView list = getRefreshableView();
        if (list.getVisibility() != VISIBLE || list.getChildCount() == 0) {
            return true;
        }
        View last = list.getChildAt(list.getChildCount() - 1);
        return list.getLastVisiblePosition() == list.getCount() - 1
                && last.getBottom() <= list.getHeight() - list.getPaddingBottom();
    }

    @Override
    protected void onRefreshStateChanged(boolean refreshing) {
        header.setText(refreshing ? "正在刷新…" : "下拉刷新");
    }

    /** Shown instead of the list while its adapter is empty. */
    public void setEmptyView(View emptyView) {
        getRefreshableView().setEmptyView(emptyView);
    }

    /** Positions count the header row, so the first item is position 1. */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }
}
