/*
 * Lists questions answered offline, loaded one page at a time and filtered as all, unresolved or
 * resolved. loadData builds the query from type and creates a new RealTimeAnsPageModel whose
 * handler appends each page to list. Pulling down calls postRefresh and the more button calls
 * postNext. The right title button opens SolutionSelectFragment; its callback sets type, reloads
 * and closes the fragment. Tapping a row opens AskDetailsActivity and, except under the resolved
 * filter, marks the answer as read; a true reply clears the list and reloads.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.RealTimeAnswer;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.net.parser.BooleanParser;
import com.velnovo.laoshibang.net.parser.RealTimeAnsParser;
import com.velnovo.laoshibang.ui.activity.adapter.LimitTimeAnsAdapter;
import com.velnovo.laoshibang.ui.activity.fragment.SolutionSelectFragment;
import com.velnovo.laoshibang.ui.pagemodel.RealTimeAnsPageModel;
import com.velnovo.laoshibang.ui.widget.recoder.MediaManager;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.DensityUtil;
import com.mj.ahttp.RequestParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @see 限时答疑列表界面
 */
public class LimitTimeAnswerActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    private ImageView back, title_right;    //标题栏
    private TextView title;    //标题
    private PullToRefreshListView request;    //限时问答课程列表
    private LimitTimeAnsAdapter adapter;    //限时问答列表所用适配器
    /**
     * Filter code: 0 means all (no resolved parameter), 1 means resolved=false and 2 means
     * resolved=true. It starts at 0.
     */
    private int type;
    private RealTimeAnsPageModel pageModel;
    /**
     * Shared with each new page model and cleared at the start of loadData, so a resolved filter
     * from an earlier choice does not linger.
     */
    private Map<String, String> param = new HashMap<>();
    /**
     * The same list object the adapter shows. It is cleared when page 1 arrives and after a true
     * mark-read reply.
     */
    private ArrayList<RealTimeAnswer> list = new ArrayList<>();    //存放限时问答列表数据源

    @Override
    protected PageInfo trackPage() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_realtime_answer);
        context = this;
        initView();
    }

    /**
     * 初始化UI
     */
    private void initView() {
        request = (PullToRefreshListView) findViewById(R.id.rta_lv_request);
        ImageView emptyView = (ImageView) LayoutInflater.from(this).inflate(R.layout.empty_teacher, null);
        emptyView.setImageResource(R.drawable.empty_qa);
        emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, 300)));
        // Uses a 300dp-high placeholder image when the list has no rows.
        request.setCustomerEmpty(emptyView);
        adapter = new LimitTimeAnsAdapter(context, list, request.getRefreshableView());
        title = (TextView) findViewById(R.id.title);
        back = (ImageView) findViewById(R.id.menu_left);
        title_right = (ImageView) findViewById(R.id.title_right);
        title.setText("限时答疑");
        title_right.setImageResource(R.drawable.camera_4);
        title_right.setVisibility(View.VISIBLE);
        request.setAdapter(adapter);
        request.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent it = new Intent(context, AskDetailsActivity.class);
                // Rows are numbered with one leading non-data row, so position 1 maps to
                // list.get(0).
                it.putExtra("msgid", list.get(position - 1).getQuestionNumber());
                it.putExtra("questionpics", list.get(position - 1).getAsk_url());
                startActivity(it);
                // Under the resolved filter (type 2), opening a row sends no mark-read request.
                if (type != 2) {
                    RealTimeAnswer rta = list.get(position - 1);
                    if (rta != null && !TextUtils.isEmpty(rta.getAnswerNumber())) {
                        updateIsRead(rta.getAnswerNumber());
                    }
                }
            }

        });
        back.setOnClickListener(this);
        title_right.setOnClickListener(this);
        loadData();
    }

    /**
     * 加载网络数据
     */
    private void loadData() {
        // Starts the refresh indicator 300 ms later; by then this call has created the page model
        // and registered the refresh listener below.
        request.postDelayed(new Runnable() {

            @Override
            public void run() {
                request.setRefreshing();
            }
        }, 300);
        param.clear();
        param.put("answerType", "OFFLINE");
        switch (type) {
            case 0:
                break;
            case 1:
                param.put("resolved", "false");
                break;
            case 2:
                param.put("resolved", "true");
                break;
        }
        pageModel = new RealTimeAnsPageModel(param, "http://api.tutor-app.example/questions",
                new ResponseHandler<List<RealTimeAnswer>>(context) {

                    RealTimeAnsParser rtap = new RealTimeAnsParser();

                    @Override
                    public List<RealTimeAnswer> parser(String json) throws Exception {
                        return rtap.parse(json);
                    }

                    @Override
                    public void onSuccess(RequestParameter requestParameter, List<RealTimeAnswer> response) {
                        // Page id 1 means a fresh first page, so earlier rows are dropped rather
                        // than appended to.
                        if (pageModel.getPgId() == 1) {
                            list.clear();
                        }
                        // The count is taken before appending, so the selection lands just before
                        // the new rows. For example, with 20 rows and 10 new ones, index is 20 and
                        // row 19 is selected.
                        int index = adapter.getCount();
                        list.addAll(response);
                        adapter.notifyDataSetChanged();
                        request.getRefreshableView().setSelection(index - 1);
                        // Passes the page size and the parser's total to the page model, then
                        // gives isFinish() to noData to show whether more pages remain.
                        pageModel.responseOK(response.size(), rtap.total);
                        request.noData(pageModel.isFinish());
                    }

                    @Override
                    public void onFailure(RequestParameter requestParameter, Exception e) {
                        super.onFailure(requestParameter, e);

                        if (context != null && e != null && !isIntercept(e)) {
                            BaseParser.startLogin(LimitTimeAnswerActivity.this, e);
                        }
                    }

                    @Override
                    public void onPostRequest(RequestParameter requestParameter) {
                        // The last-updated label is set and the refresh animation ended only while
                        // the page model's page id is at most 2.
                        if (context != null && pageModel.getPgId() <= 2) {
                            // 设置下拉刷新lable
                            String label = DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                    | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            request.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                            request.onRefreshComplete();
                        }
                    }


                }, context);
        // The more button asks the page model for the next page with the current param.
        request.registerMoreData(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                pageModel.postNext();
            }
        });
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_left:
                finish();
                break;
            case R.id.title_right:
                // Adds the filter fragment over limit_frame and puts it on the back stack, so the
                // back key or a filter callback's popBackStack removes it.
                FragmentManager fm = getSupportFragmentManager();
                SolutionSelectFragment pf = SolutionSelectFragment.newInstance();
                pf.registerCallback(callback);
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.limit_frame, pf, "screeningSolution");
                ft.addToBackStack(null);
                ft.commit();
                break;

        }

    }

    /**
     * 全部，未解决，已解决选择回调
     */
    private SolutionSelectFragment.SolutionSelectType callback = new SolutionSelectFragment.SolutionSelectType() {

        @Override
        public void selectAllAnswer() {
            // type must be set before loadData, because loadData reads it to build the resolved
            // parameter.
            type = 0;
            // net connect
            loadData();
            getSupportFragmentManager().popBackStack();
        }

        @Override
        public void selectHavenAnswer() {
            type = 2;
            // net connect
            loadData();
            getSupportFragmentManager().popBackStack();
        }

        @Override
        public void selectNoAnswer() {
            type = 1;
            // net connect
            loadData();
            getSupportFragmentManager().popBackStack();
        }

    };

    /**
     * 更新回答的状态
     */
    private void updateIsRead(final String asnNum) {
        // Sends a PUT with answerNumber and viewed=true for the tapped row's answer.
        RequestParameter rp = RequestParameter.build("http://api.tutor-app.example/answer/markread");
        rp.put("answerNumber", asnNum);
        rp.put("viewed", "true");
        NetCenter.Instance(context).put(rp, new ResponseHandler<Boolean>(context) {
            @Override
            public Boolean parser(String json) throws Exception {
                return (new BooleanParser()).parse(json);
            }

            @Override
            public void onSuccess(RequestParameter requestParameter, Boolean response) {
                // A true reply empties the list at once and reloads it for filters 0 and 1.
                if (response) {
                    list.clear();
                    adapter.notifyDataSetChanged();
                    switch (type) {
                        case 0:
                            loadData();
                            break;
                        case 1:
                            loadData();
                            break;
                        case 2:
                            break;
                    }
                }
            }

            @Override
            public void onFailure(RequestParameter requestParameter, Exception e) {
                super.onFailure(requestParameter, e);

                if (getBaseContext() != null && !isIntercept(e)) {
                    AlertUtil.showToast(LimitTimeAnswerActivity.this, BaseParser.parseHTTPException(e));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops and releases any voice playback that is still running when the screen is
        // destroyed.
        if (MediaManager.isPlay()) {
            MediaManager.pause();
            MediaManager.release();
        }
    }
}
