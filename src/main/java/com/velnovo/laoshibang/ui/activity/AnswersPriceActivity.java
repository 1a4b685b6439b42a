/*
 * Shows the answering prices fetched from the server: a per-minute price for real-time answering
 * and a per-question price for time-limited answering. onCreate sets the layout, and initView
 * binds the title, back button and the two price labels before it starts loadData. AnsPriceParser
 * turns the GET response into a String array. A progress view is shown before the request and
 * hidden on both success and failure, and the pb field carries that view between the callbacks.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.AnsPriceParser;
import com.velnovo.laoshibang.util.AlertUtil;
import com.mj.ahttp.RequestParameter;

/**
 * 答疑费用
 *
 */
public class AnswersPriceActivity extends BaseActivity implements
		View.OnClickListener {
	// 返回键，标题
	private TextView title;
	private ImageView back;
	private WebView webView;
	private PullToRefreshWebView ans_price_web;
	private TextView tv_real_ans, tv_limit_ans;
	private Context context;
	private View pb;

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.ans_price);
		initView();
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.ans_price_title));
		back = (ImageView) findViewById(R.id.menu_left);
		tv_real_ans = (TextView) findViewById(R.id.tv_real_ans);
		tv_limit_ans = (TextView) findViewById(R.id.tv_limit_ans);
		back.setOnClickListener(this);
		loadData();
	}

	private void loadData() {
		RequestParameter rp = RequestParameter
				.build("http://api.qa-host.example/m/price/json");
		NetCenter.Instance(context).get(rp,
				new ResponseHandler<String[]>(context) {
					// Each handler gets its own parser instance, used for that request's single
					// parse call.
					AnsPriceParser ansPriceParser = new AnsPriceParser();

					@Override
					public String[] parser(String source) throws Exception {
						return ansPriceParser.parse(source);
					}

					@Override
					public void onPreRequest(RequestParameter rp) {
						super.onPreRequest(rp);
						pb = AlertUtil.showProgressView(
								AnswersPriceActivity.this, null, null, "加载中...");
					}

					@Override
					public void onSuccess(RequestParameter rp, String[] result) {
						super.onSuccess(rp, result);
						// Index 0 of the parsed array is the real-time price per minute and index
						// 1 the limited-time price per question, so the array needs at least two
						// entries; a first entry of 2 shows as 实时答疑2元/分钟.
						tv_real_ans.setText("实时答疑" + result[0] + "元/分钟");
						tv_limit_ans.setText("限时答疑" + result[1] + "元/题");
						AlertUtil.hideProgressView(pb,
								AnswersPriceActivity.this);
					}

					// On failure the price labels are left as the layout set them, and only the
					// progress view is removed.
					@Override
					public void onFailure(RequestParameter rp, Exception e) {
						super.onFailure(rp, e);
						AlertUtil.hideProgressView(pb,
								AnswersPriceActivity.this);
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_left:
			finish();
			break;
		}
	}

}
