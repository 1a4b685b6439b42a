/*
 * Shows the user's balance in a list header, with a paged bill list below it. onCreate and
 * onNewIntent both fetch the balance again and post a refresh of page one. Pulling down refreshes
 * the list, and the more-data control asks PageModelImp for the next page. The bill handler clears
 * the adapter on page one and appends each page. It then reports the page size and the parser's
 * total to the page model, whose isFinish result goes to noData.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.Balance;
import com.velnovo.laoshibang.datastructure.BalanceBill;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BalanceBillParser;
import com.velnovo.laoshibang.net.parser.BalanceParser;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.ui.activity.adapter.BalanceBillAdapter;
import com.velnovo.laoshibang.ui.pagemodel.PageModelImp;
import com.velnovo.laoshibang.util.AlertUtil;
import com.mj.ahttp.NetTool;
import com.mj.ahttp.RequestParameter;

import java.util.List;

public class BalanceActivity extends BaseActivity {
    private PullToRefreshListView request;
    private Balance mBalance;
    private TextView balanceTV;

    private PageModelImp pageModel;
    private BalanceBillAdapter mAdapter;

    @Override
    protected PageInfo trackPage() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_balance);
        initView();
        loadBalance();
        pageModel.postRefresh();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Repeated here so that a reused instance shows fresh figures when it receives a new
        // intent.
        loadBalance();
        pageModel.postRefresh();
    }

    private void initView() {
        setMenuVisibility(0);
        setMenuTitle("我的余额");
        setMenuLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setMenuRightText("充值");
        setMenuRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), BalanceChargeActivity.class);
                startActivity(i);
            }
        });

        // 账单
        request = (PullToRefreshListView) findViewById(R.id.pl_balance);
        mAdapter = new BalanceBillAdapter(this);
        request.setAdapter(mAdapter);

        // 余额
        View head = LayoutInflater.from(this).inflate(R.layout.item_balance_head, null);
        balanceTV = (TextView) head.findViewById(R.id.tv_balance);
        ListView mListView = request.getRefreshableView();
        mListView.addHeaderView(head);
        mListView.setHeaderDividersEnabled(false);
        mListView.setFooterDividersEnabled(false);

        // One handler serves both refresh and next-page requests; pgId tells them apart.
        pageModel = new PageModelImp(null, "http://api.helper.learnsite.example/user/balance/consumptions", new ResponseHandler<List<BalanceBill>>(this) {
            @Override
            public List<BalanceBill> parser(String jsonContent) throws Exception {
                return billParser.parse(jsonContent);
            }

            @Override
            public void onSuccess(RequestParameter r, List<BalanceBill> t) {
                // Page 1 means a refresh, so the old bills are dropped before the new page is
                // appended.
                if (pageModel.getPgId() == 1) {
                    mAdapter.clear();
                }
                // Position of the last existing row before the append; selecting it keeps the list
                // near where the user was. With 20 rows, index is 19, so the list lands at
                // position 19 rather than jumping back to the top.
                int index = mAdapter.getCount() - 1;
                mAdapter.appendData(t);
                mAdapter.notifyDataSetChanged();//数据更新
                request.getRefreshableView().setSelection(index);
                // The page model uses this page's count and the parser's total to compute
                // isFinish, which is then handed to noData.
                pageModel.responseOK(t.size(), billParser.total);
                request.noData(pageModel.isFinish());
            }

            @Override
            public void failureWithoutSystemException(RequestParameter r, Exception e) {
                AlertUtil.showToast(getBaseContext(), BaseParser.parseHTTPException(e));
            }

            // Initialised when the handler is constructed, so it exists before any parse call even
            // though it is declared after the methods.
            BalanceBillParser billParser = new BalanceBillParser();

            @Override
            public void onPostRequest(RequestParameter r) {
                // The update time is stamped and the pull indicator ended only while pgId is 1 or
                // 2; later pages skip both.
                if (pageModel.getPgId() <= 2) {
                    String label = DateUtils.formatDateTime(getBaseContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    request.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    request.onRefreshComplete();
                }
            }
        }, this);


        request.registerMoreData((new View.OnClickListener() {//加载更多事件。
            @Override
            public void onClick(View v) {
                pageModel.postNext();
            }
        }));//加载更多
        request.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageModel.postRefresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
    }

    private void loadBalance() {
        RequestParameter rp = RequestParameter.build("http://api.helper.learnsite.example/user/balance");
        NetTool.Instance().get(rp, new ResponseHandler<Balance>(this) {

            @Override
            public void onPreRequest(RequestParameter requestParameter) {

            }

            @Override
            public void onPostRequest(RequestParameter requestParameter) {

            }

            @Override
            public Balance parser(String jsonContent) throws Exception {
                BalanceParser parser = new BalanceParser();
                return parser.parse(jsonContent);
            }

            @Override
            public void onSuccess(RequestParameter requestParameter, Balance response) {
                mBalance = response;
                // Filled in whenever the separate balance request returns, independent of bill
                // paging.
                balanceTV.setText(calculateBalance(mBalance.getAmount()));
            }

        });
    }

    private String calculateBalance(double balance) {
        String b;
        // Above 10000 the amount is shown in units of 10000 with the 万 suffix, so 25000 becomes
        // "2.50万", while exactly 10000 stays "10000.00".
        if (balance > 10000) {
            b = String.format("%1$.2f万", balance / 10000);
        } else {
            b = String.format("%1$.2f", balance);
        }
        return b;
    }
}
