/*
 * Shows a system message about gifted tutoring time, built from intent extras: sysTitle sets the
 * title, sysContent the body text and giftTutoringLength the number of minutes shown. Both the
 * left menu icon and the back button close the screen.
 */
package com.velnovo.laoshibang.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;

/**
 * 系统消息详情赠送10分钟
 */
public class SystemGiftActivity extends BaseActivity implements OnClickListener {
	private ImageView back;
	private TextView title;
	private TextView tv_sysgift_content;
	private TextView tv_sysgift_time;
	private Button btn_sysgift_back;

	@Override
	protected PageInfo trackPage() {
		return new PageInfo("系统消息详情赠送10分钟", "/SystemGiftActivity");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sys_detail_gift);
		initView();
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title);
		tv_sysgift_content = (TextView) findViewById(R.id.tv_sysgift_content);
		tv_sysgift_time = (TextView) findViewById(R.id.tv_sysgift_time);
		btn_sysgift_back = (Button) findViewById(R.id.btn_sysgift_back);
		back = (ImageView) findViewById(R.id.menu_left);
		back.setOnClickListener(this);
		btn_sysgift_back.setOnClickListener(this);
		String sysTitle = getIntent().getStringExtra("sysTitle");
		String sysContent = getIntent().getStringExtra("sysContent");
		// Defaults to 0 when the extra is absent, so the time line always shows a value: a missing
		// extra shows 0分钟, and 10 shows 10分钟.
		int giftTutoringLength = getIntent().getIntExtra("giftTutoringLength",
				0);
		// Missing or empty title and body leave the layout's own text in place.
		if (!TextUtils.isEmpty(sysTitle)) {
			title.setText(sysTitle);
		}
		if (!TextUtils.isEmpty(sysContent)) {
			tv_sysgift_content.setText(sysContent);
		}
		tv_sysgift_time.setText(giftTutoringLength + "分钟");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_left:
		// Falls through, so the icon and the button share one finish path.
		case R.id.btn_sysgift_back:
			finish();
			break;
		default:
			break;
		}

	}

}
