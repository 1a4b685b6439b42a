/*
 * Shows the tutor-queue list of real-time answers with paging, pull-to-refresh and an image shown
 * when the list is empty. loadData builds a RealTimeAnsPageModel whose handler appends parsed
 * RealTimeAnswer items to the list given to the adapter, and schedules the first refresh a moment
 * later. Leaving by the back arrow or the back key pauses and releases MediaManager playback
 * first. An OK result for request code 109 marks the returned list position as rated.
 */
package com.velnovo.laoshibang.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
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
import com.velnovo.laoshibang.datastructure.RealTimeAnswer;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.net.parser.RealTimeAnsParser;
import com.velnovo.laoshibang.ui.activity.adapter.RealTimeAnswerAdapter;
import com.velnovo.laoshibang.ui.pagemodel.RealTimeAnsPageModel;
import com.velnovo.laoshibang.ui.widget.recoder.MediaManager;
import com.velnovo.laoshibang.util.DensityUtil;
import com.mj.ahttp.RequestParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealTimeAnswerActivity extends BaseActivity implements View.OnClickListener {

    private PullToRefreshListView request;
    private RealTimeAnswerAdapter adapter;
    private Context context;
    private Map<String, String> param = new HashMap<String, String>();
    /**
     * Backing list given to the adapter; onSuccess and onActivityResult change it and then call
     * notifyDataSetChanged.
     */
    private ArrayList<RealTimeAnswer> list = new ArrayList<RealTimeAnswer>();
    private RealTimeAnsPageModel pageModel;
    private TextView title;
    private ImageView back;

    @Override
    protected PageInfo trackPage() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_realtime_answer);
        initView();
    }

    private void initView() {
        request=(PullToRefreshListView) findViewById(R.id.rta_lv_request);
        // The inflated layout must have an ImageView as its root, or this cast fails; its height
        // is 300 dp converted to pixels.
        ImageView emptyView = (ImageView) LayoutInflater.from(this).inflate(R.layout.empty_teacher, null);
        emptyView.setImageResource(R.drawable.empty_qa);
        emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DensityUtil.dip2px(this, 300)));
        request.setCustomerEmpty(emptyView);
        adapter = new RealTimeAnswerAdapter(context, list, request.getRefreshableView());
        title = (TextView)findViewById(R.id.title);
        back = (ImageView)findViewById(R.id.menu_left);
        title.setText("实时答疑");
        request.getRefreshableView().setHeaderDividersEnabled(false);
        request.getRefreshableView().setFooterDividersEnabled(false);
        request.setAdapter(adapter);
        back.setOnClickListener(this);
        loadData();
    }

    private void loadData() {
        // The refresh is posted with a 300 ms delay; the rest of loadData runs first on the same
        // thread, so pageModel and the refresh listener are set before it starts.
        request.postDelayed(new Runnable() {
            @Override
            public void run() {
                request.setRefreshing();
            }
        }, 300);

        // Only QUEUE_TUTOR answers are asked for; the page model sends these parameters with each
        // page.
        param.put("answerType", "QUEUE_TUTOR");
        pageModel = new RealTimeAnsPageModel(param, "http://api.tutorapp.example/questions", new ResponseHandler<List<RealTimeAnswer>>(context) {
            RealTimeAnsParser rtap = new RealTimeAnsParser();
            @Override
            public List<RealTimeAnswer> parser(String response) throws Exception {
                return rtap.parse(response);
            }

            @Override
            public void onSuccess(RequestParameter requestParameter, List<RealTimeAnswer> response) {
                // Page id 1 is the first page, so existing rows are cleared before the new ones
                // are added.
                if(pageModel.getPgId()==1){
                    list.clear();
                }
                int index = adapter.getCount();
                list.addAll(response);
                adapter.notifyDataSetChanged();
                // Keeps the last previously loaded row in view, e.g. 10 rows before gives
                // selection 9.
                request.getRefreshableView().setSelection(index - 1);

                // The total comes from the same parser instance used in parser(), and isFinish
                // then drives the list's no-more-data state.
                pageModel.responseOK(response.size(),rtap.total);
                request.noData(pageModel.isFinish());
            }

            @Override
            public void onFailure(RequestParameter requestParameter, Exception exception) {
                super.onFailure(requestParameter, exception);
                // Failures not handled by the base handler go to BaseParser.startLogin with the
                // exception instead of a toast.
                if(context!=null && exception!=null && !isIntercept(exception)){
                    if(context!=null && exception!=null){
                        BaseParser.startLogin(RealTimeAnswerActivity.this, exception);
                    }
                }
            }

            @Override
            public void onPostRequest(RequestParameter requestParameter) {
                if(context==null)
                    return;
                // For page ids 1 and 2 the refresh header gets the current date and time as its
                // label and the refreshing state ends.
                if(pageModel.getPgId()<=2) {
                    String label = DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    request.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    request.onRefreshComplete();
                }
            }
        }, context);
        request.registerMoreData(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                // Playback is only paused and released when MediaManager reports it is playing.
                if(MediaManager.isPlay()){
                    MediaManager.pause();
                    MediaManager.release();
                }
                finish();
                break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here (true is returned) after stopping audio and finishing;
        // every other key goes to the base class.
        boolean flag = true;
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(MediaManager.isPlay()){
                MediaManager.pause();
                MediaManager.release();
            }
            finish();
        }else{
            flag = super.onKeyDown(keyCode,event);
        }
        return flag;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==Activity.RESULT_OK){
            switch (requestCode) {
                // result of the rating screen: mark the rated item
                case 109:
                    int index = data.getIntExtra("index",-1);
                    // A missing index extra arrives as -1 and leaves the list untouched; any other
                    // value is used directly as a position in the list.
                    if(index != -1){
                        list.get(index).setIsRank(true);
                        adapter.notifyDataSetChanged();
                    }

                  break;
            }
        }
    }


}
