/*
 * Builds a WeChat Pay request from a JSON order string and sends it through the WeChat SDK on a
 * named worker thread. The order must carry partnerid, prepayid, noncestr, timestamp and sign;
 * APP_ID and a fixed package value fill in the rest. Failures map to codes: 3 when the activity is
 * gone, 7 when the JSON is malformed or a key is missing, and 5 when sendReq returns false. The
 * missing-activity check runs twice, once on the caller's thread and once in the worker.
 */
package com.velnovo.laoshibang.component.pay.weixin;

import android.app.Activity;

import com.velnovo.laoshibang.component.pay.IPay;
import com.velnovo.laoshibang.component.pay.PayCallBack;
import com.velnovo.laoshibang.component.pay.PayResult;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat backend; only hands the request to WeChat and does not itself report success, so the
 * callback fires only on errors here, including a request WeChat does not take.
 */
public class WeiXinPay implements IPay {
    final String TAG = "WeiXin-Pay";

    public static final String APP_ID = "YOUR_WEIXIN_APP_ID";

    /**
     * Weakly held, as in the Alipay backend, so the worker must read it again and may find it
     * cleared.
     */
    WeakReference<Activity> mActivity;

    public WeiXinPay(Activity activity) {
        this.mActivity = new WeakReference<Activity>(activity);
    }

    @Override
    public void pay(final Object orderInfo, final PayCallBack callBack) {

        if (mActivity.get() == null) {
            PayResult pr = new PayResult(3, "current activity is null");
            callBack.onResult(pr);
        } else {

            Runnable payRunnable = new Runnable() {

                @Override
                public void run() {
                    final Activity mA = mActivity.get();
                    if (mA != null) {
                        IWXAPI msgApi = WXAPIFactory.createWXAPI(mA, null);

                        try {
                            // A malformed string and any missing key both throw JSONException,
                            // which is handled below as code 7; a non-String orderInfo fails the
                            // cast instead and is not caught.
                            JSONObject json = new JSONObject((String) orderInfo);
                            PayReq req = new PayReq();
                            req.appId = APP_ID;
                            req.partnerId = json.getString("partnerid");
                            req.prepayId = json.getString("prepayid");
                            // Fixed value rather than one read from the order.
                            req.packageValue = "Sign=WXPay";
                            req.nonceStr = json.getString("noncestr");
                            req.timeStamp = json.getString("timestamp");
                            req.sign = json.getString("sign");
                            // 将该app注册到微信
                            msgApi.registerApp(APP_ID);
                            // false when WeChat is missing or refuses the request: no answer follows
                            if (!msgApi.sendReq(req)) {
                                PayResult pr = new PayResult(5, "没有检测到微信钱包");
                                callBack.onResult(pr);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            PayResult pr = new PayResult(7, "订单错误");
                            callBack.onResult(pr);
                        }

                    } else {
                        // Reached when the activity was collected after the check in pay but
                        // before the worker ran.
                        PayResult pr = new PayResult(3, "current activity is null");
                        callBack.onResult(pr);
                    }

                }
            };
            Thread payThread = new Thread(payRunnable);
            payThread.setName(TAG);
            payThread.start();
        }
    }
}
