/*
 * Lets the user change the account's phone number. The phone, password and SMS-code fields enable
 * the submit button only while all three are non-empty. A separate button requests an SMS code and
 * runs a 60-second countdown on mHandler through the shared countdown and timerRun fields, which
 * startTimer, resetTimer and the code-request callbacks all touch. Submit sends the trimmed fields
 * as a PUT, and on a true response the activity returns RESULT_OK with the new number under
 * "VALUE" and finishes.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.net.parser.BooleanParser;
import com.velnovo.laoshibang.util.AlertUtil;
import com.mj.ahttp.NetTool;
import com.mj.ahttp.RequestParameter;

/**
 * 修改手机号
 */
public class ModifyTelPhoneActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * This field's text is sent as phoneNumber and is also returned to the caller on success.
	 */
	private EditText modify_et_name;
	private EditText modify_et_pwd;
	private EditText modify_et_msg_code;
	private Button modify_bt_code;
	private View modify_btn_phone;
	private Context context;
	private TextView title_tv;
	private ImageView back;

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activiyt_modify_tel_phone);
		context = this;
		initView();
	}

	// 初始化控件
	private void initView() {
		this.title_tv = (TextView) this.findViewById(R.id.title);
		this.back = (ImageView) this.findViewById(R.id.menu_left);
		title_tv.setText("修改手机号");
		back.setOnClickListener(this);

		modify_bt_code = (Button) this.findViewById(R.id.modify_bt_code);
		modify_bt_code.setOnClickListener(this);

		modify_et_name = (EditText) this.findViewById(R.id.modify_et_name);
		modify_et_pwd = (EditText) this.findViewById(R.id.modify_et_pwd);
		modify_et_msg_code = (EditText) this.findViewById(R.id.modify_et_msg_code);
		// All three fields share one watcher, so an edit in any of them re-checks every field.
		modify_et_name.addTextChangedListener(textWatcher);
		modify_et_pwd.addTextChangedListener(textWatcher);
		modify_et_msg_code.addTextChangedListener(textWatcher);

		modify_btn_phone = this.findViewById(R.id.modify_btn_phone);
		modify_btn_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// checkData returns true for any input, so the only gate before sending is the
				// enabled state that checkInput keeps on this button.
				if (checkData()) {
					RequestParameter rp = RequestParameter.build("https://api.tutorapp.example/user/phoneNumber");
					rp.put("phoneNumber", modify_et_name.getText().toString().trim());
					rp.put("password", modify_et_pwd.getText().toString().trim());
					rp.put("checkCode", modify_et_msg_code.getText().toString().trim());
					// pbV is set in onPreRequest, read by the result callbacks and cleared in
					// onPostRequest, so each request owns its own progress bar.
					NetCenter.Instance(ModifyTelPhoneActivity.this).put(rp, new ResponseHandler<Boolean>(ModifyTelPhoneActivity.this) {
						AlertUtil.TitleProgressBar pbV;

						@Override
						public void onPreRequest(RequestParameter requestParameter) {
							// Disabling the clicked button blocks a second submit while this
							// request is outstanding; onPostRequest enables it again.
							v.setEnabled(false);
							pbV = AlertUtil.showProgressBar(ModifyTelPhoneActivity.this.findViewById(R.id.rl_content), ModifyTelPhoneActivity.this, "正在修改...");
						}

						@Override
						public Boolean parser(String response) throws Exception {
							return new BooleanParser().parse(response);
						}

						@Override
						public void onSuccess(RequestParameter requestParameter, Boolean response) {
							// A false response hides the progress bar with a failure message.
							if (response) {
								AlertUtil.hideProgressBar(pbV, ModifyTelPhoneActivity.this, "修改成功");
								
								Intent intent = new Intent();
								// The caller gets the field text as typed, untrimmed, while the
								// request carried the trimmed value.
								intent.putExtra("VALUE", modify_et_name.getText().toString());
								ModifyTelPhoneActivity.this.setResult(RESULT_OK, intent);
								ModifyTelPhoneActivity.this.finish();
							} else {
								AlertUtil.hideProgressBar(pbV, ModifyTelPhoneActivity.this, "修改失败");
							}
						}

						@Override
						public void onFailure(RequestParameter requestParameter, Exception e) {
							super.onFailure(requestParameter, e);
							// UI work is skipped once the activity no longer has a base context.
							if (ModifyTelPhoneActivity.this.getBaseContext() != null) {
								// Errors for which isIntercept returns true get no toast here, but
								// the progress bar is hidden either way.
								if (!this.isIntercept(e)) {
									AlertUtil.showToast(ModifyTelPhoneActivity.this, BaseParser.parseHTTPException(e));
								}
								AlertUtil.hideProgressBar(pbV, ModifyTelPhoneActivity.this, null);
							}
						}

						@Override
						public void onPostRequest(RequestParameter requestParameter) {
							if (ModifyTelPhoneActivity.this.getBaseContext() != null) {
								v.setEnabled(true);
							}
							pbV = null;
						}
					});
				}
			}
		});
	}

	/**
	 * 输入框监听的Watcher，当有输入的时候，检查手机号、密码、验证码是否为空来处理修改按钮的可操作性
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			checkInput();
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * 检查现有输入，更改修改按钮状态
	 */
	private void checkInput() {
		// Example: with phone and password filled but the code empty, the button is disabled. Text
		// is not trimmed, so a field holding only spaces counts as filled.
		modify_btn_phone.setEnabled(!TextUtils.isEmpty(modify_et_name.getText().toString()) && !TextUtils.isEmpty(modify_et_pwd.getText().toString()) && !TextUtils.isEmpty(modify_et_msg_code.getText().toString()));
	}

	/**
	 * 验证数据
	 */
	private boolean checkData() {
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.modify_bt_code:
			getRegisterCode();
			break;
		case R.id.menu_left:
			finish();
			break;
		default:
			break;
		}
	}

	private int countdown = 60;
	private Runnable timerRun = new Runnable() {
		@Override
		public void run() {
			// Countdown starting at 60 shows 60, 59 … 1, one per second, and the tick after
			// showing 1 finds 0 and restores the button, about 60 seconds in all.
			if (countdown == 0) {
				resetTimer();
			} else {
				modify_bt_code.setText(String.format("获取验证码(%1$d)", countdown));
				countdown--;
				mHandler.postDelayed(this, 1000L);
			}
		}
	};

	/**
	 * 用户注册验证码倒计时60秒
	 */
	private void startTimer() {
		// Resetting to 60 makes a new request start a full countdown, and disabling the button
		// blocks another code request until resetTimer runs.
		countdown = 60;
		modify_bt_code.setEnabled(false);
		mHandler.post(timerRun);
	}

	/**
	 * 用户注册验证码倒计时停止并且归位
	 */
	private void resetTimer() {
		// Removing the pending tick matters when a failed request resets early, otherwise the
		// countdown would keep rewriting the label.
		mHandler.removeCallbacks(timerRun);
		modify_bt_code.setText("获取验证码");
		modify_bt_code.setEnabled(true);
	}

	/**
	 * 发送注册验证码
	 */
	private void getRegisterCode() {
		String phoneNum = modify_et_name.getText().toString().trim();
		// An empty phone field gets a toast and sends nothing, so no countdown starts.
		if (TextUtils.isEmpty(phoneNum)) {
			AlertUtil.showToast(this, "请输入手机号");
		} else {
			RequestParameter rp = RequestParameter.build("https://api.tutorapp.example/app/register/checkCode");
			rp.put("phoneNumber", phoneNum);
			// The code request is a GET through NetTool, unlike the submit, which goes through
			// NetCenter.
			NetTool.Instance().get(rp, new ResponseHandler<Boolean>(this) {
				@Override
				public Boolean parser(String response) throws Exception {
					return new BooleanParser().parse(response);
				}

				@Override
				public void onPreRequest(RequestParameter requestParameter) {
					// The countdown starts before any reply, so the button is locked while the
					// request is in flight.
					startTimer();
				}

				@Override
				public void onSuccess(RequestParameter requestParameter, Boolean response) {
					// Neither a true nor a false reply stops the countdown; only the failure path
					// below resets it.
					if (response) {

					}
				}

				@Override
				public void failureWithoutSystemException(RequestParameter requestParameter, Exception e) {
					AlertUtil.showToast(ModifyTelPhoneActivity.this, BaseParser.parseHTTPException(e));
					// After a failure the button is usable again at once instead of waiting out
					// the 60 seconds.
					resetTimer();
				}
			});
		}
	}
}
