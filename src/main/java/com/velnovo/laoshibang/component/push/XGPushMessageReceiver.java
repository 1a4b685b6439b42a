package com.velnovo.laoshibang.component.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.zalletix.xmpp.ClientConfig;
import com.zalletix.xmpp.XMPPService;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BooleanParser;
import com.velnovo.laoshibang.ui.activity.AskDetailsActivity;
import com.velnovo.laoshibang.ui.activity.MessageActivity;
import com.velnovo.laoshibang.ui.activity.PrimaryActivity;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.mj.ahttp.RequestParameter;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 继承XGPushBaseReceiver的类要在AndroidManifest.xml文件中声明, 类名和action要在清单文件中声明的一致。
 */

public class XGPushMessageReceiver extends XGPushBaseReceiver {
    public static final String TAG = "TPushReceiver";

    // 是否输出调试 log
    public static boolean debug = true;

    /**
     * Saves the push token, then binds the device on the server only once per install and only
     * when the user is logged in.
     */
    @Override
    public void onRegisterResult(Context context, int errorCode,
                                 XGPushRegisterResult message) {
        if (context == null || message == null) {
            return;
        }
        String text = null;
        if (errorCode == 0) {
            // 在这里拿token
            text = message + "注册成功";
            String pushToken = message.getToken();

            SharedPreferences sf = context.getSharedPreferences("push_pref",
                    Context.MODE_PRIVATE);
            // BIND is written true on every successful registration; BINDDEVICES is the flag that
            // gates the server bind.
            sf.edit().putString("PUSHTOKEN", pushToken).putBoolean("BIND", true)
                    .commit();

            // Skips the network call when already bound; also skips it when no access token or
            // user name exists, so binding waits for a later registration.
            if (!checkBindDevices(context.getApplicationContext()) && checkToken(context)) {
                bindDevices(context, pushToken);
            }

        } else {
            text = message + "注册失败，错误码：" + errorCode;
        }
        if (debug) {
            Log.d(TAG, text);
        }
    }

    private boolean checkToken(Context context) {
        return !TextUtils.isEmpty(PreferencesUtil.getAccessToken(context))
                && !TextUtils.isEmpty(PreferencesUtil.getUserName(context));
    }

    private boolean checkBindDevices(Context context) {
        SharedPreferences sf = context.getSharedPreferences("push_pref",
                Context.MODE_PRIVATE);

        return sf.getBoolean("BINDDEVICES", false);
    }

    /**
     * Posts device identifiers with the push token; BINDDEVICES is set only on success, so a
     * failed post is retried on the next registration.
     */
    private void bindDevices(final Context mContext, String pushToken) {
        RequestParameter parameter = RequestParameter
                .build("https://api.app.example/user/device");
        // Telephony lookups may throw (missing permission or service); the bind still proceeds
        // without imei and imsi.
        try {
            TelephonyManager tm = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            parameter.put("imei", tm.getDeviceId());
            parameter.put("imsi", tm.getSimSerialNumber());
        } catch (Exception e) {
            e.printStackTrace();
        }
        parameter.put("xingeToken", pushToken);
        parameter.put("appName", "android_" + ClientConfig.RESOURCE_VALUE);
        parameter.put("osType", "android");
        parameter.put("os-version", Build.VERSION.RELEASE);
        parameter.put("deviceModel", Build.MODEL);
        NetCenter.Instance(mContext).post(parameter,
                new ResponseHandler<Boolean>(mContext) {
                    @Override
                    public Boolean parser(String result) throws Exception {
                        return new BooleanParser().parse(result);
                    }

                    @Override
                    public void onSuccess(RequestParameter parameter,
                                          Boolean bindresult) {
                        SharedPreferences sf = mContext.getSharedPreferences(
                                "push_pref", Context.MODE_PRIVATE);
                        sf.edit().putBoolean("BINDDEVICES", true).commit();
                    }

                    @Override
                    public void onPostRequest(RequestParameter parameter) {
                    }
                });
    }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            text = "\"" + tagName + "\"设置成功";
        } else {
            text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
        }
        if (debug) {
            Log.d(TAG, text);
        }
    }

    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            text = "\"" + tagName + "\"删除成功";
        } else {
            text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
        }
        if (debug) {
            Log.d(TAG, text);
        }
    }

    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        if (context == null) {
            return;
        }
        String text = null;
        if (errorCode == 0) {
            text = "反注册成功";

            SharedPreferences sf = context.getSharedPreferences("push_pref",
                    Context.MODE_PRIVATE);
            // Clears the whole push_pref file, including the token, BINDDEVICES and unread counts,
            // so the next registration binds again.
            sf.edit().clear().commit();
        } else {
            text = "反注册失败" + errorCode;
        }
        if (debug) {
            Log.d(TAG, text);
        }
    }

    /**
     * Wakes the XMPP service, builds a notification from the custom JSON, then refreshes unread
     * counts even when the content is empty.
     */
    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        String text = "收到消息:" + message.toString();
        if (debug) {
            Log.d(TAG, text);
        }
        Intent xmIntent = new Intent(context, XMPPService.class);
        xmIntent.putExtra(XMPPService.ACTION_TYPE, 1);
        context.startService(xmIntent);

        // 获取自定义key-value
        String customContent = message.getContent();
        if (customContent != null && customContent.length() != 0) {
            String customString = "透传消息 message=\"" + message.toString()
                    + "\" customContentString=" + customContent;
            if (debug) {
                Log.d(TAG, customString);
            }
            String alert = customContent;
            try {
                String type = null;
                // num doubles as the notification tag and id and as the message id; it stays "0"
                // when parsing fails, so such notifications replace each other.
                String num = "0";
                // A parse failure keeps the raw content as alert and a null type, so a plain
                // notification opening PrimaryActivity is still shown.
                try {
                    JSONObject json;
                    json = new JSONObject(customContent);

                    // 获取aps对应的值
                    JSONObject apsObj = json.getJSONObject("aps");
                    /** 获取aps的值 */
                    alert = apsObj.optString("alert");

                    // 自定义键值对的获取
                    // 键名需与推送到信鸽后台的预先约定一致
                    JSONObject zalletixObj = json.getJSONObject("zalletix");

                    /** 获取自定义键值对中的type */
                    type = zalletixObj.optString("type");

                    num = zalletixObj.optString("qn", "0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Notification.Builder build = new Notification.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setLargeIcon(
                                BitmapFactory.decodeResource(
                                        context.getResources(),
                                        R.drawable.ic_launcher))
                        .setTicker("通知:" + alert)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true).setContentTitle("通知").setDefaults(Notification.DEFAULT_SOUND);

                build.setContentText(alert);

                // 默认打开主界面
                Intent intent1 = new Intent(context, PrimaryActivity.class);
                // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares and
                // overwrites this one PendingIntent.
                PendingIntent intentP = PendingIntent.getActivity(context, 0,
                        intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                build.setContentIntent(intentP);

                // Question-related types open the detail screen with num as msgid instead of the
                // main screen.
                if ("offline".equals(type) || "comment".equals(type) || "like".equals(type)) {

                    // 推送的问题类型
                    Intent intent2 = new Intent(context,
                            AskDetailsActivity.class);

                    intent2.putExtra("msgid", num);
                    // Its own request code (its message number), so each notification keeps its own intent.
                    intentP = PendingIntent.getActivity(context, num.hashCode(),
                            intent2, PendingIntent.FLAG_ONE_SHOT);
                    build.setContentIntent(intentP);
                }

                else if ("system".equals(type)) {
                    // 推送系统消息

                    // 重新绑定通知
                    SharedPreferences sf = context.getSharedPreferences(
                            "push_pref", Context.MODE_PRIVATE);
                    // A system message clears BINDDEVICES so the next successful registration
                    // posts the bind again.
                    sf.edit().putBoolean("BINDDEVICES", false).commit();
                }
                else if ("promotion".equals(type)) {
                    Intent intent2 = new Intent(context,
                            MessageActivity.class);
                    PendingIntent intentP1 = PendingIntent.getActivity(context, num.hashCode(),
                            intent2, PendingIntent.FLAG_ONE_SHOT);
                    build.setContentIntent(intentP1);
                }
                Notification notification = build.build();
                NotificationManager mNotificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // Tag num with id num.hashCode(): a repeat of the same qn replaces the existing
                // notification instead of adding another.
                mNotificationManager.notify(num, num.hashCode(), notification);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        show(context, text);

    }

    @Override
    public void onNotifactionShowedResult(Context context,
                                          XGPushShowedResult notifiShowedRlt) {
    }

    @Override
    public void onNotifactionClickedResult(Context context,
                                           XGPushClickedResult message) {
    }

    private void show(Context context, String text) {
        Log.d("QQ", "收到消息:" + text);
        SetUnReadNumber(context);
    }

    /**
     * Fetches unread counts, caches them as strings in push_pref and broadcasts them to the main
     * screen.
     */
    private void SetUnReadNumber(final Context context) {
        RequestParameter parameter = RequestParameter
                .build("https://api.app.example/user/messages/unread/count");
        NetCenter.Instance(context).get(parameter,
                new ResponseHandler<String>(context) {
                    @Override
                    public String parser(String result) throws Exception {
                        Log.d("QQ", "己读未读:" + result);
                        return result;
                    }

                    @Override
                    public void onFailure(RequestParameter requestParameter, Exception e) {
                        Log.d("QQ", "己读未读 onFailure:" + e.toString());
                        super.onFailure(requestParameter, e);
                    }

                    @Override
                    public void onSuccess(RequestParameter parameter,
                                          String result) {
                        try {

                            JSONObject rootJson = new JSONObject(result);
                            // Assumes a data object is present; without it the optString calls
                            // below throw a NullPointerException, which is not caught here.
                            JSONObject dataJson = rootJson.optJSONObject("data");
                            dataJson.optString("unreadSystemMessageCount");
                            dataJson.optString("unreadQAMessageCount");

                            SharedPreferences sf = context.getSharedPreferences(
                                    "push_pref", Context.MODE_PRIVATE);
                            sf.edit().putString("unreadsystem", dataJson.optString("unreadSystemMessageCount")).commit();
                            sf.edit().putString("unreadqa", dataJson.optString("unreadQAMessageCount")).commit();

                            // parseInt throws NumberFormatException when a count is missing
                            // (optString gives ""), and that is not caught by the JSONException
                            // handler.
                            XGPushMessageReceiver.this.SendCustomMessage(context, Integer.parseInt(dataJson.optString("unreadSystemMessageCount")), Integer.parseInt(dataJson.optString("unreadQAMessageCount")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onPostRequest(RequestParameter parameter) {
                    }
                });
    }

    private void SendCustomMessage(Context context, int unreadSystem, int unreadQA) {
        // Broadcast only while the main screen is in front; otherwise the counts live only in
        // push_pref.
        if (PrimaryActivity.isForeground) {
            Intent msgIntent = new Intent(
                    "com.velnovo.laoshibang.deal_angle");

            Bundle bund = new Bundle();
            bund.putInt("system", unreadSystem);
            bund.putInt("qa", unreadQA);
            msgIntent.putExtra("msg", bund);

            context.sendBroadcast(msgIntent);

            Log.d("QQ", "SendCustomMessage:" + unreadSystem + unreadQA);
        }
    }
}
