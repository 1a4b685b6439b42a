/*
 * Shows a one-button notice for a background answer-request event. When a teacher has accepted and
 * the tap comes within a minute, it forwards the event to whatever handles the cmd action. Text
 * from the "MSG" extra is replaced whenever a Command extra is present.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalletix.xmpp.qa.Command;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.util.AlertUtil;

public class BackgroundMessageActivity extends BaseActivity {
    private TextView tip;
    private Command command;
    private long timeout;

    @Override
    protected PageInfo trackPage() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background_msg);
        initView();
    }

    private void initView() {
        // Start of the window; the confirm tap must come within 60000 ms of this.
        timeout = System.currentTimeMillis();
        tip = (TextView) findViewById(R.id.tv_tip);
        tip.setText(getIntent().getStringExtra("MSG"));
        command = (Command) getIntent().getSerializableExtra("cmd");
        if (command != null) {
            // Any type other than "responder" is shown as no teacher being assigned.
            if ("responder".equals(command.getType())) {
                tip.setText(command.getTeacherUsername() + "老师接受了你的答疑");
            } else {
                tip.setText("没有安排到老师");
            }
        }
        findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (command != null && "responder".equals(command.getType())) {
                    // 老师接受了
                    if (System.currentTimeMillis() - timeout > 60000) {
                        AlertUtil.showToast(BackgroundMessageActivity.this, "应答超时");
                    } else {
                        // Implicit intent resolved by its action; all of the original extras,
                        // including the command, are copied onto it.
                        Intent i = new Intent("com.velnovo.laoshibang.background.cmd");
                        i.putExtras(getIntent().getExtras());
                        startActivity(i);
                    }
                }
                // Runs on every tap, so the notice closes whether the event was forwarded, timed
                // out or was not a responder.
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
