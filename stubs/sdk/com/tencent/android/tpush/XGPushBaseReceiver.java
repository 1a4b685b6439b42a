// Stand-in for the Tencent XG push SDK's XGPushBaseReceiver: turns the XG broadcasts into the callbacks.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
    static final int TYPE_REGISTER = 1;

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Only text messages and register results reach the callbacks here; the SDK also reports
        // unregister, tag, clicked and showed results through this receiver.
        if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            onTextMessage(context, new XGPushTextMessage(intent.getStringExtra("title"),
                    intent.getStringExtra("content"), intent.getStringExtra("custom_content")));
        } else if (ACTION_FEEDBACK.equals(intent.getAction()) && intent.getIntExtra("type", 0) == TYPE_REGISTER) {
            onRegisterResult(context, intent.getIntExtra("errCode", -1),
                    new XGPushRegisterResult(intent.getStringExtra("token"), intent.getStringExtra("account")));
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt);
}
