/*
 * Shows the user's subscription packages fetched from the server and links to the purchase screen.
 * A pull-down refresh, also started automatically 300 ms after creation, calls loadPackages, which
 * sends a GET request through NetTool and parses the response with PackageParser. On success the
 * parsed list goes to the adapter; after every request, successful or not, the last-updated label
 * is set and the refresh animation ends.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.Package;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.PackageParser;
import com.velnovo.laoshibang.ui.activity.adapter.PackageAdapter;
import com.mj.ahttp.NetTool;
import com.mj.ahttp.RequestParameter;

import java.util.List;

/**
 * 我的套餐
 */
public class PackageActivity extends BaseActivity {

    private PullToRefreshListView mListView;
    private PackageAdapter mAdapter;

    @Override
    protected PageInfo trackPage() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_package);
        initView();
        // setRefreshing enters the pull-down path, so the listener's loadPackages makes the first
        // request.
        mListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setRefreshing();
            }
        }, 300);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reopening the screen fetches the list again without the refresh animation.
        loadPackages();
    }

    private void initView() {
        setMenuVisibility(View.VISIBLE);
        setMenuTitle("我的套餐");
        setMenuLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setMenuRightText("购买套餐");
        setMenuRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PackageActivity.this, PackageOrderActivity.class);
                startActivity(i);
            }
        });
        mListView = (PullToRefreshListView) findViewById(R.id.pl_package);
        mAdapter = new PackageAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Loads at once, without the 300 ms delay the pull-down path of the download list
                // uses.
                loadPackages();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });

    }

    private void loadPackages() {
        RequestParameter rp = RequestParameter.build("https://api.lessons.example/user/subscriptions");
        NetTool.Instance().get(rp, new ResponseHandler<List<Package>>(this) {

            @Override
            public List<Package> parser(String response) throws Exception {
                PackageParser parser = new PackageParser();
                // The parser runs inside the response handler, and any exception it throws
                // propagates from parser, which is declared to throw.
                List<Package> result = parser.parse(response);
                return result;
            }

            @Override
            public void onSuccess(RequestParameter requestParameter, List<Package> response) {
                // The parsed list is passed to appendData and the list is redrawn at once.
                mAdapter.appendData(response);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPreRequest(RequestParameter requestParameter) {

            }

            @Override
            public void onPostRequest(RequestParameter requestParameter) {
                // Runs after each request completes, so the label shows the time of the last
                // attempt and the refresh indicator always stops.
                String label = DateUtils.formatDateTime(getBaseContext(),
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                mListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                mListView.onRefreshComplete();
            }
        });
    }

}
