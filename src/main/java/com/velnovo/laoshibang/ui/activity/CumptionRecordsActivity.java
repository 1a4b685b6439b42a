/*
 * Paged list of the user's spending records with pull-down refresh and a load-more control.
 * loadData builds a page model for the consumptions endpoint. Its handler turns each balance bill
 * into a record with a title and a time, replaces the list on page 1 and appends on later pages,
 * then tells the page model how many came back and the total. onCreate must run initView before
 * loadData, because the handler and listeners use the list view and adapter; postRefresh comes
 * last, after the page model exists. The right title action opens the answer price screen.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.BalanceBill;
import com.velnovo.laoshibang.datastructure.CumptionRecords;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BalanceBillParser;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.ui.activity.adapter.CumptionRecordAdapter;
import com.velnovo.laoshibang.ui.pagemodel.QuestionRecommendationPageModel;
import com.velnovo.laoshibang.util.AlertUtil;
import com.mj.ahttp.RequestParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CumptionRecordsActivity extends BaseActivity implements
		View.OnClickListener {

	private QuestionRecommendationPageModel pageModel;
	private Context context;
	/**
	 * Stays empty; it is handed to the page model as the request's parameter map.
	 */
	private Map<String, String> param = new HashMap<String, String>();
	private CumptionRecordAdapter adapter;
	private TextView title, right_tv;
	private PullToRefreshListView request;
	private ImageView back;
	/**
	 * The adapter reads this list directly, so onSuccess changes it in place and then notifies the
	 * adapter.
	 */
	private ArrayList<CumptionRecords> list = new ArrayList<CumptionRecords>();

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cumption_records);
		this.context = this;
		initView();
		loadData();
		pageModel.postRefresh();
	}

	private void initView() {
		request = (PullToRefreshListView) findViewById(R.id.cp_listView);
		adapter = new CumptionRecordAdapter(context, list);

		title = (TextView) findViewById(R.id.title);
		right_tv = (TextView) findViewById(R.id.title_right_tv);
		back = (ImageView) findViewById(R.id.menu_left);
		title.setText("消费记录");
		right_tv.setText("答疑单价");
		request.setAdapter(adapter);

		back.setOnClickListener(this);
		right_tv.setOnClickListener(this);
	}

	private void loadData() {

		pageModel = new QuestionRecommendationPageModel(param,
				"http://api.helper.learnsite.example/user/balance/consumptions",
				new ResponseHandler<List<CumptionRecords>>(context) {
					// One parser per handler, so onSuccess can read total from the same instance
					// that parse used.
					BalanceBillParser billParser = new BalanceBillParser();

					@Override
					public List<CumptionRecords> parser(String response)
							throws Exception {
						List<CumptionRecords> records = new ArrayList<CumptionRecords>();
						// Only each bill's title and time are carried over into the record shown
						// in the list.
						for (BalanceBill bill : billParser.parse(response)) {
							CumptionRecords r = new CumptionRecords();
							r.setRecordContent(bill.getTitle());
							r.setRecordTime(bill.getTime());
							records.add(r);
						}
						return records;
					}

					@Override
					public void onSuccess(RequestParameter requestParameter,
							List<CumptionRecords> response) {
						// Page 1 means a fresh load, so earlier rows are cleared before the new
						// ones are added.
						if (pageModel.getPgId() == 1) {
							list.clear();
						}
						// The count is taken before appending, so the selection lands next to the
						// boundary between old and new rows.
						int index = adapter.getCount();
						list.addAll(response);
						adapter.notifyDataSetChanged();
						request.getRefreshableView()
								.setSelection(index - 1);
						// Given the page size and total, the page model decides isFinish, which
						// tells the list whether to show its no-more-data state.
						pageModel.responseOK(response.size(), billParser.total);
						request.noData(pageModel.isFinish());
					}

					@Override
					public void onFailure(RequestParameter requestParameter,
							Exception e) {
						super.onFailure(requestParameter, e);
						if (context != null) {
							// A null exception or one that isIntercept claims gets no toast;
							// others show the parsed HTTP message.
							if (e != null && !isIntercept(e)) {
								AlertUtil.showToast(context,
										BaseParser.parseHTTPException(e));
							}
						}

					}

					@Override
					public void onPostRequest(RequestParameter requestParameter) {
						if (context != null) {
							// The time stamp and the header's refresh completion happen only while
							// getPgId is at most 2; later page loads leave the pull-down header as
							// it is.
							if (pageModel.getPgId() <= 2) {
								// 最近更新：12:00
								String label = DateUtils.formatDateTime(
										context, System.currentTimeMillis(),
										DateUtils.FORMAT_SHOW_TIME
												| DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);

								// 显示最后更新的时间
								request.getLoadingLayoutProxy()
										.setLastUpdatedLabel(label);
								request.onRefreshComplete();
							}
						}
					}

				}, context);
		// Further pages load only through this more-data control, since the pull-up callback below
		// is empty.
		request.registerMoreData(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pageModel.postNext();
			}
		});
		request.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pull-down reloads from the first page through the page model, which clears the
				// list in onSuccess.
				pageModel.postRefresh();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {

			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_left:
			finish();
			break;

		case R.id.title_right_tv:
			Intent i = new Intent(context, AnswersPriceActivity.class);
			startActivity(i);
			break;
		}
	}

}
