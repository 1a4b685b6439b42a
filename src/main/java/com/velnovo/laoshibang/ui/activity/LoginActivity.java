/*
 * Validates the two fields locally, then posts them and drives the request through ResponseHandler
 * callbacks. onPreRequest disables the button and shows a progress bar, and onSuccess or onFailure
 * hides it. onPostRequest re-enables the button. A successful parse gives a two-element array: the
 * first entry is stored as the access token and handed to NetCenter, and the second is the user
 * name. Both also go into the chat client configuration before the chat service is started and
 * push registration runs.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.mj.ahttp.RequestParameter;
import com.tencent.android.tpush.XGPushManager;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.net.parser.LoginParser;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.zalletix.xmpp.ClientConfig;

/**
 * Log in with user name and password; on success the login is stored as after registering and
 * the screen returns to its caller.
 */
public class LoginActivity extends BaseActivity implements OnClickListener {

	// Started by name: these classes open LoginActivity (through BaseParser), so naming them here
	// would make the whole app build only with them.
	private static final String XMPP_SERVICE = "com.zalletix.xmpp.XMPPService";
	private static final String REGISTER = "com.velnovo.laoshibang.ui.activity.RegisterActivity";
	private static final String FORGET_PWD = "com.velnovo.laoshibang.ui.activity.ForgetPWDActivity";

	private EditText nameET, pwdET;
	private View loginBtn;

	@Override
	protected PageInfo trackPage() {
		return new PageInfo("登录", "/LoginActivity");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setMenuVisibility(View.VISIBLE);
		setMenuTitle(getString(R.string.login_title));
		// The title bar's left button behaves like Back.
		setMenuLeftClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		nameET = (EditText) findViewById(R.id.et_name);
		pwdET = (EditText) findViewById(R.id.et_pwd);
		loginBtn = findViewById(R.id.btn_login);
		loginBtn.setOnClickListener(this);
		findViewById(R.id.tv_register).setOnClickListener(this);
		findViewById(R.id.tv_forget).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			login();
			break;
		case R.id.tv_register:
			startActivity(new Intent().setClassName(this, REGISTER));
			break;
		case R.id.tv_forget:
			startActivity(new Intent().setClassName(this, FORGET_PWD));
			break;
		}
	}

	private void login() {
		// Both values are trimmed, so a password of only spaces counts as empty and leading or
		// trailing spaces are never sent.
		String name = nameET.getText().toString().trim();
		String pwd = pwdET.getText().toString().trim();
		// The name is checked first: with both fields empty only the name message appears, and no
		// request is made.
		if (TextUtils.isEmpty(name)) {
			AlertUtil.showToast(this, getString(R.string.login_empty_name));
			return;
		}
		if (TextUtils.isEmpty(pwd)) {
			AlertUtil.showToast(this, getString(R.string.login_empty_pwd));
			return;
		}
		RequestParameter rp = RequestParameter.build("https://api.tutorapp.example/login");
		rp.put("username", name);
		rp.put("password", pwd);
		NetCenter.Instance(this).post(rp, new ResponseHandler<String[]>(this) {
			// Progress bar handle shared by the callbacks of this one request; onPostRequest sets
			// it back to null.
			AlertUtil.TitleProgressBar pbV;

			@Override
			public String[] parser(String response) throws Exception {
				return new LoginParser().parse(response);
			}

			@Override
			public void onPreRequest(RequestParameter requestParameter) {
				// A disabled button prevents a second login from starting while this request is
				// open.
				loginBtn.setEnabled(false);
				pbV = AlertUtil.showProgressBar(findViewById(R.id.rl_content), LoginActivity.this,
						getString(R.string.login_doing));
			}

			@Override
			public void onSuccess(RequestParameter requestParameter, String[] result) {
				AlertUtil.hideProgressBar(pbV, LoginActivity.this, getString(R.string.login_success));
				// result[1] is stored as the user name and result[0] as the access token.
				PreferencesUtil.setUserName(result[1], LoginActivity.this);
				PreferencesUtil.setAccessToken(result[0], LoginActivity.this);
				// NetCenter receives the new token directly, in addition to it being written to
				// preferences.
				NetCenter.Instance(LoginActivity.this).initToken(result[0]);
				ClientConfig cc = new ClientConfig();
				cc.setUserName(result[1]);
				cc.setPwd(result[0]);
				cc.save(LoginActivity.this);
				startService(new Intent().setClassName(LoginActivity.this, XMPP_SERVICE));
				XGPushManager.registerPush(getApplicationContext());
				finish();
			}

			@Override
			public void onFailure(RequestParameter requestParameter, Exception exception) {
				// The toast appears only when isIntercept is false for this exception; the
				// progress bar is hidden in either case.
				super.onFailure(requestParameter, exception);
				if (!isIntercept(exception)) {
					AlertUtil.showToast(LoginActivity.this, BaseParser.parseHTTPException(exception));
				}
				AlertUtil.hideProgressBar(pbV, LoginActivity.this, null);
			}

			@Override
			public void onPostRequest(RequestParameter requestParameter) {
				// Re-enables the button and drops the progress bar handle once the request ends.
				loginBtn.setEnabled(true);
				pbV = null;
			}
		});
	}
}
