/*
 * Shows a pull-to-refresh list of questions that are either resolved or unresolved, chosen by the
 * integer TYPE extra, and opens QuestionActivity for the tapped item. initView wires the list and
 * builds a PageModelImp around a response handler; the pull-down gesture and the more-data footer
 * ask that model for the first or next page. Each successful response is parsed into RecommendQ
 * items and appended to the adapter, and the page model is then told how many arrived and the
 * server total so the list can show that nothing more remains.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.RecommendQ;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.net.parser.QuestionRecommendParser;
import com.velnovo.laoshibang.ui.activity.adapter.QuestionResolveAdapter;
import com.velnovo.laoshibang.ui.pagemodel.PageModel;
import com.velnovo.laoshibang.ui.pagemodel.PageModelImp;
import com.velnovo.laoshibang.util.AlertUtil;
import com.mj.ahttp.RequestParameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuestionListActivity extends BaseActivity {
	
	private PullToRefreshListView request;
	/**
	 * Query parameters passed to the page model; initView puts the resolved flag into it before
	 * the model is built.
	 */
	private Map<String,String> param = new HashMap<String, String>();
	/**
	 * 1 selects resolved questions; any other value, including the default 0 when the TYPE extra
	 * is missing, selects unresolved ones for both the title and the resolved parameter.
	 */
	private int type;
	private PageModel pageModel;
	private QuestionResolveAdapter adapter;

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_list);
		setMenuVisibility(View.VISIBLE);
		type = getIntent().getIntExtra("TYPE", 0);
		initView();
	}
	
	
	private void initView(){
		getMenu().setTitle(type==1?"已解答问题":"未解答问题");
		getMenu().getMenu_right_btn().setVisibility(View.INVISIBLE);
		getMenu().getMenu_left_btn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		request = (PullToRefreshListView)findViewById(R.id.lv_request);
		// The adapter is kept in a field because the item-click listener and the response handler
		// both read and change it later.
		request.setAdapter(adapter = new QuestionResolveAdapter(this, request.getRefreshableView()));
		// The more-data footer loads the following page through the same page model that the
		// pull-down refresh uses.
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
				pageModel.postRefresh();
				
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				
			}
		});
		
		request.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is passed straight to adapter.getItem, and the item is put into the
				// intent as the QUESTION extra.
				RecommendQ rq =(RecommendQ) adapter.getItem(position);
				Intent intent = new Intent(QuestionListActivity.this, QuestionActivity.class);
				intent.putExtra("QUESTION",rq);
				startActivity(intent);
			}
		});
		
		param.put("resolved", type==1?"true":"false");
		pageModel = new PageModelImp(param,"http://api.tutorapp.example/questions",new ResponseHandler<List<RecommendQ>>(getBaseContext()){
			QuestionRecommendParser parser = new QuestionRecommendParser();
			
			@Override
			public void onPreRequest(RequestParameter requestParameter) {
				
			}
			
			@Override
			public List<RecommendQ> parser(String content) throws Exception {
				return parser.parse(content);
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(RequestParameter requestParameter, List<RecommendQ> response) {
				// A page id of 1 is treated as a fresh first page, so the old rows are dropped
				// before appending; later pages are added to the end.
				if(pageModel.getPgId()==1){
					adapter.clear();
				}
				int index =  adapter.getCount();
				adapter.appendData(response);
				adapter.notifyDataSetChanged();
				// Scrolls to the last row that existed before the append, e.g. 20 rows before and
				// 10 added gives selection 19, so the new rows start just below the view.
				request.getRefreshableView().setSelection(index-1);

				// The item count and the total come from the parser instance held by this handler,
				// which parser() also uses on the response.
				pageModel.responseOK(response.size(),parser.total);
				// The page model decides from those counts whether paging is finished, and the
				// list is told whether to show its no-more-data state.
				request.noData(pageModel.isFinish());
			}
			
			@Override
			public void onFailure(RequestParameter requestParameter, Exception exception) {
				super.onFailure(requestParameter, exception);
				if(QuestionListActivity.this!=null && exception!=null && !isIntercept(exception)){
					AlertUtil.showToast(QuestionListActivity.this, BaseParser.parseHTTPException(exception));
				}
			}
			
			@Override
			public void onPostRequest(RequestParameter requestParameter) {
                if(QuestionListActivity.this==null)
                    return;
				// Only for page ids 1 and 2 is the refresh header's last-updated label set to the
				// current date and time and the refreshing state ended.
				if(pageModel.getPgId()<=2){
                    String label = DateUtils.formatDateTime(QuestionListActivity.this, System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                    request.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					request.onRefreshComplete();
				}
			}
		},this);
		// Called last, after pageModel and the refresh listener exist, because the refresh
		// callback calls pageModel.postRefresh.
		request.setRefreshing();
	}
}
