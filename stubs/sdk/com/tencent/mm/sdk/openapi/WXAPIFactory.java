// Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk, libammsdk): there is no WeChat here, so
// nothing is shared and a payment is answered "not paid" to the app's <package>.wxapi.WXPayEntryActivity.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
    private static final String TYPE = "_wxapi_command_type", ERR_CODE = "_wxapi_baseresp_errcode";
    private static int payErrCode = -1;

    /** For tests only: the errCode a payment is answered with (0 = paid, -2 = cancelled); the default is -1, failed. */
    public static void setPayErrCode(int errCode) {
        payErrCode = errCode;
    }

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (req instanceof PayReq) {
                    final Intent answer = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity")
                            .putExtra(TYPE, 5).putExtra(ERR_CODE, payErrCode);
                    if (!(context instanceof Activity)) {
                        answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    new Handler(Looper.getMainLooper()).post(() -> context.startActivity(answer));
                }
                // This returns true although nothing reaches WeChat; the real API returns false
                // when WeChat is absent.
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(TYPE)) {
                    return false;
                }
                final int type = intent.getIntExtra(TYPE, 0);
                BaseResp resp = new BaseResp() {
                    @Override
                    public int getType() {
                        return type;
                    }
                };
                resp.errCode = intent.getIntExtra(ERR_CODE, -1);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
