/*
 * Shows the use-history screen: a titled menu bar whose left button acts as Back and whose right
 * button is hidden, above a list filled by LogAdapter.
 */
package com.velnovo.laoshibang.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.ui.activity.adapter.LogAdapter;

public class LogActivity extends BaseActivity {

	private ListView logList;

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_log);
		initView();
	}

	private void initView() {
		setMenuVisibility(0);
		getMenu().setTitle(getString(R.string.self_use_history));
		// INVISIBLE rather than GONE keeps the button's space in the bar while hiding it.
		getMenu().getMenu_right_btn().setVisibility(View.INVISIBLE);
		getMenu().getMenu_left_btn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Delegates to the normal Back handling, so the left button closes this screen the
				// same way the system Back key does.
				onBackPressed();

			}
		});
		logList = (ListView) findViewById(R.id.lv_log);
		logList.setAdapter(new LogAdapter(this));
	}

}
