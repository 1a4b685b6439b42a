/*
 * Shows the invite-friends web page inside the pull-to-refresh web view of the about layout.
 * Shortly after setup, it starts the refresh indicator and loads the invite URL with the
 * invitation code stored in preferences. Tapping the back button closes the screen.
 */
package com.velnovo.laoshibang.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.util.PreferencesUtil;

public class InviteFriendsActivity extends BaseActivity
		implements View.OnClickListener {
	private ImageView back;
	private TextView title_tv;
	private PullToRefreshWebView about_web;
	private WebView webView;

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initView();
	}

	private void initView() {
		title_tv = (TextView) findViewById(R.id.title);
		back = (ImageView) findViewById(R.id.menu_left);
		title_tv.setText("邀请好友");
		back.setOnClickListener(this);
		about_web = (PullToRefreshWebView) findViewById(R.id.about_web);
		// Runs 300 ms later on the view's thread. webView stays null until this runs.
		about_web.postDelayed( new Runnable() {
			@Override
			public void run() {
				about_web.setRefreshing();
				webView = about_web.getRefreshableView();
				// The invite page on the server shows the user's invitation code.
				webView.loadUrl("http://api.tutorapp.example/app/invite?invitationCode=" + PreferencesUtil.getString("InvitationCode", "", InviteFriendsActivity.this));
			}
		}, 300);
	}

	@Override
	public void onClick(View v) {
		// Finishes whichever view was tapped; back is the only view given this listener.
		finish();
	}

}
