/*
 * Changes the signed-in user's password, then clears the session and sends the user to log in
 * again. One TextWatcher on all three fields enables the OK button only while every field has
 * text. A click on OK runs checkData, and only if it passes does changePwd send a PUT with the old
 * and new password. On success, the chat service, network token, saved preferences and client
 * config are cleared before the login screen opens.
 */
package com.velnovo.laoshibang.ui.activity;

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

import com.zalletix.xmpp.ClientConfig;
import com.zalletix.xmpp.XMPPService;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.net.parser.BooleanParser;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.mj.ahttp.RequestParameter;

public class PasswordChangeActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected PageInfo trackPage() {

		return null;
	}

	private ImageView back;

	private EditText pwdOld, pwdNew, pwdEnsure;

	private Button ok;

	private TextView title_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pwd_change);
		initView();
	}

	private void initView() {
		title_tv = (TextView) findViewById(R.id.title);
		back = (ImageView) findViewById(R.id.menu_left);

		pwdOld = (EditText) findViewById(R.id.et_pwd_old);
		pwdNew = (EditText) findViewById(R.id.et_pwd_new);
		pwdEnsure = (EditText) findViewById(R.id.et_pwd_new_sure);

		ok = (Button) findViewById(R.id.btn_ok);
		// The button stays disabled until checkInput sees all three fields filled.
		ok.setEnabled(false);

		title_tv.setText(getResources().getString(R.string.pw_change_title));

		pwdOld.addTextChangedListener(textWatcher);
		pwdNew.addTextChangedListener(textWatcher);
		pwdEnsure.addTextChangedListener(textWatcher);

		back.setOnClickListener(this);
		ok.setOnClickListener(this);
	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			checkInput();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private void checkInput() {
		// The raw text is checked without trimming, so spaces alone enable the button; checkData
		// then rejects them after trimming.
		ok.setEnabled(!(TextUtils.isEmpty(pwdOld.getText().toString()) || TextUtils.isEmpty(pwdNew.getText().toString()) || TextUtils.isEmpty(pwdEnsure.getText().toString())));
	}

	private void changePwd() {

		RequestParameter rp = RequestParameter.build("https://api.tutoring-service.example/user/password");
		// Both values are trimmed; the confirmation field is only compared locally and is never
		// sent.
		rp.put("password", pwdOld.getText().toString().trim());
		rp.put("newPassword", pwdNew.getText().toString().trim());

		NetCenter.Instance(this).put(rp, new ResponseHandler<Boolean>(this) {

			// Progress handle held from onPreRequest until onPostRequest hides it.
			AlertUtil.ProgressWait pbV;

			@Override
			public void onPreRequest(RequestParameter requestParameter) {
				// Disabling here blocks a second submit while the request is pending;
				// onPostRequest enables it again.
				ok.setEnabled(false);
				pbV = AlertUtil.showProgressWait(PasswordChangeActivity.this);
			}

			@Override
			public Boolean parser(String responsed) throws Exception {
				return new BooleanParser().parse(responsed);
			}

			@Override
			public void onSuccess(RequestParameter requestParameter, Boolean response) {
				if (getBaseContext() != null) {
					AlertUtil.showToast(PasswordChangeActivity.this, "修改成功,请重新登录");

					// Session state is cleared before the new screens start: stop the chat
					// service, drop the network token, log out the preferences, then clear the
					// client config.
					stopService(new Intent(PasswordChangeActivity.this, XMPPService.class));
					NetCenter.Instance(PasswordChangeActivity.this).clearToken();
					PreferencesUtil.logout(PasswordChangeActivity.this);
					ClientConfig cc = new ClientConfig();
					cc.clear(PasswordChangeActivity.this);

					startActivity(new Intent(PasswordChangeActivity.this, PrimaryActivity.class));
					// Login is started last, so it opens above Primary once this activity
					// finishes.
					startActivity(new Intent(PasswordChangeActivity.this, LoginActivity.class));

					finish();
				}
			}

			@Override
			public void onFailure(RequestParameter requestParameter, Exception e) {
				super.onFailure(requestParameter, e);

				// A toast appears only for exceptions that isIntercept does not claim.
				if (getBaseContext() != null && !isIntercept(e))
					AlertUtil.showToast(PasswordChangeActivity.this, BaseParser.parseHTTPException(e));
			}

			@Override
			public void onPostRequest(RequestParameter requestParameter) {
				if (getBaseContext() != null) {
					ok.setEnabled(true);
					AlertUtil.hideProgressView(pbV, PasswordChangeActivity.this);
				}
				// The handle is dropped even when the context check fails.
				pbV = null;
			}
		});

	}

	public boolean checkData() {
		String old = pwdOld.getText().toString().trim();
		String newPwd = pwdNew.getText().toString().trim();
		String ensurePwd = pwdEnsure.getText().toString().trim();
		if (TextUtils.isEmpty(old)) {
			AlertUtil.showToast(PasswordChangeActivity.this, "请输入旧密码");
			return false;
		}
		if (TextUtils.isEmpty(newPwd)) {
			AlertUtil.showToast(PasswordChangeActivity.this, "请输入新密码");
			return false;
		}
		// Both sides are trimmed, so "abc " and "abc" count as equal.
		if (!newPwd.equals(ensurePwd)) {
			AlertUtil.showToast(PasswordChangeActivity.this, "输入密码不一致");
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_left:
			finish();
			break;
		case R.id.btn_ok:
			// This is a second check after the enabled state: it also requires that the new and
			// confirmed passwords match.
			if (checkData())
				changePwd();
			break;
		}
	}

}
