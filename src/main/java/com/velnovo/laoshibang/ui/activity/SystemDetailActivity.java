/*
 * Shows a system message passed in the launching intent: the sysTitle extra fills the title and
 * the sysContent extra is rendered as HTML in a WebView, and the left menu icon closes the screen.
 */
package com.velnovo.laoshibang.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;

/**
 * 系统消息详情
 */
public class SystemDetailActivity extends BaseActivity implements OnClickListener{
	private ImageView back;
	private TextView title;
	private WebView tv_sys_content;
	@Override
	protected PageInfo trackPage() {
		return new PageInfo("系统消息详情","/SystemDetailActivity");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sys_detail);
		initView();
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title);
		tv_sys_content = (WebView) findViewById(R.id.tv_sys_content);
		back = (ImageView) findViewById(R.id.menu_left);
		back.setOnClickListener(this);
		String sysTitle = getIntent().getStringExtra("sysTitle");
		String sysContent = getIntent().getStringExtra("sysContent");
		// A missing or empty title keeps whatever text the layout defines.
		if (!TextUtils.isEmpty(sysTitle)) {
			title.setText(sysTitle);
		}
		// Missing or empty content leaves the WebView blank.
		if (!TextUtils.isEmpty(sysContent)) {
			tv_sys_content.loadData(sysContent, "text/html; charset=UTF-8", null);
		}
	} 
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Any other clicked view id is ignored.
		case R.id.menu_left:
			finish();
			break;
		default:
			break;
		}
		
	}
 
}
