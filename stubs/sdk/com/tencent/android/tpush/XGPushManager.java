// Stand-in for the Tencent XG push SDK's XGPushManager: no push service; results go to the app's receiver by broadcast.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushManager {

    public static void registerPush(Context context) {
        registerPush(context, null);
    }

    /** Makes this install's token (kept across runs) and sends onRegisterResult(0, token) to the app's XG receiver. */
    public static void registerPush(Context context, String account) {
        SharedPreferences sp = context.getSharedPreferences("tpush_stub", Context.MODE_PRIVATE);
        String token = sp.getString("token", null);
        if (token == null) {
            // The token is a local random value; the real SDK gets its token from the XG server.
            token = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("token", token).commit();
        }
        send(context, new Intent(XGPushBaseReceiver.ACTION_FEEDBACK).putExtra("type", XGPushBaseReceiver.TYPE_REGISTER)
                .putExtra("errCode", 0).putExtra("token", token).putExtra("account", account));
    }

    /** Hook for runs and tests (the XG server's side): delivers a text push to the app's XG receiver. */
    public static void pushTextMessage(Context context, String title, String content, String customContent) {
        send(context, new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).putExtra("title", title)
                .putExtra("content", content).putExtra("custom_content", customContent));
    }

    private static void send(Context context, Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
