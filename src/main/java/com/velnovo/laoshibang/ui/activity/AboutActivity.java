/*
 * Shows the about screen with a title, the app version name from UpdateManager, a back button that
 * closes the screen, and a link that opens UseArgeementActivity. onCreate stores the context and
 * sets the layout before initView runs, because initView looks up views in that layout.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.util.UpdateManager;

/**
 * 关于我们页面
 *
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {
	private TextView title_tv,version_name_tv;
	private Context context;

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_about);
		initView();
	}

	private void initView() {
		title_tv = (TextView) findViewById(R.id.title);
		version_name_tv = (TextView)findViewById(R.id.version_name_tv);
		title_tv.setText(getResources().getString(R.string.self_about));
		// The version is padded with two leading spaces and followed by 版, so a version name of
		// 2.1 shows as "  2.1 版".
		version_name_tv.setText("  "+UpdateManager.getVersionName(context)+" 版");
		findViewById(R.id.menu_left).setOnClickListener(this);
		findViewById(R.id.use_agreement_tv).setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.use_agreement_tv:
			Intent i = new Intent(context,UseArgeementActivity.class);
			startActivity(i);
			break;
		case R.id.menu_left:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
