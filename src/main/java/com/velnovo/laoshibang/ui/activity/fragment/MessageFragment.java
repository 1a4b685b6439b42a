/*
 * Shows a message list inside a pull-to-refresh container. It starts with a spinner and fills the
 * list with an AnswerMsgAdapter one second after the view is built. The delayed runnables use
 * mListView and refreshLayout, so they depend on initView having run first. onDestroyView cancels
 * both field runnables so they do not fire after the view is torn down. A pull gesture only shows
 * the spinner for one second and leaves the adapter as it is.
 */
package com.velnovo.laoshibang.ui.activity.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.ui.activity.BaseActivity;
import com.velnovo.laoshibang.ui.activity.adapter.AnswerMsgAdapter;
import com.velnovo.laoshibang.ui.activity.adapter.SystemMsgAdapter;

/**
 * 消息列表
 *
 * @Package com.velnovo.laoshibang.ui.activity.fragment
 */
public class MessageFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private ListView mListView;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Does the same steps as answerRun but with a SystemMsgAdapter; both re-enable pulling, which
     * initView and onRefresh switch off.
     */
    private Runnable systemRun = new Runnable() {
        @Override
        public void run() {
          mListView.setAdapter(new SystemMsgAdapter(getActivity().getBaseContext()));
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(true);
        }
    };

   private Runnable answerRun =   new Runnable() {
        @Override
        public void run() {
            mListView.setAdapter(new AnswerMsgAdapter(getActivity().getBaseContext()));
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(true);
        }
    };

    @Override
    protected PageInfo trackPage() {
        return null;
    }

    public static MessageFragment newInstance() {
        return new MessageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_message, null);
        initView(layout);
        return layout;
    }

    private void initView(View layout) {
        // The host activity must be a BaseActivity, or the cast below throws ClassCastException.
        Log.e("", "Hide menu");
        ((BaseActivity)getActivity()).setMenuVisibility(View.GONE);
        mListView = (ListView) layout.findViewById(R.id.lv_msg);
        refreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.sl_pull_refresh);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.orange, R.color.green, R.color.orange, R.color.blue);
        // Pulling is disabled during the first load so onRefresh cannot start during it; answerRun
        // turns it back on.
        refreshLayout.setEnabled(false);
        refreshLayout.setRefreshing(true);
        refreshLayout.postDelayed(answerRun , 1000);

    }

    @Override
    public void onRefresh() {
        // Stays disabled until the delayed runnable finishes, which blocks a second pull.
        refreshLayout.setEnabled(false);
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(true);
            }
        }, 1000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        refreshLayout.removeCallbacks(answerRun);
        refreshLayout.removeCallbacks(systemRun);
    }
}
