/*
 * Student registration screen: the phone number typed as the username gets an SMS verification
 * code, and the form is then posted to the register endpoint. While a code request is pending or
 * recent, a 60-second countdown on the code button blocks resending; a failed request cancels it.
 * A successful registration stores the returned token and username, configures and starts the XMPP
 * service, registers for push, and opens the profile-completion screen. When that screen returns,
 * the main screen opens. A shared text watcher enables the register button only while the name,
 * password and code fields are all non-empty.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.zalletix.xmpp.ClientConfig;
import com.zalletix.xmpp.XMPPService;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.net.parser.BooleanParser;
import com.velnovo.laoshibang.net.parser.LoginParser;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.mj.ahttp.NetTool;
import com.mj.ahttp.RequestParameter;
import com.tencent.android.tpush.XGPushManager;

public class RegisterActivity extends BaseActivity implements OnClickListener {

	private Button codeBtn;
	private EditText nameET, pwdET, codeET,invitationET;
	private View registerBtn;
	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initView();
	}

	private void initView() {
		setMenuVisibility(View.VISIBLE);
		setMenuTitle(getString(R.string.string_register));
		setMenuLeftClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		codeBtn = (Button) findViewById(R.id.bt_code);
		codeBtn.setOnClickListener(this);
		nameET = (EditText) findViewById(R.id.et_name);
		pwdET = (EditText) findViewById(R.id.et_pwd);
		codeET = (EditText) findViewById(R.id.et_msg_code);
		invitationET = (EditText) findViewById(R.id.et_invitation_code);
		// The invitation field gets no watcher, so it never affects whether the register button is
		// enabled.
		nameET.addTextChangedListener(textWatcher);
		pwdET.addTextChangedListener(textWatcher);
		codeET.addTextChangedListener(textWatcher);
		registerBtn = findViewById(R.id.btn_register);
		registerBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// checkData only validates the invitation code length; empty required fields are
				// handled separately by checkInput toggling the button.
				if(checkData()){
				//进行注册
				RequestParameter rp = RequestParameter
						.build("https://api.tutorapp.example/register/student");
				rp.put("username", nameET.getText().toString().trim());
				rp.put("password", pwdET.getText().toString().trim());
				rp.put("checkCode", codeET.getText().toString().trim());
				
				rp.put("invitationCode", invitationET.getText().toString().trim());
				NetCenter.Instance(RegisterActivity.this)
						.post(rp,
								new ResponseHandler<String[]>(RegisterActivity.this) {
									AlertUtil.TitleProgressBar pbV;

									@Override
									public String[] parser(String response) throws Exception {
										return new LoginParser().parse(response);
									}

									@Override
									public void onSuccess(RequestParameter requestParameter,
											String[] result) {
										// Skips all UI and storage work once the activity has no
										// base context, which covers a response arriving after the
										// screen is gone.
										if (getBaseContext() == null) {
											return;
										}
										AlertUtil
												.hideProgressBar(pbV, RegisterActivity.this,"注册成功");
										// LoginParser's array is read as index 0 = access token
										// and index 1 = username.
										PreferencesUtil.setUserName(result[1],RegisterActivity.this);
								PreferencesUtil.setAccessToken(result[0],RegisterActivity.this);
								NetCenter.Instance(RegisterActivity.this).initToken(result[0]);
								ClientConfig cc=new ClientConfig();
								cc.setUserName(result[1]);
								// The XMPP client password is the access token, not the password
								// the user typed.
								cc.setPwd(result[0]);
								cc.save(RegisterActivity.this);
								startService(new Intent(RegisterActivity.this,XMPPService.class));
								XGPushManager.registerPush(getApplicationContext());
								// Request code 17 is matched in onActivityResult to continue to
								// the main screen.
								startActivityForResult(new Intent(RegisterActivity.this, CompleteInfoActivity.class), 17);
									}

									@Override
									public void onFailure(RequestParameter requestParameter,
											Exception exception) {
										super.onFailure(requestParameter, exception);
										if (getBaseContext() == null) {
											return;
										}
										// The parsed error is shown only when isIntercept does not
										// claim the exception.
										if (!isIntercept(exception)) {
											AlertUtil.showToast(RegisterActivity.this, BaseParser.parseHTTPException(exception));
										}
										AlertUtil
												.hideProgressBar(pbV, RegisterActivity.this,null);
									}

									@Override
									public void onPreRequest(RequestParameter requestParameter) {
										// Disables the tapped register button for the duration of
										// the request so the form cannot be submitted twice;
										// onPostRequest re-enables it.
										v.setEnabled(false);
										pbV = AlertUtil
												.showProgressBar(findViewById(R.id.rl_content), RegisterActivity.this,"正在注册...");
									}

									@Override
									public void onPostRequest(RequestParameter requestParameter) {
										if (getBaseContext() != null) {
											v.setEnabled(true);
										}
										// Drops the progress bar reference so a later request
										// starts with a fresh one.
										pbV = null;
									}

								});
				}
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is ignored, so backing out of the completion screen also leads to the
		// main screen.
		if(requestCode==17)
			startActivity(new Intent(this, PrimaryActivity.class));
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
	

	/* 检查注册输入 */
	private void checkInput() {
		registerBtn.setEnabled( !(TextUtils.isEmpty(nameET.getText().toString()) 
				|| TextUtils.isEmpty(pwdET.getText().toString())
				|| TextUtils.isEmpty(codeET.getText().toString())));
	}
	
	/*检查数据合法性*/
	private boolean checkData(){
		boolean isRight=true;
		// Only the length is checked, so an empty code passes and an 11-character one is rejected.
		if(invitationET.getText().length()>9){
			AlertUtil.showToast(this,"邀请码必须是1~9位的数字");
			isRight=false;
		}
		
		return isRight;
	}

	/**
	 * Seconds left before the code button can be used again; written by startTimer and counted
	 * down by timerRun.
	 */
	private int countdown = 60;

	private Runnable timerRun = new Runnable() {
		@Override
		public void run() {
			// Starting from 60, the first run shows 60 at once and each later run, a second apart,
			// shows one less; after showing 1 the value is 0, so the next run restores the button
			// about 60 seconds after starting.
			if (countdown == 0) {
				resetTimer();
			} else {
				codeBtn.setText(String
						.format("获取验证码(%1$d)", countdown));
				countdown--;
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_code:
			//重新调用获取短信验证码接口
			getRegisterCode();
		break;
		default:
			break;
		}
	}
	
	/*开启计时器*/
	private void startTimer(){
		// Resetting to 60 lets a new countdown start cleanly after a failed request stopped an
		// earlier one.
		countdown = 60;
		codeBtn.setEnabled(false);
		mHandler.post(timerRun);
	}
	
	/* 停止计时并恢复按钮 */
	private void resetTimer(){
		// Removes any pending tick, so a reset triggered by a failure stops the countdown
		// immediately.
		mHandler.removeCallbacks(timerRun);
		codeBtn.setText("获取验证码");
		codeBtn.setEnabled(true);
	}
	
	/*获取注册的短信验证码*/
	private void getRegisterCode(){
		String phoneNum = nameET.getText().toString().trim();
		// Returns before any request or countdown when no phone number is entered.
		if (TextUtils.isEmpty(phoneNum)){
			AlertUtil.showToast(this, "请输入手机号");
			return;
		}
		RequestParameter rp = RequestParameter
				.build("https://api.tutorapp.example/app/register/checkCode");
		rp.put("phoneNumber", phoneNum);
		NetTool.Instance().get(rp, new ResponseHandler<Boolean>(RegisterActivity.this) {
			
			@Override
			public Boolean parser(String response) throws Exception {
				return new BooleanParser().parse(response);
			}
			@Override
			public void onPreRequest(RequestParameter requestParameter) {
				// The countdown starts before the server replies; only a failure undoes it.
				startTimer();
			}
			
			@Override
			public void onSuccess(RequestParameter requestParameter,Boolean response) {
			}
			
			@Override
			public void failureWithoutSystemException(RequestParameter requestParameter,Exception e) {
				AlertUtil.showToast(RegisterActivity.this,BaseParser.parseHTTPException(e));
				resetTimer();
			}
		});
	}

}
