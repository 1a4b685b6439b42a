/*
 * Screen where a user enters a reason and files a complaint about the answer whose number arrives
 * in the intent extra answerNumber. It uses its own title bar views (title, menu_left,
 * title_right_tv) rather than the base menu bar. Tapping submit hides the soft keyboard, validates
 * the reason with checkData and, if that passes, posts the answer number and trimmed reason. While
 * the request runs, the submit control is disabled and a progress view is shown; both are undone
 * when the request ends.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.util.AlertUtil;
import com.mj.ahttp.RequestParameter;

public class ComplaintActivity extends BaseActivity implements View.OnClickListener {
	private TextView textView, commit, title;
	private LinearLayout complaint_ll;
	private EditText editText;
	private static String TAG = "ComplaintActivity";
	private String answerNumer;
	private AlertUtil.ProgressWait pbV;
	private Context context;
	private ImageView back;

	/**
	 * Returning null turns off page start and end tracking here; lifecycle codes are still
	 * reported when tracking is on.
	 */
	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		// Read before the layout is set; a missing extra leaves this null, and checkData then
		// refuses to submit.
		answerNumer = this.getIntent().getStringExtra("answerNumber");
		setContentView(R.layout.complaint);
		initView();
	}

	private void initView() {
		complaint_ll = (LinearLayout) findViewById(R.id.complaint_ll);
		editText = (EditText) findViewById(R.id.edt_complaint);
		textView = (TextView) findViewById(R.id.complaint_result_tv);
		title = (TextView) findViewById(R.id.title);
		back = (ImageView) findViewById(R.id.menu_left);
		commit = (TextView) findViewById(R.id.title_right_tv);
		title.setText("投诉");
		commit.setText("提交");
		commit.setVisibility(View.VISIBLE);

		back.setOnClickListener(this);
		commit.setOnClickListener(this);
	}

	/**
	 * 投诉对象非空，投诉理由5到140字。
	 * */
	private boolean checkData() {
		boolean isbool = false;
		if (TextUtils.isEmpty(answerNumer) || answerNumer.equals("")) {
		} else if (TextUtils.isEmpty(editText.getText().toString())
				&& editText.getText().toString().equals("")) {
			AlertUtil.showToast(context, "请输入投诉理由！");
		} else if ((editText.getText().length() > 140)) {
			AlertUtil.showToast(context, "投诉理由不能超过140字！");
		} else if ((editText.getText().length() < 5)) {
			AlertUtil.showToast(context, "投诉理由至少5字！");
		} else {
			isbool = true;
		}
		return isbool;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_left:
			finish();
			break;
		case R.id.title_right_tv:
			// The keyboard is dismissed on every submit tap, including when validation then fails.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {// 收起软键盘
				imm.hideSoftInputFromWindow(
						getWindow().getDecorView().getWindowToken(), 0);
			}
			if (checkData()) {//是否可以提交。
				postComplaint();
			}
			break;
		}
	}

	/**
	 * 发起投诉请求
	 * */
	private void postComplaint() {

		RequestParameter rp = RequestParameter
				.build("http://api.tutor-app.example//answer/complaint");
		rp.put("answerNumber", answerNumer);
		rp.put("complaintReason", editText.getText().toString().trim());
		NetCenter.Instance(ComplaintActivity.this).post(rp,
				new ResponseHandler<Boolean>(this) {

					@Override
					public void onPreRequest(RequestParameter requestParameter) {
						super.onPreRequest(requestParameter);
						commit.setEnabled(false);
						pbV = AlertUtil.showProgressWait(ComplaintActivity.this);
					}

					@Override
					public Boolean parser(String response) throws Exception {
						// Boolean.parseBoolean yields true only for "true" in any letter case; any
						// other body, including an empty one, becomes false.
						boolean isSuccessed = Boolean.parseBoolean(response);
						return isSuccessed;
					}

					@Override
					public void onSuccess(RequestParameter requestParameter,
							Boolean response) {
						super.onSuccess(requestParameter, response);
						if (!response) {
							complaint_ll.setVisibility(View.VISIBLE);
							editText.setVisibility(View.GONE);
							commit.setVisibility(View.GONE);
							ComplaintActivity.this.setResult(RESULT_OK);
						} else {
							AlertUtil.showToast(context, "一个问题只允许投诉一次！");
						}
					}

					@Override
					public void onFailure(RequestParameter requestParameter,
							Exception e) {
						super.onFailure(requestParameter, e);
						AlertUtil.showToast(ComplaintActivity.this, "投诉失败");
					}

					@Override
					public void onPostRequest(RequestParameter requestParameter) {
						// The progress view is hidden only while getBaseContext is non-null, but
						// the reference is cleared in either case.
						if (getBaseContext() != null) {
							commit.setEnabled(true);
							AlertUtil.hideProgressView(pbV,
									ComplaintActivity.this);
						}
						pbV = null;
					}

				});

	}

}
