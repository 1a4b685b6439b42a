/*
 * Runs an Alipay payment for a string order and turns the SDK result into a PayResult code and
 * message. pay first checks the weakly held activity; if it is gone, code 3 is reported on the
 * caller's thread. Otherwise a named worker thread runs the blocking PayTask call, checks the
 * result through ResultChecker, maps the status to a code and calls back from that worker thread.
 * Callers must switch to the main thread before touching UI.
 */
package com.velnovo.laoshibang.component.pay.ali;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.velnovo.laoshibang.component.pay.IPay;
import com.velnovo.laoshibang.component.pay.PayCallBack;
import com.velnovo.laoshibang.component.pay.PayResult;

import java.lang.ref.WeakReference;

public class AliPay implements IPay {

    final String TAG = "Ali-Pay";
    /**
     * Held weakly so a pending payment does not keep a finished activity alive; it is read again
     * inside the worker because it can be cleared in the meantime.
     */
    WeakReference<Activity> mActivity;

    public AliPay(Activity activity) {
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
                    // 构造PayTask 对象
                    final Activity mA = mActivity.get();
                    if (mA != null) {

                        PayTask alipay = new PayTask(mA);
                        // Blocks until the Alipay flow ends; orderInfo must be a String, or the
                        // cast throws here on the worker before any callback.
                        String result = alipay.pay((String) orderInfo);

                        int code;
                        String msg;
                        ResultChecker resultChecker = new ResultChecker(result);
                        // A checkSign result of 1 goes straight to code 4 without reading the
                        // status.
                        if (resultChecker.checkSign() == 1) {
                            // 签名验证失败
                            code = 4;
                            msg = "签名验证失败";
                        } else {

                            AliPayResult aliPayResult = new AliPayResult(result);
                            String resultStatus = aliPayResult.getResultStatus();

                            // 判断resultStatus 为“9000”则代表支付成功
                            if (TextUtils.equals(resultStatus, "9000")) {
                                code = 1;
                                msg = "支付成功";
                            } else {
                                // Starts at 3, then 8000 gives 2 and 6001 gives 6; any other
                                // status, including null, stays at 3.
                                code = 3;
                                msg = "支付失败";
                                if (TextUtils.equals(resultStatus, "8000")) {
                                    code = 2;
                                    msg = "支付结果确认中";
                                } else if (TextUtils.equals(resultStatus, "6001")) {
                                    code = 6;
                                    msg = "取消支付";
                                }
                            }
                        }

                        PayResult pr = new PayResult(code, msg);
                        callBack.onResult(pr);
                    } else {
                        Log.d(TAG, "activity is destroy");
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
