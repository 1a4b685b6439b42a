// Stand-in for Chris Banes' Android-PullToRefresh (the app's modified copy): PullToRefreshListView with the copy's
// "load more" footer (registerMoreData, noData) and custom empty view (setCustomerEmpty).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {
    private final LinearLayout foot;
    private final TextView more;
    private View empty;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        foot = new LinearLayout(context);
        foot.setOrientation(LinearLayout.VERTICAL);
        more = new TextView(context);
        more.setText("点击加载更多");
        more.setGravity(Gravity.CENTER);
        int p = (int) (12 * getResources().getDisplayMetrics().density);
        more.setPadding(p, p, p, p);
        more.setVisibility(GONE);
        foot.addView(more);
        getRefreshableView().addFooterView(foot, null, false);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        return new ListView(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        getRefreshableView().setOnItemLongClickListener(listener);
    }

    /** The footer's "load more" row calls this listener when tapped. */
    public void registerMoreData(View.OnClickListener listener) {
        more.setOnClickListener(listener);
    }

    /** After a page: the "load more" row shows unless the list is finished; the empty view shows when there are no rows. */
    public void noData(boolean finished) {
        more.setVisibility(finished ? GONE : VISIBLE);
        if (empty != null) {
            ListAdapter adapter = getRefreshableView().getAdapter();
            empty.setVisibility(adapter == null || adapter.isEmpty() ? VISIBLE : GONE);
        }
    }

    /** The view shown at the list's foot when a load gives no rows. */
    public void setCustomerEmpty(View view) {
        empty = view;
        view.setVisibility(GONE);
        foot.addView(view);
    }
}
