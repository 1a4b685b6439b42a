/*
 * Shows the agreement layout, sets its title text and makes the left title-bar view close the
 * screen. It works on the layout's own title and menu_left views instead of calling the setMenu
 * helpers that other screens use.
 */
package com.velnovo.laoshibang.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;

/**
 * 用户使用协议
 */
public class UseArgeementActivity extends BaseActivity {

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_use_agreement);
		((TextView) findViewById(R.id.title)).setText(R.string.use_agreement_title);
		findViewById(R.id.menu_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
