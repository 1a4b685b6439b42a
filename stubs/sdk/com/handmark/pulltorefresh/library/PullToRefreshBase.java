// Stand-in for Chris Banes' Android-PullToRefresh (the app's modified copy): PullToRefreshBase, only the members the app calls.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** The indicator shown while pulling and refreshing. */
    public static class LoadingLayout extends TextView {
        private CharSequence lastUpdated;

        LoadingLayout(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            int p = (int) (12 * getResources().getDisplayMetrics().density);
            setPadding(p, p, p, p);
            setVisibility(GONE);
        }

        public void setLastUpdatedLabel(CharSequence label) {
            lastUpdated = label;
        }

        void show(String state) {
            setText(lastUpdated == null ? state : state + "\n最后更新: " + lastUpdated);
            setVisibility(state == null ? GONE : VISIBLE);
        }
    }

    private final T refreshableView;
    private final LoadingLayout header, footer;
    private final int touchSlop, threshold;
    private Mode mode = Mode.PULL_FROM_START, currentMode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> listener;
    private boolean refreshing, dragging;
    private float startY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = (int) (60 * getResources().getDisplayMetrics().density);
        header = new LoadingLayout(context);
        footer = new LoadingLayout(context);
        refreshableView = createRefreshableView(context, attrs);
        refreshableView.setId(NO_ID);
        refreshableView.setVisibility(VISIBLE);
        if (refreshableView instanceof ListView) {
            // as in the library, the list carries the header itself, so list positions start at 1
            FrameLayout frame = new FrameLayout(context);
            frame.addView(header);
            ((ListView) refreshableView).addHeaderView(frame, null, false);
        } else {
            addView(header);
        }
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(footer);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return refreshableView;
    }

    /**
     * Returns the header only, so a last-updated label set through it shows on pull-down and never
     * on the footer; the library's getLoadingLayoutProxy() returns a proxy that applies to both
     * header and footer.
     */
    public final LoadingLayout getLoadingLayoutProxy() {
        return header;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
        currentMode = mode == Mode.BOTH ? Mode.PULL_FROM_START : mode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    /** Starts a refresh as if pulled: shows the indicator and calls the listener for the current mode. */
    public final void setRefreshing() {
        if (!refreshing) {
            startRefresh();
        }
    }

    public final void onRefreshComplete() {
        if (refreshing) {
            refreshing = false;
            header.show(null);
            footer.show(null);
        }
    }

    private void startRefresh() {
        refreshing = true;
        if (currentMode == Mode.PULL_FROM_START) {
            header.show("正在刷新...");
        } else if (currentMode == Mode.PULL_FROM_END) {
            footer.show("正在加载...");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && currentMode == Mode.PULL_FROM_START) {
                    listener.onPullDownToRefresh(PullToRefreshBase.this);
                } else if (listener != null && currentMode == Mode.PULL_FROM_END) {
                    listener.onPullUpToRefresh(PullToRefreshBase.this);
                }
            }
        });
    }

    /** Starts a drag when pulled past the slop at an end the mode allows and the view cannot scroll further. */
    private boolean checkDrag(MotionEvent e) {
        float dy = e.getY() - startY;
        if (dy > touchSlop && (mode == Mode.PULL_FROM_START || mode == Mode.BOTH) && !refreshableView.canScrollVertically(-1)) {
            currentMode = Mode.PULL_FROM_START;
            dragging = true;
        } else if (dy < -touchSlop && (mode == Mode.PULL_FROM_END || mode == Mode.BOTH) && !refreshableView.canScrollVertically(1)) {
            currentMode = Mode.PULL_FROM_END;
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startY = e.getY();
            dragging = false;
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            checkDrag(e);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        boolean far = Math.abs(e.getY() - startY) >= threshold;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = e.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || checkDrag(e)) {
                    boolean start = currentMode == Mode.PULL_FROM_START;
                    (start ? header : footer).show(far ? "松开刷新" : start ? "下拉刷新" : "上拉加载更多");
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Only a release past the threshold refreshes here, and it enters refreshing
                    // even with no listener set; the library also refreshes on ACTION_CANCEL once
                    // past the release point, and only when a listener is set.
                    if (far && e.getActionMasked() == MotionEvent.ACTION_UP) {
                        startRefresh();
                    } else {
                        (currentMode == Mode.PULL_FROM_START ? header : footer).show(null);
                    }
                }
                return true;
        }
        return false;
    }
}
