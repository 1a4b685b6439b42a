package com.velnovo.laoshibang.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;

/**
 * The payment did not go through: "retry" goes back to the pay screen (RESULT_CANCELED), "done"
 * answers RESULT_OK, which sends the caller on to its list.
 */
public class TradeFailedActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected PageInfo trackPage() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_failed);
        setMenuVisibility(View.VISIBLE);
        setMenuTitle(getString(R.string.trade_failed));
        setMenuLeftClickListener(this);
        findViewById(R.id.btn_trade_retry).setOnClickListener(this);
        findViewById(R.id.btn_trade_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any view but "done", the title bar's back button included, answers RESULT_CANCELED and
        // so leads back to the pay screen.
        setResult(v.getId() == R.id.btn_trade_ok ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
