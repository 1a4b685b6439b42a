/*
 * Sells one package: it reads the OrderPackage from the launching intent and loads the wallet
 * balance to show how much the balance covers and what is still owed. A pay button then creates an
 * order on the server. If the server has already settled that order from the balance, the screen
 * goes straight to success. Otherwise a second request signs the order for the chosen method, and
 * the returned string goes to the Alipay or WeChat component, or to a QR-code page. Pay callbacks,
 * the WeChat broadcast and balance payment all post PAY_MESSAGE to handleMessage, which opens the
 * result screens; their results come back through onActivityResult.
 */
package com.velnovo.laoshibang.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.pay.IPay;
import com.velnovo.laoshibang.component.pay.PayCallBack;
import com.velnovo.laoshibang.component.pay.PayResult;
import com.velnovo.laoshibang.component.pay.ali.AliPay;
import com.velnovo.laoshibang.component.pay.weixin.WeiXinPay;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.Balance;
import com.velnovo.laoshibang.datastructure.Order;
import com.velnovo.laoshibang.datastructure.OrderPackage;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BalanceParser;
import com.velnovo.laoshibang.net.parser.OrderParser;
import com.velnovo.laoshibang.ui.widget.MutexGroup;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.mj.ahttp.NetTool;
import com.mj.ahttp.RequestParameter;

import org.json.JSONObject;

public class PackageChargeActivity extends BaseActivity implements View.OnClickListener {
	private TextView orderName;
	private TextView orderPrice;
	// 钱包
	private TextView balanceTv;
	// 钱包抵用
	private TextView balanceBillTv;
	private TextView billTv;
	private MutexGroup mutexGroup;
	// 下单
	private Button pay;
	/**
	 * Second pay button, used for parent payment; it is visible only while WeChat is selected, and
	 * pressing it sets isParentPay before the order is built.
	 */
	private View payParent;
	private View pb;

	private IPay aliPay;
	private IPay wxPay;
	
	private Balance mBalance;
	private OrderPackage mOrderPackage;
	/**
	 * Null until order creation succeeds; handleMessage and onActivityResult later pass it to
	 * TradeSuccessActivity.
	 */
	private Order order;

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_package_charge);
		initView();
		loadBalance();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	private void initView() {
		setMenuVisibility(0);
		setMenuTitle("支付订单");
		setMenuLeftClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		orderName = (TextView) findViewById(R.id.tv_order_name);
		orderPrice = (TextView) findViewById(R.id.tv_order_price);
		balanceTv = (TextView) findViewById(R.id.tv_balance);
		balanceBillTv = (TextView) findViewById(R.id.tv_balance_bill);
		billTv = (TextView) findViewById(R.id.total_price_tv);
		mutexGroup = (MutexGroup) findViewById(R.id.mg_pay);
		mutexGroup.setOnCheckedChangeListener(new MutexGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(MutexGroup group, int checkedId) {
				// WeChat offers two buttons (pay yourself or parent QR pay) and every other method
				// offers a single confirm button; unlike calculateBill, this does not check
				// whether anything is still owed.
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

		// The selection listener above dereferences pay and payParent, so both must be assigned
		// before any selection change fires.
		pay = (Button) findViewById(R.id.pay_btn);
		payParent = findViewById(R.id.pay_parent_btn);
		pay.setOnClickListener(this);
		payParent.setOnClickListener(this);

		// The starting state matches a non-WeChat selection.
		pay.setText("确认支付");
		payParent.setVisibility(View.GONE);
		
		mOrderPackage = (OrderPackage) getIntent().getSerializableExtra("package");
		if(mOrderPackage == null){
			AlertUtil.showToast(PackageChargeActivity.this, "该套餐不可以购买!");
			finish();
		}else{
			orderName.setText(String.format("订单名称: %1$s", mOrderPackage.getName()));
			// Price is shown with two decimals, e.g. 99.5 becomes "99.50元".
			orderPrice.setText(String.format("订单金额: %1$.2f元", mOrderPackage.getPrice()));
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_ali:// rb_ali
				mutexGroup.check(R.id.rb_ali);
				break;
			case R.id.rl_wx:// rb_wx
				mutexGroup.check(R.id.rb_wx);
				break;
			case R.id.rl_union:// rb_union_pay
				mutexGroup.check(R.id.rb_union_pay);
				break;
			case R.id.pay_btn:
				// Locks the chosen method while the order requests run, because signOrder and its
				// parser read the selection again later; it is unlocked on creation failure or
				// when the signing request finishes.
				mutexGroup.setEnabled(false);
				// isParentPay must be set before buildOrder, since signOrder and its response
				// parser both branch on it.
				isParentPay = false;
				buildOrder();
				break;
			case R.id.pay_parent_btn:
				mutexGroup.setEnabled(false);
				isParentPay = true;
				buildOrder();
				break;
		}
	}

	/**
	 * Needs mBalance and mOrderPackage to be set, and is called only from the balance response. A
	 * negative balance is treated as a debt added to the price. A positive balance is subtracted,
	 * and the result is clamped at zero.
	 */
	private void calculateBill() {
		double bill = mBalance.getAmount();
		if (bill < 0) {
			// Debt case, e.g. amount -10 with price 50 shows "+10.00元", and the bill becomes 50 -
			// (-10) = 60.
			balanceBillTv.setText(String.format("+%1$.2f元", -bill));
			bill = mOrderPackage.getPrice() - bill;
		} else {
			double offset = mOrderPackage.getPrice() - bill;
			// Balance exceeds the price, e.g. amount 80 with price 50: offset is -30, so the bill
			// is 0 and only the price, "-50.00元", is shown as covered.
			if (offset < 0) {
				bill = 0;
				balanceBillTv.setText(String.format("-%1$.2f元", mOrderPackage.getPrice()));
			} else {
				// Partial cover, e.g. amount 20 with price 50 shows "-20.00元", and the bill
				// becomes 30.
				balanceBillTv.setText(String.format("-%1$.2f元", bill));
				bill = offset;
			}
		}
		// The parent-pay button appears only when money is still owed and WeChat is selected.
		if (bill > 0) {
			if (mutexGroup.getCheckedRadioButtonId() == R.id.rb_wx) {
				pay.setText("自己支付");
				payParent.setVisibility(View.VISIBLE);
			} else {
				pay.setText("确认支付");
				payParent.setVisibility(View.GONE);
			}
		} else {
			pay.setText("确认支付");
			payParent.setVisibility(View.GONE);
		}
		// 显示还需支付金额
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append("还需支付: ");
		// 支付费用
		String va = String.format("%1$.2f元", bill);
		SpannableString ss = new SpannableString(va);
		// The colour span covers only the amount, not the "还需支付" prefix.
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange_x)), 0, va.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.append(ss);
		billTv.setText(ssb);
	}
	
	/****************************** 创建订单阶段操作、微信码支付 ************************************/
	private void buildOrder(){
		// Creates a server order for the package id; the progress view opened in onPreRequest is
		// kept in pb so later steps can hide it.
		RequestParameter rp = RequestParameter.build("http://api.tutor.example/order/subscription");
		rp.put("subscriptionId", mOrderPackage.getId());
		
		NetTool.Instance().post(rp, new ResponseHandler<Order>(this) {

			@Override
			public Order parser(String json) throws Exception {
				return new OrderParser().parse(json);
			}

			@Override
			public void onPreRequest(RequestParameter request) {
				pb = AlertUtil.showProgressView(PackageChargeActivity.this, null, null, "加载中...");
			}

			@Override
			public void onSuccess(RequestParameter request, Order data) {
				PackageChargeActivity.this.order = data;
				// A balance-paid order skips signing, so the progress view is hidden here. On the
				// signing path it stays up until signOrder's onPostRequest. Code 1 leads
				// handleMessage to the success screen.
				if (data.isBalancePay()) {
					// 订单已支付
					AlertUtil.hideProgressView(pb, PackageChargeActivity.this);
					// 已经支付成功
					mHandler.sendMessage(mHandler.obtainMessage(PAY_MESSAGE, new PayResult(1, "余额支付")));
				} else {
					// 签订订单
					signOrder(data);
				}
			}

			@Override
			public void onFailure(RequestParameter request, Exception ex) {
				super.onFailure(request, ex);
				AlertUtil.showToast(PackageChargeActivity.this, "创建订单失败");
				AlertUtil.hideProgressView(pb, PackageChargeActivity.this);
				// Failure unlocks the method selection so the user can retry.
				mutexGroup.setEnabled(true);
			}
		});
	}

	// 签订订单
	private void signOrder(Order order) {
		// Any selection other than Alipay or WeChat, such as union pay, keeps this default type.
		String type = "alipayMobile";
		switch (mutexGroup.getCheckedRadioButtonId()) {
		case R.id.rb_ali:
			type = "alipayMobile";
			break;
		case R.id.rb_wx:
			if (isParentPay) {
				type = "wechatQRCode";
			} else {
				type = "wechat";
			}
			break;
		}
		RequestParameter rp = RequestParameter.build("http://api.tutor.example/payment");
		// The order id is sent as order_number, and onSuccess reads it back from the request for
		// the QR page.
		rp.put("order_number", order.getId());
		rp.put("payment_method", type);

		NetTool.Instance().post(rp, new ResponseHandler<String>(this) {

			@Override
			public String parser(String json) throws Exception {
				JSONObject object = new JSONObject(json);
				// The field read depends on the method: Alipay gives "info", WeChat parent pay
				// gives data.code_url, WeChat self pay gives "data", and any other method gives
				// "info". The selection is locked, so it matches what was sent.
				return mutexGroup.getCheckedRadioButtonId() == R.id.rb_ali ? object.optString("info") : mutexGroup.getCheckedRadioButtonId() == R.id.rb_wx ? isParentPay ? object.getJSONObject("data").optString("code_url") : object.optString("data") : object.optString("info");
			}

			@Override
			public void onSuccess(RequestParameter request, String data) {
				switch (mutexGroup.getCheckedRadioButtonId()) {
				case R.id.rb_ali:
					// 支付宝支付
					if (aliPay == null) {
						// Created on first use and reused afterwards; the result comes back
						// through payCallBack.
						aliPay = new AliPay(PackageChargeActivity.this);
					}
					aliPay.pay(data, payCallBack);
					break;
				case R.id.rb_wx:
					// 判断是不是父母支付
					if (isParentPay) {
						// 父母支付转向父母支付页面
						Intent qrCodeIntent = new Intent(PackageChargeActivity.this, ParentChargeActivity.class);
						// The parent page gets a URL built from the stored user name, the
						// "subscription" type and the package id, together with the code and order
						// number. Request code 19 routes its result in onActivityResult.
						qrCodeIntent.putExtra("URL", String.format("http://api.tutor.example/parent/order?username=%1$s&type=%2$s&itemId=%3$s", PreferencesUtil.getUserName(PackageChargeActivity.this), "subscription", mOrderPackage.getId()));
						qrCodeIntent.putExtra("CODE", data);
						qrCodeIntent.putExtra("ORDER", request.get("order_number"));
						startActivityForResult(qrCodeIntent, 19);
					} else {
						// 微信支付
						if (wxPay == null) {
							wxPay = new WeiXinPay(PackageChargeActivity.this);
						}
						wxPay.pay(data, payCallBack);
						// The receiver is registered after starting WeChat pay, and its onReceive
						// unregisters it after one result.
						registerWXPay();
					}
					break;
				default:
					// Methods other than Alipay and WeChat open the same QR page without a URL.
					Intent qrCodeIntent = new Intent(PackageChargeActivity.this, ParentChargeActivity.class);
					qrCodeIntent.putExtra("CODE", data);
					qrCodeIntent.putExtra("ORDER", request.get("order_number"));
					startActivityForResult(qrCodeIntent, 19);
					break;
				}
			}

			@Override
			public void onFailure(RequestParameter request, Exception ex) {
				super.onFailure(request, ex);
				AlertUtil.showToast(PackageChargeActivity.this, "创建订单失败");
			}

			@Override
			public void onPostRequest(RequestParameter arg0) {
				// Runs after success or failure: it hides the progress view opened in buildOrder
				// and unlocks the method selection.
				AlertUtil.hideProgressView(pb, PackageChargeActivity.this);
				mutexGroup.setEnabled(true);
			}
		});
	}

	// 微信回调
	private BroadcastReceiver wxReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String tag = "com.velnovo.laoshibang.wxpay";
			// The intent's categories decide the result: success maps to code 1, cancel to 6, and
			// anything else to 3, which handleMessage handles in its default failure branch.
			if (intent.getCategories().contains(tag + ".success")) {
				// 成功
				mHandler.sendMessage(mHandler.obtainMessage(PAY_MESSAGE, new PayResult(1, "")));
			} else {
				// 失败
				if(intent.getCategories().contains(tag + ".cancel")){
					mHandler.sendMessage(mHandler.obtainMessage(PAY_MESSAGE, new PayResult(6, "")));
				}else{
					mHandler.sendMessage(mHandler.obtainMessage(PAY_MESSAGE, new PayResult(3, "")));
				}
			}
			unRegisterWXPay();
		}
	};

	// 注册微信回调
	private void registerWXPay() {
		// One action and three categories; an intent matches only if every category it carries is
		// listed here.
		IntentFilter filter = new IntentFilter("com.velnovo.laoshibang.wxpay");
		filter.addCategory("com.velnovo.laoshibang.wxpay.success");
		filter.addCategory("com.velnovo.laoshibang.wxpay.fail");
		filter.addCategory("com.velnovo.laoshibang.wxpay.cancel");
		registerReceiver(wxReceiver, filter);
	}

	// 注销微信回调
	private void unRegisterWXPay() {
		// onDestroy calls this even if the receiver was never registered or has already
		// unregistered itself; unregisterReceiver then throws, and the exception is caught here.
		try {
			unregisterReceiver(wxReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 支付回调
	private PayCallBack payCallBack = new PayCallBack() {

		@Override
		public void onResult(PayResult rs) {
			// Alipay and WeChat component results take the same PAY_MESSAGE path as the broadcast
			// and balance payment.
			mHandler.sendMessage(mHandler.obtainMessage(PAY_MESSAGE, rs));
		}
	};

	final int PAY_MESSAGE = 1;
	boolean isParentPay = false;

	// 交易支付结果返回
	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case PAY_MESSAGE:
			PayResult rs = (PayResult) msg.obj;
			// Code 1 means success, 6 cancelled and 5 no wallet app installed; every other code
			// opens the failure screen.
			switch (rs.getCode()) {
			case 1:
				// 成功
				Intent successIntent = new Intent(this, TradeSuccessActivity.class);
				successIntent.putExtra("order", order);
				// Request code 17 means that an OK result from the success screen opens
				// PackageActivity.
				startActivityForResult(successIntent, 17);
				break;
			case 6:
				// 取消
				AlertUtil.showToast(PackageChargeActivity.this, "取消支付");
				break;
			case 5:
				// 没有支付客户端
				AlertUtil.showToast(PackageChargeActivity.this, mutexGroup.getCheckedRadioButtonId() == R.id.rb_ali ? "没有检测到支付宝钱包" : "没有检测到微信钱包");
				break;
			default:
				// 失败
				Intent failedIntent = new Intent(this, TradeFailedActivity.class);
				startActivityForResult(failedIntent, 18);
				break;
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes: 17 is the success screen, 18 the failure screen and 19 the parent QR
		// page. An OK result from 17 or 18 opens PackageActivity. An OK result from 19 means the
		// parent payment finished, so the success screen follows.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 18:
			case 17:
				startActivity(new Intent(this, PackageActivity.class));
				break;
			case 19: {
				// 跳转支付结果页面
				Intent successIntent = new Intent(this, TradeSuccessActivity.class);
				successIntent.putExtra("order", order);
				startActivityForResult(successIntent, 17);
			}
				break;
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			switch (requestCode) {
			case 19:
				// Cancelling the QR page does not cancel the order, because the parent may still
				// pay, so the user is told to check the package later.
				AlertUtil.showToast(PackageChargeActivity.this, "如果您已经支付请稍后查看套餐");
				break;
			}
		}
	}

	/***************************** 加载阶段操作 ************************************/
	private void loadBalance() {
		// Fetches the wallet balance. On success it shows the balance and runs calculateBill, so
		// the amount still owed appears only after this returns.
		RequestParameter rp = RequestParameter.build("http://api.tutor.example/user/balance");
		NetTool.Instance().get(rp, new ResponseHandler<Balance>(this) {

			@Override
			public Balance parser(String json) throws Exception {
				return new BalanceParser().parse(json);
			}

			@Override
			public void onPreRequest(RequestParameter request) {
			}

			@Override
			public void onSuccess(RequestParameter request, Balance data) {
				mBalance = data;
				balanceTv.setText(String.format("钱包余额: %1$.2f元", mBalance.getAmount()));
				calculateBill();
			}

			@Override
			public void onPostRequest(RequestParameter arg0) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the WeChat receiver if no WeChat result arrived before the screen closed.
		unRegisterWXPay();
	}

}
