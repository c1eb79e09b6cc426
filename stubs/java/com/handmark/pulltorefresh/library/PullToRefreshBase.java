package com.handmark.pulltorefresh.library;

// Stand-in for the handmark PullToRefresh library: a LinearLayout around one refreshable view; a
// vertical drag of more than 80 px that starts with the view at its top (bottom) edge pulls down (up).

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Holds the refreshable view and turns edge drags into {@link OnRefreshListener2} calls.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Drag distance in px that counts as a pull. */
    static final int PULL_DISTANCE = 80;

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private OnRefreshListener2<T> listener;
    private float downY;
    private boolean readyForDown, readyForUp, pulled;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the view shows its first content at its top edge. */
    protected abstract boolean isReadyForPullDown();

    /** Whether the view shows its last content at its bottom edge. */
    protected abstract boolean isReadyForPullUp();

    /** Called with true when a pull starts a refresh and with false from onRefreshComplete. */
    protected void onRefreshStateChanged(boolean refreshing) {
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    /** Ends the refresh that a pull started. */
    public void onRefreshComplete() {
        onRefreshStateChanged(false);
    }

    /** Watches every touch, whichever child handles it; at most one pull per gesture. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            readyForDown = isReadyForPullDown();
            readyForUp = isReadyForPullUp();
            pulled = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !pulled && listener != null) {
            float dy = ev.getY() - downY;
            if (dy > PULL_DISTANCE && readyForDown) {
                pulled = true;
                onRefreshStateChanged(true);
                listener.onPullDownToRefresh(this);
            } else if (dy < -PULL_DISTANCE && readyForUp) {
                pulled = true;
                onRefreshStateChanged(true);
                listener.onPullUpToRefresh(this);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Keeps receiving the gesture when no child takes it, e.g. while the list is empty. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
