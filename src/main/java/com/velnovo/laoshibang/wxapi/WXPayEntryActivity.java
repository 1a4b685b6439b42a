/*
 * Receives WeChat SDK callbacks: handleIntent hands the incoming intent to onReq or onResp. A pay
 * response is rebroadcast inside this app's package as a WX_PAY_ACTION intent, whose category
 * tells success, cancel or failure. The activity finishes after each response.
 */
package com.velnovo.laoshibang.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private static final String TAG = "WXPayEntryActivity";
	
    private IWXAPI api;

	public static final String WX_PAY_ACTION = "com.velnovo.laoshibang.wxpay";
	public static final String WX_PAY_SUCCESS = "com.velnovo.laoshibang.wxpay.success";
	public static final String WX_PAY_FAIL = "com.velnovo.laoshibang.wxpay.fail";
	public static final String WX_PAY_CANCEL = "com.velnovo.laoshibang.wxpay.cancel";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.handleIntent(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Storing the new intent keeps getIntent in step with the intent just handled.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(final BaseResp resp) {
		// new Handler() binds to the calling thread's looper, so the broadcast and finish run
		// after onResp returns rather than inside it.
		new Handler().post(new Runnable() {
			public void run() {
				// 5: pay response
				if (resp.getType() == 5){
					Intent intent = new Intent(WX_PAY_ACTION);
					// Limits delivery to receivers in this app's package.
					intent.setPackage(getPackageName());
	
					// errCode 0 maps to success and -2 to cancel; every other code is reported as
					// failure.
					switch(resp.errCode) {
						case 0: 
							intent.addCategory(WX_PAY_SUCCESS);
							break;
						case -2:
							intent.addCategory(WX_PAY_CANCEL);
							break;
						default:
							intent.addCategory(WX_PAY_FAIL);
							break;
					}
					sendBroadcast(intent);
				}
				WXPayEntryActivity.this.finish();
			}
		});
	}
}
