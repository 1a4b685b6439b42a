/*
 * Sends a feedback message typed by the user to the server. The submit button sends the trimmed
 * text as "content" only when it is longer than five characters. While the request is running the
 * button is disabled and a progress dialog is shown; on success a toast appears and the screen
 * closes.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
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
import com.mj.ahttp.RequestParameter;

public class FeedBackActivity extends BaseActivity implements View.OnClickListener{

	private Context context;
	private TextView title;
	private ImageView back;
	private EditText edt;
	private Button commit;
	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		context = this;
		initView();
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title);
		back = (ImageView) findViewById(R.id.menu_left);
		commit = (Button) findViewById(R.id.btn_commit);
		edt = (EditText) findViewById(R.id.edt_feedback);
		title.setText("意见反馈");
		back.setOnClickListener(this);
		commit.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_commit:
			// The trimmed text must be longer than 5 characters: "abcde" is rejected with a toast,
			// while "abcdef" is posted.
			if(edt.getText().toString().trim().length()>5){
				postFeedback(edt.getText().toString().trim());
			}else{
				AlertUtil.showToast(context,"请输入至少五字以上~");
			}
			break;
		case R.id.menu_left:
			finish();
			break;
		default:
			break;
		}
	}
	
	private void postFeedback(String value){
		RequestParameter rp = RequestParameter.build("http://api.tutorapp.example/user/feedback");
		rp.put("content", value);
		// The callbacks run in the order onPreRequest, then onSuccess or onFailure, then
		// onPostRequest; pbV carries the dialog from the first to the last.
		NetCenter.Instance(this).post(rp, new ResponseHandler<Boolean>(this) {
			AlertUtil.ProgressWait pbV;
			
			@Override
			public void onPreRequest(RequestParameter requestParameter) {
				// Disabling the button stops a second tap from posting the same feedback while
				// this request is still running.
				commit.setEnabled(false);
				pbV = AlertUtil.showProgressWait(FeedBackActivity.this);
			}
			
			@Override
			public Boolean parser(String response) throws Exception {
				return new BooleanParser().parse(response);
			}
			
			@Override
			public void onSuccess(RequestParameter requestParameter,
					Boolean response) {
				// UI work is done only while the activity still has a base context.
				if (getBaseContext() != null) {
					AlertUtil.showToast(FeedBackActivity.this, "您的反馈已提交.");
					finish();
				}
				
			}

			@Override
			public void onFailure(RequestParameter requestParameter,
					Exception exception) {
				super.onFailure(requestParameter, exception);
				if (getBaseContext() != null) {
					// Intercepted exceptions are left to the base handler; all others are shown as
					// a parsed message.
					if (!this.isIntercept(exception)) {
						AlertUtil.showToast(FeedBackActivity.this,
								BaseParser.parseHTTPException(exception));
					}
				}
			}
			
			@Override
			public void onPostRequest(RequestParameter requestParameter) {
				if (getBaseContext() != null) {
					commit.setEnabled(true);
					AlertUtil.hideProgressView(pbV, FeedBackActivity.this);
				}
				// Cleared whatever the outcome, so the dialog is not referenced after the request
				// ends.
				pbV = null;
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen directly, and returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}
}
