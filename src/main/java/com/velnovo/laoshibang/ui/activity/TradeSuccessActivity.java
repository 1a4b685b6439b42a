/*
 * Sets RESULT_OK during onCreate, so the caller gets OK however the screen closes: the OK button,
 * the title bar's left button or Back. Both buttons share onClick, which only finishes.
 */
package com.velnovo.laoshibang.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.Order;

/**
 * Shows the paid order (extra "order") and answers RESULT_OK, which sends the caller on to its list.
 */
public class TradeSuccessActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected PageInfo trackPage() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_success);
        setMenuVisibility(View.VISIBLE);
        setMenuTitle(getString(R.string.trade_success));
        setMenuLeftClickListener(this);
        // When the order extra is missing, the info text keeps whatever the layout gives it.
        Order order = (Order) getIntent().getSerializableExtra("order");
        if (order != null) {
            ((TextView) findViewById(R.id.tv_trade_info)).setText(order.getName());
        }
        findViewById(R.id.btn_trade_ok).setOnClickListener(this);
        setResult(RESULT_OK);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
