/*
 * Resets a password using a phone number, a new password and an SMS code. One TextWatcher watches
 * all three fields and enables submit only when none of them is empty. The code button requests an
 * SMS code and starts a 60-step countdown on mHandler that keeps the button disabled, and a failed
 * request stops the countdown early. Submit posts the three trimmed values, shows a progress bar,
 * and on success tells the user to log in again and closes the screen.
 */
package com.velnovo.laoshibang.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.net.parser.BooleanParser;
import com.velnovo.laoshibang.net.parser.LoginParser;
import com.velnovo.laoshibang.util.AlertUtil;
import com.mj.ahttp.NetTool;
import com.mj.ahttp.RequestParameter;

public class ForgetPWDActivity extends BaseActivity implements View.OnClickListener {
    private EditText nameET, pwdET, codeET;
    private Button codeBtn;
    private View submitBtn;

    @Override
    protected PageInfo trackPage() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        initView();
    }

    private void initView() {
        // Shows the shared menu bar from BaseActivity with a title, and its left button acts like
        // the back key.
        setMenuVisibility(View.VISIBLE);
        setMenuTitle("找回密码");
        setMenuLeftClickListener(new View.OnClickListener() {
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
        // The same watcher goes on all three fields, so editing any of them re-checks the submit
        // state.
        nameET.addTextChangedListener(textWatcher);
        pwdET.addTextChangedListener(textWatcher);
        codeET.addTextChangedListener(textWatcher);
        submitBtn = findViewById(R.id.btn_submit);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!checkData()) {
                    return;
                }
                // Values are trimmed before they are sent, unlike the emptiness check in
                // checkInput.
                RequestParameter rp = RequestParameter.build("https://api.tutorapp.example/app/changepsw");
                rp.put("phoneNumber", nameET.getText().toString().trim());
                rp.put("password", pwdET.getText().toString().trim());
                rp.put("checkCode", codeET.getText().toString().trim());
                NetCenter.Instance(ForgetPWDActivity.this).post(rp,
                        new ResponseHandler<String[]>(ForgetPWDActivity.this) {
                            // Holds the title progress bar from onPreRequest until onSuccess or
                            // onFailure hides it.
                            AlertUtil.TitleProgressBar pbV;

                            @Override
                            public void onPreRequest(RequestParameter requestParameter) {
                                // v is the clicked submit button; it stays disabled until
                                // onPostRequest to block duplicate submissions.
                                v.setEnabled(false);
                                pbV = AlertUtil.showProgressBar(
                                        findViewById(R.id.rl_content),
                                        ForgetPWDActivity.this, "正在提交...");
                            }

                            @Override
                            public String[] parser(String arg0) throws Exception {
                                return new LoginParser().parse(arg0);
                            }

                            @Override
                            public void onSuccess(RequestParameter requestParameter,
                                                  String[] response) {
                                if (getBaseContext() != null) {
                                    // The progress bar is hidden with a success message before the
                                    // toast and finish.
                                    AlertUtil.hideProgressBar(pbV,
                                            ForgetPWDActivity.this, "修改成功");
                                    AlertUtil.showToast(ForgetPWDActivity.this, "密码已经修改,请重新登录");
                                    finish();
                                }
                            }

                            @Override
                            public void onFailure(RequestParameter requestParameter,
                                                  Exception exception) {
                                super.onFailure(requestParameter, exception);
                                if (getBaseContext() != null) {
                                    if (!this.isIntercept(exception)) {
                                        AlertUtil.showToast(
                                                ForgetPWDActivity.this,
                                                BaseParser
                                                        .parseHTTPException(exception));
                                    }
                                    // On failure the progress bar is hidden with no message, after
                                    // the error toast if the exception was not intercepted.
                                    AlertUtil.hideProgressBar(pbV,
                                            ForgetPWDActivity.this, null);
                                }
                            }

                            @Override
                            public void onPostRequest(RequestParameter requestParameter) {
                                if (getBaseContext() != null) {
                                    v.setEnabled(true);
                                }
                                pbV = null;
                            }
                        });
            }
        });
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            checkInput();
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void afterTextChanged(Editable paramEditable) {
        }
    };

    private void checkInput() {
        // Fields are checked untrimmed, so a field holding only spaces still counts as filled.
        submitBtn.setEnabled(!TextUtils.isEmpty(nameET.getText().toString())
                && !TextUtils.isEmpty(pwdET.getText().toString())
                && !TextUtils.isEmpty(codeET.getText().toString()));
    }

    private boolean checkData() {
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_code:
                getMessageCode();
                break;

            default:
                break;
        }
    }

    /**
     * Shared by startTimer, which sets it, and timerRun, which counts it down.
     */
    private int countdown = 60;
    private Runnable timerRun = new Runnable() {

        @Override
        public void run() {
            // Each tick shows the current value, then decrements and posts itself again after 1000
            // ms. So the button shows 60 down to 1, and on the 61st run, about 60 seconds in, the
            // timer resets.
            if (countdown == 0) {
                //停止并结束
                resetTimer();
            } else {
                codeBtn.setText(String.format("获取验证码(%1$d)", countdown));
                --countdown;
                mHandler.postDelayed(this, 1000);
            }

        }
    };

    private void startTimer() {
        // The countdown restarts at 60 on every start, and the first tick is posted at once so the
        // label changes right away.
        countdown = 60;
        codeBtn.setEnabled(false);
        mHandler.post(timerRun);
    }

    private void resetTimer() {
        // Removing the pending tick stops the loop, so resetTimer works mid-countdown as well as
        // at zero.
        mHandler.removeCallbacks(timerRun);
        codeBtn.setText("获取验证码");
        codeBtn.setEnabled(true);
    }

    private void getMessageCode() {
        String phoneNum = nameET.getText().toString().trim();
        // With an empty phone number no request is made and the timer is not started.
        if (TextUtils.isEmpty(phoneNum)) {
            AlertUtil.showToast(this, "请输入手机号");
            return;
        }

        RequestParameter rp = RequestParameter.build("http://api.tutorapp.example/app/checkCode");
        rp.put("phoneNumber", phoneNum);
        NetTool.Instance().get(rp, new ResponseHandler<Boolean>(ForgetPWDActivity.this) {
            @Override
            public Boolean parser(String response) throws Exception {
                return new BooleanParser().parse(response);
            }

            @Override
            public void onPreRequest(RequestParameter requestParameter) {
                // The countdown starts before the request is sent, so the button is locked at
                // once; a failure calls resetTimer to unlock it.
                startTimer();
            }

            @Override
            public void onSuccess(RequestParameter requestParameter,
                                  Boolean response) {
                if (response) {
                }
            }

            @Override
            public void failureWithoutSystemException(
                    RequestParameter requestParameter, Exception e) {
                AlertUtil.showToast(ForgetPWDActivity.this,
                        BaseParser.parseHTTPException(e));
                resetTimer();
            }
        });
    }


}
