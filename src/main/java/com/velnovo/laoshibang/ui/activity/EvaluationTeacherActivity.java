/*
 * Shows the evaluations waiting for the user in a pull-to-refresh list, loaded page by page from
 * the server. loadData builds an EvaluationListPageModel whose response handler parses each page,
 * fills the shared list and refreshes the adapter. Pulling down asks the model for a refresh, and
 * the list's "more" control asks it for the next page. A result coming back under
 * REQUEST_EVALUATION marks one row as ranked without reloading.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.Evaluation;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.net.parser.EvaluationListParser;
import com.velnovo.laoshibang.ui.activity.adapter.EvaluationTeacherAdapter;
import com.velnovo.laoshibang.ui.pagemodel.EvaluationListPageModel;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.DensityUtil;
import com.mj.ahttp.RequestParameter;

import java.util.ArrayList;
import java.util.List;

public class EvaluationTeacherActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Set to this activity in onCreate before initView, because the adapter and the response
     * handler both use it; the handler checks it for null before touching the UI.
     */
    private Context context;
    private PullToRefreshListView listView;
    private EvaluationTeacherAdapter adapter;
    private TextView title;
    private ImageView back;
    /**
     * Backing rows for the adapter: onSuccess clears it when page 1 arrives and appends otherwise,
     * and onActivityResult updates an entry by its position.
     */
    private ArrayList<Evaluation> list = new ArrayList<Evaluation>();
    /**
     * Created in loadData and read from every handler callback, so it holds the paging state (page
     * id, finished flag) for the life of the screen.
     */
    private EvaluationListPageModel pageModel;
    /**
     * Request code that onActivityResult matches; a RESULT_OK reply under it must carry an "index"
     * extra pointing into list.
     */
    private static final int REQUEST_EVALUATION = 107;

    @Override
    protected PageInfo trackPage() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_evaluation);
        initView();
    }

    private void initView() {
        title = (TextView) findViewById(R.id.title);
        back = (ImageView) findViewById(R.id.menu_left);
        listView = (PullToRefreshListView) findViewById(R.id.ev_listView);
        // Inflated with a null parent, so its layout parameters are set by hand: full width and
        // 300 dp converted to pixels by DensityUtil.
        ImageView emptyView = (ImageView) LayoutInflater.from(this).inflate(
                R.layout.empty_teacher, null);
        emptyView.setImageResource(R.drawable.empty_qa);
        emptyView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, 300)));
        listView.setCustomerEmpty(emptyView);
        listView.getRefreshableView().setHeaderDividersEnabled(false);
        listView.getRefreshableView().setFooterDividersEnabled(false);
        // The adapter gets the same list instance that the response handler fills, plus the inner
        // ListView.
        adapter = new EvaluationTeacherAdapter(context, list,listView.getRefreshableView());
        title.setText("评价老师");
        back.setOnClickListener(this);
        listView.setAdapter(adapter);
        // Called last, because loadData registers listeners on listView and its callbacks use
        // adapter and list.
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void loadData() {
        pageModel = new EvaluationListPageModel(
                null,
                "http://api.tutorapp.example/tutor/rank/todo",
                new ResponseHandler<List<Evaluation>>(context) {

                    // One parser per handler, so ep.total, filled in during parse, can still be
                    // read afterwards in onSuccess for the same response.
                    EvaluationListParser ep = new EvaluationListParser();

                    @Override
                    public List<Evaluation> parser(String response) throws Exception {
                        return ep.parse(response);
                    }

                    @Override
                    public void onSuccess(RequestParameter requestParameter,
                                          List<Evaluation> response) {
                        // Page id 1 is a fresh load, so the old rows are replaced rather than
                        // added to.
                        if (pageModel.getPgId() == 1) {
                            list.clear();
                        }
                        // The count is taken before appending so the view can stay where it was:
                        // with 10 rows shown and 10 more arriving, index is 10 and the selection
                        // moves to row 9, the last old row.
                        int index = adapter.getCount();
                        list.addAll(response);
                        adapter.notifyDataSetChanged();
                        listView.getRefreshableView()
                                .setSelection(index - 1);
                        // Gives the page model the item count and the server total; isFinish then
                        // decides whether the list shows its no-more-data state.
                        pageModel.responseOK(response.size(), ep.total);
                        listView.noData(pageModel.isFinish());
                    }

                    @Override
                    public void onFailure(RequestParameter requestParameter,
                                          Exception exception) {
                        super.onFailure(requestParameter, exception);
                        if (context != null) {
                            // A toast is shown only when there is an exception and the base
                            // handler has not intercepted it.
                            if (exception != null && !this.isIntercept(exception)) {
                                AlertUtil.showToast(context,
                                        BaseParser.parseHTTPException(exception));
                            }
                        }
                    }

                    @Override
                    public void onPostRequest(RequestParameter requestParameter) {
                        // Only while the page id is 1 or 2 does the handler stamp the last-updated
                        // label with the current date and time and end the refresh animation.
                        if (context != null
                                && pageModel.getPgId() <= 2) {
                            String label = DateUtils.formatDateTime(context,
                                    System.currentTimeMillis(),
                                    DateUtils.FORMAT_SHOW_TIME
                                            | DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                            listView.getLoadingLayoutProxy()
                                    .setLastUpdatedLabel(label);
                            listView.onRefreshComplete();
                        }
                    }
                }, context);

        // Paging goes only through this "more" click; the pull-up listener below is empty.
        listView.registerMoreData(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                pageModel.postNext();
            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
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

        // Starts the list in its refreshing state, and the first page is requested from the
        // pull-down listener above, so both listeners must be set before this call.
        listView.setRefreshing();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.menu_left:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_EVALUATION:
                    // A missing extra gives -1 and is ignored; any other value is used directly as
                    // a position in list.
                    int i = data.getIntExtra("index", -1);
                    if (i != -1) {
                        list.get(i).setIsRank(true);
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    }
}
