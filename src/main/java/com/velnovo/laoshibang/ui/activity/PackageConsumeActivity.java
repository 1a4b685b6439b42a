/*
 * Shows the consumption records of one subscription in a paged pull-to-refresh list; the
 * subscription id comes from the "package" extra. PageModelImp sends the paged requests to the
 * consumptions URL. The handler appends each parsed page to the adapter, clearing it on page 1,
 * and reports the page size and the parser's total so the model can tell whether more pages exist.
 * Pull-down calls postRefresh, the more-data footer calls postNext, and a delayed setRefreshing
 * starts the first load.
 */
package com.velnovo.laoshibang.ui.activity;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.PackageBill;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.net.parser.PackageBillParser;
import com.velnovo.laoshibang.ui.activity.adapter.PackageBillAdapter;
import com.velnovo.laoshibang.ui.pagemodel.PageModelImp;
import com.velnovo.laoshibang.util.AlertUtil;
import com.mj.ahttp.RequestParameter;

import java.util.List;

public class PackageConsumeActivity extends BaseActivity {
	private PackageBillAdapter mAdapter;
	private PullToRefreshListView mListView;
	private PageModelImp mPageModel;
	private String pgId;

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_package_consume);
		pgId = getIntent().getStringExtra("package");
		initView();
	}

	private void initView() {
		setMenuVisibility(0);
		setMenuTitle("消费记录");
		setMenuLeftClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mListView = (PullToRefreshListView) findViewById(R.id.pl_consume);
		mAdapter = new PackageBillAdapter(this);
		mListView.setAdapter(mAdapter);

		// The subscription id is formatted into the request path, so a null extra would put "null"
		// in the URL.
		mPageModel = new PageModelImp(null, String.format("http://api.tutor.example/user/subscription/%1$s/consumptions", pgId), new ResponseHandler<List<PackageBill>>(this) {
			PackageBillParser p = new PackageBillParser();

			@Override
			public List<PackageBill> parser(String json) throws Exception {
				return p.parse(json);
			}

			@Override
			public void onSuccess(RequestParameter request, List<PackageBill> data) {
				// A page-1 response replaces the list, so a refresh does not duplicate rows.
				if (mPageModel.getPgId() == 1) {
					// 首次
					mAdapter.clear();
				}
				// 滚动到原来位置
				int index = mAdapter.getCount() - 1;
				mAdapter.appendData(data);
				mAdapter.notifyDataSetChanged();
				mListView.getRefreshableView().setSelection(index);
				// 设置页码。
				mPageModel.responseOK(data.size(), p.total);
				mListView.noData(mPageModel.isFinish());

			}

			@Override
			public void failureWithoutSystemException(RequestParameter request, Exception ex) {
				AlertUtil.showToast(getBaseContext(), BaseParser.parseHTTPException(ex));
			}

			@Override
			public void onPostRequest(RequestParameter request) {
				// 更新刷新界面内容
				if (mPageModel.getPgId() <= 2) {
					String label = DateUtils.formatDateTime(getBaseContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					mListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					mListView.onRefreshComplete();
				}
			}
		}, this);

		mListView.registerMoreData(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPageModel.postNext();
			}
		});

		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				mPageModel.postRefresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			}
		});

		// After 300 ms, setRefreshing shows the header and fires onPullDownToRefresh, which makes
		// the first postRefresh request.
		mListView.postDelayed(new Runnable() {

			@Override
			public void run() {
				mListView.setRefreshing();
			}
		}, 300);
	}
}
