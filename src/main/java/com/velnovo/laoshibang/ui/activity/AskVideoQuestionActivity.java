/*
 * Shows one recommended question fetched by item id. onCreate reads the item and video ids from
 * the intent extras. initView binds the topic view and up to six option views, then starts
 * loadData, whose asynchronous GET response fills those views with HTML. The play button passes
 * only the video id on to AskVideoPlayActivity. The views must be bound before loadData runs,
 * because its success callback writes straight into them.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.AskQuestionDetail;
import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.parser.AskQuestionDetailsParser;
import com.velnovo.laoshibang.util.AlertUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONException;

public class AskVideoQuestionActivity extends BaseActivity {
	/**
	 * Item id appended to the fetch URL; set from the "itemId" extra.
	 */
	private String stritemId = "";
	/**
	 * Video id from the "ccid" extra, passed unchanged to the player screen.
	 */
	private String strCCid = "";
	private Context mContext;
	private AsyncHttpClient client;
	/**
	 * Option slots pair by letter: each wv_X sits inside ll_X, which stays hidden until the
	 * response holds an option for that position.
	 */
	private WebView webViewTopic = null, wv_A = null, wv_B = null, wv_C = null,
			wv_D = null, wv_E = null, wv_F = null;
	private LinearLayout ll_A = null, ll_B = null, ll_C = null, ll_D = null,
			ll_E = null, ll_F = null;
	private Button btnPlay = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_question);
		Bundle bundle = getIntent().getExtras();
		// getExtras returns null when the intent carries no extras, so callers must supply both
		// ids.
		stritemId = bundle.getString("itemId");
		strCCid = bundle.getString("ccid");
		mContext = this;
		initView();
	}

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	private void initView() {
		setMenuVisibility(0);
		getMenu().setTitle("推荐试题");
		getMenu().getMenu_right_btn().setVisibility(View.INVISIBLE);
		getMenu().getMenu_left_btn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		webViewTopic = (WebView) findViewById(R.id.webViewTopic);
		wv_A = (WebView) findViewById(R.id.wv_A);
		wv_B = (WebView) findViewById(R.id.wv_B);
		wv_C = (WebView) findViewById(R.id.wv_C);
		wv_D = (WebView) findViewById(R.id.wv_D);
		wv_E = (WebView) findViewById(R.id.wv_E);
		wv_F = (WebView) findViewById(R.id.wv_F);
		ll_A = (LinearLayout) findViewById(R.id.ll_A);
		ll_B = (LinearLayout) findViewById(R.id.ll_B);
		ll_C = (LinearLayout) findViewById(R.id.ll_C);
		ll_D = (LinearLayout) findViewById(R.id.ll_D);
		ll_E = (LinearLayout) findViewById(R.id.ll_E);
		ll_F = (LinearLayout) findViewById(R.id.ll_F);
		btnPlay = (Button) findViewById(R.id.btn_ask);
		// Called only after every view is found, since the response callbacks write into these
		// fields.
		loadData();
		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MobclickAgent.onEvent(AskVideoQuestionActivity.this, "1014");
				Intent it = new Intent(AskVideoQuestionActivity.this,
						AskVideoPlayActivity.class);
				it.putExtra("ccid", strCCid);
				startActivity(it);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void loadData() {
		client = new AsyncHttpClient();
		String url = "http://api.learnsite.example/Video/getVideo/" + stritemId;
		Log.d("QQ", "url:" + url);
		// AsyncHttpClient delivers these callbacks through the looper of the thread that made the
		// handler, here the main thread, so they can update views directly.
		client.get(url, new TextHttpResponseHandler() {
			// Shown in onStart and cleared in onFinish, which runs after success and after
			// failure.
			AlertUtil.TitleProgressBar progressBar;

			@Override
			public void onStart() {
				progressBar = AlertUtil.showProgressBar(
						findViewById(R.id.webViewTopic), AskVideoQuestionActivity.this,
						"加載中...");
				super.onStart();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String res, Throwable throwable) {
				Log.d("QQ", "s:" + res);
				// The raw response body, which may be null, is what the toast shows.
				Toast.makeText(mContext, "onFailure:" + res,
						Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String res) {
				try {
					AskQuestionDetailsParser parser = new AskQuestionDetailsParser();
					AskQuestionDetail response = parser.parse(res);
					// With a null base URL, relative links in the HTML have nothing to resolve
					// against.
					webViewTopic.loadDataWithBaseURL(null,
							response.getTopic(), "text/html", "utf-8", null);
					if (response.getSel() != null) {
						// Option i fills slot i. With four options, A–D become visible and E, F
						// stay hidden; options past the sixth fall to default and are dropped.
						for (int i = 0; i < response.getSel().size(); i++) {
							switch (i) {
							case 0:
								ll_A.setVisibility(View.VISIBLE);
								wv_A.loadDataWithBaseURL(null,
										response.getSel().get(i), "text/html",
										"utf-8", null);
								break;
							case 1:
								ll_B.setVisibility(View.VISIBLE);
								wv_B.loadDataWithBaseURL(null,
										response.getSel().get(i), "text/html",
										"utf-8", null);
								break;
							case 2:
								ll_C.setVisibility(View.VISIBLE);
								wv_C.loadDataWithBaseURL(null,
										response.getSel().get(i), "text/html",
										"utf-8", null);
								break;
							case 3:
								ll_D.setVisibility(View.VISIBLE);
								wv_D.loadDataWithBaseURL(null,
										response.getSel().get(i), "text/html",
										"utf-8", null);
								break;
							case 4:
								ll_E.setVisibility(View.VISIBLE);
								wv_E.loadDataWithBaseURL(null,
										response.getSel().get(i), "text/html",
										"utf-8", null);
								break;
							case 5:
								ll_F.setVisibility(View.VISIBLE);
								wv_F.loadDataWithBaseURL(null,
										response.getSel().get(i), "text/html",
										"utf-8", null);
								break;
							default:
								break;
							}
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				AlertUtil.hideProgressBar(progressBar, AskVideoQuestionActivity.this,
						null);
				progressBar = null;
				super.onFinish();
			}
		});
	}
}
