/*
 * Sells balance cards: it loads the card list into a grid, lets the user pick a card and a payment
 * method, then chains two POSTs: one creates an order and one fetches a payment payload for that
 * order. The payload goes to an Alipay or WeChat wrapper, or to a QR-code screen for parent or
 * other payments. Wrapper callbacks and WeChat broadcasts are turned into PAY_MESSAGE messages on
 * mHandler, and handleMessage routes each result to a toast or a result screen. onActivityResult
 * chains those screens using request codes 17, 18 and 19, while the order, isParentPay and pb
 * fields carry state between the asynchronous steps.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.pay.IPay;
import com.velnovo.laoshibang.component.pay.PayCallBack;
import com.velnovo.laoshibang.component.pay.PayResult;
import com.velnovo.laoshibang.component.pay.ali.AliPay;
import com.velnovo.laoshibang.component.pay.weixin.WeiXinPay;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.BalanceCard;
import com.velnovo.laoshibang.datastructure.Order;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BalanceCardParser;
import com.velnovo.laoshibang.net.parser.OrderParser;
import com.velnovo.laoshibang.ui.activity.adapter.BalanceCardAdapter;
import com.velnovo.laoshibang.ui.widget.MutexGroup;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.mj.ahttp.NetTool;
import com.mj.ahttp.RequestParameter;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONObject;

public class BalanceChargeActivity extends BaseActivity implements View.OnClickListener{

    private  GridView mGridView;
    private BalanceCardAdapter mAdapter;

    private TextView  billTv;

    private MutexGroup mutexGroup;
    private Button pay;

    private View payParent;

    /**
     * Null until an order request succeeds; handleMessage and onActivityResult pass it to
     * TradeSuccessActivity, so a success reached before any order exists would pass null.
     */
    private  Order order;

    /**
     * Set before every buildOrder call and read later by signOrder and its callbacks, to choose
     * between the QR-code WeChat method and the in-app WeChat SDK.
     */
    boolean isParentPay = false;


    public BalanceChargeActivity() {
        super();
    }

    @Override
    protected PageInfo trackPage() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance_charge);
        initView();
        // Runs after initView because the response callbacks use mAdapter, mGridView and billTv,
        // which initView assigns.
        loadCard();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void initView() {
        setMenuVisibility(View.VISIBLE);
        setMenuTitle("充值");
        setMenuLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BalanceChargeActivity.this.finish();
            }
        });
        mGridView = (GridView) findViewById(R.id.gv_card);
        mAdapter = new BalanceCardAdapter(this);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter keeps the selection; the bill is recomputed from whatever it reports
                // as checked.
                mAdapter.checked(position);
                mAdapter.notifyDataSetChanged();
                calculateBill(mAdapter.getChecked());
            }
        });

        billTv = (TextView) findViewById(R.id.total_price_tv);

        mutexGroup = (MutexGroup) findViewById(R.id.mg_pay);
        mutexGroup.setOnCheckedChangeListener(new MutexGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(MutexGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_wx:
                        pay.setText("自己支付");
                        payParent.setVisibility(View.VISIBLE);
                        break;
                    default:
                        pay.setText("确认支付");
                        payParent.setVisibility(View.GONE);
                        break;
                }
            }
        });

        findViewById(R.id.rl_wx).setOnClickListener(this);
        findViewById(R.id.rl_ali).setOnClickListener(this);
        findViewById(R.id.rl_union).setOnClickListener(this);

        pay = (Button) findViewById(R.id.pay_btn);
        payParent = findViewById(R.id.pay_parent_btn);

        pay.setOnClickListener(this);
        payParent.setOnClickListener(this);
        // Starts in the non-WeChat state, matching the default branch of the listener above.
        pay.setText("确认支付");
        payParent.setVisibility(View.GONE);


    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_ali:
                mutexGroup.check(R.id.rb_ali);
                break;
            case R.id.rl_wx:
                mutexGroup.check(R.id.rb_wx);
                break;
            case R.id.rl_union:
                mutexGroup.check(R.id.rb_union_pay);
                break;
            case R.id.pay_btn:
                // Analytics only: union pay sends no event, and the order flow below runs the same
                // way for every method.
                if(( mutexGroup.getCheckedRadioButtonId()) ==  R.id.rb_wx){
                    MobclickAgent.onEvent(this, "1015");
                } else if((mutexGroup.getCheckedRadioButtonId()) ==  R.id.rb_ali){
                    MobclickAgent.onEvent(this, "1020");
                }

                // Without a checked card nothing happens. The method group is disabled so the
                // checked id, which signOrder and its callbacks read again later, cannot change
                // mid-flow.
                if(mAdapter.getChecked() != null){
                    mutexGroup.setEnabled(false);
                    isParentPay = false;
                    buildOrder(mAdapter.getChecked());
                }
                break;
            case R.id.pay_parent_btn:
                MobclickAgent.onEvent(this, "1016");
                if(mAdapter.getChecked() != null){
                    mutexGroup.setEnabled(false);
                    isParentPay = true;
                    buildOrder(mAdapter.getChecked());
                }
                break;
        }

    }


    private void  calculateBill(BalanceCard card){
        if(card != null){
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append("共需支付: ");

            // Two decimals plus the currency suffix, e.g. a price of 30.5 gives "30.50元"; the
            // price must be a floating or decimal type for %f to accept it.
            String va = String.format("%1$.2f元", (card.getPrice()));

            SpannableString ss = new SpannableString(va);
            // Only the amount is coloured; the "共需支付: " prefix keeps the default text colour.
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange_x)), 0, va.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ssb.append(ss);
            billTv.setText(ssb);
        }
    }

    /**
     * Shared by all three requests: each onPreRequest override replaces it, and whichever callback
     * ends the flow hides it.
     */
    private  View pb;

    private  void loadCard(){
        RequestParameter rp = RequestParameter.build("http://api.tutor.example/point-cards");
        NetTool.Instance().get(rp, new ResponseHandler<List<BalanceCard>>(this) {
            @Override
            public List<BalanceCard> parser(String response) throws Exception {
                return new BalanceCardParser().parse(response);
            }

            @Override
            public void onSuccess(RequestParameter requestParameter, List<BalanceCard> response) {
                // After new data the grid height and the bill are refreshed. If the adapter
                // reports no checked card, calculateBill leaves the bill text unchanged.
                mAdapter.setData(response);
                mAdapter.notifyDataSetChanged();
                mAdapter.calculatorH(mGridView, BalanceChargeActivity.this);
                calculateBill(mAdapter.getChecked());
            }

            @Override
            public void onPreRequest(RequestParameter requestParameter) {
                pb = AlertUtil.showProgressView(BalanceChargeActivity.this, null, null, "加载中...");
            }

            @Override
            public void onPostRequest(RequestParameter requestParameter) {
                AlertUtil.hideProgressView(pb, BalanceChargeActivity.this);
            }
        });
    }

    private  void  buildOrder( BalanceCard card){
        RequestParameter rp = RequestParameter.build("http://api.tutor.example/order");
        rp.put("cardId", card.getId());
        NetTool.Instance().post(rp, new ResponseHandler<Order>(this) {
            @Override
            public Order parser(String response) throws Exception {
                return new OrderParser().parse(response);
            }

            @Override
            public void onSuccess(RequestParameter requestParameter, Order response) {
                // The order is kept for the success screen, then the payment request is chained.
                // This handler hides pb only on failure, so on success the same progress view
                // stays up until signOrder's onPostRequest hides it.
                order =  response;
                signOrder(response);
            }

            @Override
            public void onPreRequest(RequestParameter requestParameter) {
                pb = AlertUtil.showProgressView(BalanceChargeActivity.this, null, null, "加载中...");
            }

            @Override
            public void onFailure(RequestParameter requestParameter, Exception e) {
                super.onFailure(requestParameter, e);
                AlertUtil.showToast(BalanceChargeActivity.this, "创建订单失败");
                AlertUtil.hideProgressView(pb, BalanceChargeActivity.this);
                // Re-enabled so the user can change method and retry; on success the group stays
                // disabled until the payment request ends.
                mutexGroup.setEnabled(true);

            }
        });
    }


    private   void  signOrder(final  Order order){
         String  type;
        // WeChat maps to the QR-code or in-app method depending on isParentPay, while Alipay and
        // any other choice, such as union pay, are sent as "alipayMobile".
        switch (mutexGroup.getCheckedRadioButtonId()){
            case R.id.rb_wx:
                type =   isParentPay ?  "wechatQRCode" : "wechat";
                break;
            case R.id.rb_ali:
                type = "alipayMobile";
                break;
            default:
                type = "alipayMobile";
                break;
        }

        RequestParameter rp = RequestParameter.build("http://api.tutor.example/payment");
        rp.put("order_number", order.getId());
        rp.put("payment_method", type);
        NetTool.Instance().post(rp, new ResponseHandler<String>(this) {
            @Override
            public String parser(String response) throws Exception {
                JSONObject object = new JSONObject(response);
                // The payload field depends on the method: Alipay and other methods use "info",
                // WeChat paid by a parent uses data.code_url, and WeChat paid by the user sends
                // the whole "data" value as a string to the SDK.
                return  (mutexGroup.getCheckedRadioButtonId() == R.id.rb_ali) ? object.optString("info") : (mutexGroup.getCheckedRadioButtonId() == R.id.rb_wx) ? isParentPay ? object.getJSONObject("data").optString("code_url") : object.optString("data") : object.optString("info");

            }

            @Override
            public void onSuccess(RequestParameter requestParameter, String response) {
                // Reads the checked id again, which is why the group was disabled before the order
                // was built.
                switch (mutexGroup.getCheckedRadioButtonId()){
                    case R.id.rb_ali:
                        // Each wrapper is created on first use and reused for later payments from
                        // this screen.
                        if(aliPay == null){
                            aliPay = new AliPay(BalanceChargeActivity.this);
                        }

                        aliPay.pay(response, payCallBack);
                        break;
                    case R.id.rb_wx:

                        if(isParentPay){
                            //家长支付
                            Intent qrCodeIntent = new Intent(BalanceChargeActivity.this, ParentChargeActivity.class);
                            qrCodeIntent.putExtra("CODE",response);
                            // The parent page link combines the stored user name, the fixed item
                            // type "point-card" and the selected card's id.
                            qrCodeIntent.putExtra("URL", String.format("http://api.tutor.example/parent/order?username=%1$s&type=%2$s&itemId=%3$s", PreferencesUtil.getUserName(BalanceChargeActivity.this), "point-card",mAdapter.getChecked().getId()));
                            // Echoes back the order number this request sent, so the QR screen can
                            // refer to the same order.
                            qrCodeIntent.putExtra("ORDER", requestParameter.get("order_number"));
                            // Request code 19 is answered in onActivityResult, which opens the
                            // success screen on RESULT_OK or shows a hint on RESULT_CANCELED.
                            startActivityForResult(qrCodeIntent, 19);
                        } else {
                            if(wxPay == null){
                                wxPay = new WeiXinPay(BalanceChargeActivity.this);
                            }
                            // Registered before paying so the broadcast sent after the WeChat flow
                            // is caught; the receiver unregisters itself after its first
                            // broadcast.
                            registerWXPay();
                            // The same callback as Alipay is passed, so a result can arrive
                            // through either the callback or the broadcast, and both end in
                            // handleMessage.
                            wxPay.pay(response, payCallBack);
                        }

                        break;
                    default:
                        // Union pay and any other method open the QR screen with only the code and
                        // order number, without the parent page URL.
                        Intent qrCodeIntent = new Intent(BalanceChargeActivity.this, ParentChargeActivity.class);
                        qrCodeIntent.putExtra("CODE", response);
                        qrCodeIntent.putExtra("ORDER", requestParameter.get("order_number"));
                        startActivityForResult(qrCodeIntent, 19);
                        break;
                }
            }

            @Override
            public void onFailure(RequestParameter requestParameter, Exception e) {
                super.onFailure(requestParameter, e);
                AlertUtil.showToast(BalanceChargeActivity.this, "创建订单失败");
            }

            @Override
            public void onPostRequest(RequestParameter requestParameter) {
                AlertUtil.hideProgressView(pb, BalanceChargeActivity.this);
                // Ends the flow set up in onClick: the progress view shown by buildOrder is hidden
                // and the method group is unlocked again.
                mutexGroup.setEnabled(true);
            }
        });

    }


    private IPay aliPay;

    private  IPay wxPay;

    /**
     * Maps broadcast categories to result codes: success gives 1, cancel gives 6, and anything
     * else, including the fail category, gives 3, which handleMessage sends to the failure screen.
     */
    private  BroadcastReceiver wxReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getCategories().contains("com.velnovo.laoshibang.wxpay.success")){
                mHandler.sendMessage(mHandler.obtainMessage(PAY_MESSAGE, new PayResult(1,"")));
            } else  if(intent.getCategories().contains("com.velnovo.laoshibang.wxpay.cancel")){
                mHandler.sendMessage(mHandler.obtainMessage(PAY_MESSAGE, new PayResult(6,"")));
            } else {
                mHandler.sendMessage(mHandler.obtainMessage(PAY_MESSAGE, new PayResult(3,"")));
            }
            unRegisterWXPay();
        }
    };

    /**
     * Sends wrapper results into the same message path as the WeChat broadcast, so handleMessage
     * deals with them in one place.
     */
    private PayCallBack payCallBack = new PayCallBack() {
        @Override
        public void onResult(PayResult result) {
            mHandler.sendMessage(mHandler.obtainMessage(PAY_MESSAGE, result));
        }
    };


    final  int PAY_MESSAGE = 1;

    private  void registerWXPay(){
        IntentFilter filter = new IntentFilter("com.velnovo.laoshibang.wxpay");
        filter.addCategory("com.velnovo.laoshibang.wxpay.success");
        filter.addCategory("com.velnovo.laoshibang.wxpay.fail");
        filter.addCategory("com.velnovo.laoshibang.wxpay.cancel");
        registerReceiver(wxReceiver, filter);
    }

    private  void unRegisterWXPay(){
        // unregisterReceiver throws if the receiver is not registered, which is the normal case in
        // onDestroy when no WeChat payment ran or the receiver already removed itself.
        try {
            unregisterReceiver(wxReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what){
            case PAY_MESSAGE:{
                PayResult rs = (PayResult) msg.obj;
                // Code 1 opens the success screen, 5 reports a missing wallet for the chosen
                // method, 6 a cancel and 7 an order error; any other code, such as 3 from the
                // receiver, opens the failure screen.
                switch (rs.getCode()){
                    case 1:
                        Intent successIntent = new Intent(BalanceChargeActivity.this, TradeSuccessActivity.class);
                        successIntent.putExtra("order",order);
                        // Request code 17 leads to BalanceActivity once the success screen returns
                        // RESULT_OK.
                        startActivityForResult(successIntent, 17);
                        break;
                    case 5:
                        AlertUtil.showToast(BalanceChargeActivity.this, mutexGroup.getCheckedRadioButtonId() == R.id.rb_ali ?"没有检测到支付宝钱包" :"没有检测到微信钱包");
                        break;
                    case 6:
                        AlertUtil.showToast(BalanceChargeActivity.this, "取消支付");
                        break;
                    case 7:
                        AlertUtil.showToast(BalanceChargeActivity.this, "订单错误");
                        break;
                    default:
                        Intent failedIntent = new Intent(BalanceChargeActivity.this, TradeFailedActivity.class);
                        startActivityForResult(failedIntent,18);
                        break;
                }

                break;
            }
            default:
                break;
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both result screens returning OK lead to the balance page. A confirmed QR payment (19)
        // first goes through the success screen as request 17, so it reaches BalanceActivity in a
        // second step.
        if(resultCode == RESULT_OK){
            if(requestCode == 17 || requestCode == 18){
                startActivity(new Intent(this,BalanceActivity.class));
            }  else if(requestCode == 19){
                Intent successIntent = new Intent(this, TradeSuccessActivity.class);
                successIntent.putExtra("order",order);
                startActivityForResult(successIntent, 17);
            }

        } else if(resultCode == RESULT_CANCELED){
            if(requestCode == 19){
                // A cancelled QR screen may still mean the payment was made, so the user is told
                // to check the balance later rather than shown a failure.
                AlertUtil.showToast(this, "如果您已经支付请稍后查看余额");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any registration left from a WeChat payment that never got its broadcast.
        unRegisterWXPay();
    }
}
