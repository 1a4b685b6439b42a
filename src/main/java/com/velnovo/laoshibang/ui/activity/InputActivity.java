/*
 * Lets the user edit one profile value in a single text field. The launching intent supplies the
 * title, the field label, the starting text and a TYPE code. Tapping the right title button trims
 * the text, checks it with checkData and a per-type length limit, and sends it with updateUser as
 * a PUT to the student record under a type-specific key. When the server parses to true, the
 * keyboard is hidden and the value and type are returned as the activity result.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.mj.ahttp.RequestParameter;

/**
 *@see 修改个人资料输入框
 */
public class InputActivity extends BaseActivity implements View.OnClickListener {
	private ImageView back;
	private TextView title_tv, right_tv, input_type;
	private EditText inputET;
	private Context context;
	/**
	 * Matches 11 digits starting with 13x, 15x (any digit but 4) or 18 followed by 0 or 5-9. For
	 * example, 13812345678 passes and 15412345678 fails.
	 */
	public final static String PHONE_PATTERN = "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";    //用户输入手机号正则
	public final static String EMAIL_PATTERN = "^([a-zA-Z0-9_.-]+)@([a-zA-Z0-9\\.-]{2,})\\.([a-zA-Z0-9]{2,4})$";	  //用户输入邮箱正则
	/**
	 * commitChange sends a request only for TYPE_NICKNAME, TYPE_TEXT and TYPE_ADDRESS; any other
	 * code sends nothing, even after checkData returns true.
	 */
	public static int TYPE_USER = 0;
	public static int TYPE_TEXT = 1;         //修改真实姓名后跳转到编辑界面标识
	public static int TYPE_CELL = 2;         //修改手机号后跳转到编辑界面标识
	public static int TYPE_ADDRESS = 3;         //修改邮寄地址后跳转到编辑页面标识
	public static int TYPE_FEEDBACK = 4;
	public static int TYPE_NICKNAME = 5;    //修改昵称后跳转到编辑页面标识
	/**
	 * Replaced in onCreate by the intent's TYPE extra and sent back unchanged in the result
	 * intent.
	 */
	public int type=TYPE_TEXT;    //跳转标记
	private View delete;    //清除编辑区域内容

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input);
		context = this;
		initView();
		String titlet = getIntent().getStringExtra("TITLE");
		title_tv.setText(titlet);
		String inputtype = getIntent().getStringExtra("INPUTTYPE");
		input_type.setText(inputtype);
		String inputet = getIntent().getStringExtra("DEFAULT");
		inputET.setText(inputet);
		// Puts the cursor after the starting text so typing appends to it.
		inputET.setSelection(inputet.length());
		delete=findViewById(R.id.iv_clear);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				inputET.setText(null);
			}
		});
		// If the intent carries no TYPE extra, the screen behaves as a real-name edit (TYPE_TEXT).
		type = getIntent().getIntExtra("TYPE", TYPE_TEXT);
	}

	/*
	 * 判断用户编辑框输入是否有内容
	 * */
	private boolean checkData(String data) {
		// The caller passes text that is already trimmed, so input made only of spaces counts as
		// empty. The phone pattern is checked only for TYPE_CELL.
		if (TextUtils.isEmpty(data)) {
			AlertUtil.showToast(this, "请输入内容");
		} else if (type == TYPE_CELL && !data.matches(PHONE_PATTERN)) {
			AlertUtil.showToast(this, "请输入正确的手机号码");
		} else {
			return true;
		}

		return false;
	}

	public void updateUser(final String key, final String value) {
		// The request goes to the record of the UserId stored in preferences. The key names a
		// single field, such as user.nickName.
		RequestParameter rp = RequestParameter.build("http://api.tutor-app.example/student/" +
				PreferencesUtil.getString("UserId", "", context));
		rp.put(key, value);
		NetCenter.Instance(this).put(rp, new ResponseHandler<Boolean>(this) {
			@Override
			public Boolean parser(String json) throws Exception {
				return (new BooleanParser()).parse(json);
			}

			@Override
			public void onSuccess(RequestParameter requestParameter, Boolean nickname) {
				// The screen closes only on a true result; a false result leaves it open with no
				// message.
				if (nickname) {
					// Hides the soft keyboard before finishing, using the decor view's window
					// token.
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
					}

					Intent intent = new Intent();
					intent.putExtra("VALUE", value);
					intent.putExtra("TYPE", type);
					setResult(RESULT_OK, intent);
					finish();

				}
			}

			@Override
			public void onFailure(RequestParameter requestParameter, Exception e) {
				super.onFailure(requestParameter, e);

				// No toast is shown when isIntercept(e) returns true or the base context is gone.
				if (getBaseContext() != null && !isIntercept(e)) {
					AlertUtil.showToast(InputActivity.this, BaseParser.parseHTTPException(e));
				}
			}
		});
	}


	private void initView() {
		title_tv = (TextView) findViewById(R.id.title);
		back = (ImageView) findViewById(R.id.menu_left);
		right_tv = (TextView) findViewById(R.id.title_right_tv);
		input_type = (TextView) findViewById(R.id.input_type);
		inputET = (EditText) findViewById(R.id.et_input);
		back.setOnClickListener(this);
		right_tv.setOnClickListener(this);
		right_tv.setText("完成");
		right_tv.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.menu_left:
				finish();
				break;
			case R.id.title_right_tv:
				commitChange();
				break;
		}
	}

	private void commitChange() {
		String data = inputET.getText().toString().trim();
		if(checkData(data)){
			if(type==TYPE_NICKNAME){
				// The length is counted in Java chars: 16 Chinese characters are sent, while 17
				// only show the toast.
				if (data.length() <= 16){
					updateUser("user.nickName", data);
				}else {
					AlertUtil.showToast(this,"用户名字数不能超过16个字");
				}
			}else if(type==TYPE_TEXT){
				if (data.length() <= 16){
					updateUser("user.firstName", data);
				}else{
					AlertUtil.showToast(this,"真实姓名字数不能超过16个字");
				}
			}else if(type==TYPE_ADDRESS){
				// Addresses get a larger limit of 50 chars.
				if (data.length() <= 50){
					updateUser("address.address", data);

				}else {
					AlertUtil.showToast(this,"地址字数不能超过50个字");
				}
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishing here without setResult gives the caller RESULT_CANCELED.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}else
			return super.onKeyDown(keyCode, event);
	}
}
