/*
 * Base for the response parsers. Subclasses implement parse, and most of them first call getError
 * and throw a RemoteException when it reports an error. The two static helpers pull a readable
 * message out of a failed HTTP call and open the login screen when that failure carries an invalid
 * token.
 */
package com.velnovo.laoshibang.net.parser;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;
import com.velnovo.laoshibang.ui.activity.LoginActivity;
import com.mj.ahttp.HTTPException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseParser<T> {

    public abstract T parse(String response) throws RemoteException, JSONException;

    /**
     * 返回ResponseError
     */
    protected ResponseError getError(String response) {
        ResponseError error = new ResponseError();
        // An empty or null body becomes status -1 with a fixed message, without any JSON parsing.
        if (TextUtils.isEmpty(response)) {
            error.setStatus(-1);
            error.setMessage("接口空数据");
            return error;
        }
        // This is a plain substring test, so any body whose text contains status anywhere, even
        // inside a value, is parsed as JSON here.
        if (response.contains("status")) {
            try {
                JSONObject object = new JSONObject(response);
                // optInt gives 0 when status is absent. The message is kept only when it is
                // non-empty.
                int status = object.optInt("status");
                error.setStatus(status);
                String msg = object.optString("message");
                if (!TextUtils.isEmpty(msg)) {
                    error.setMessage(msg);
                }
            } catch (JSONException e) {
                // Malformed JSON keeps the default status and puts the raw body into the message.
                error.setMessage("返回json数据错误：[" + response + "]");
            }
        } else if (response.contains("error")) {
            error.setMessage("服务器内部错误[" + response + "]");
        } else {
            // A body with neither word gets status 100 and the body itself as the message. For
            // example, the body OK yields status 100 and message OK.
            error.setStatus(100);
            error.setMessage(response);
        }
        return error;
    }

    public static String parseHTTPException(Exception e) {
        String msg = null;
        try {
            if (e instanceof HTTPException) {
                // A null message is parsed as an empty string, which throws and falls through to
                // the fallback below.
                JSONObject object = new JSONObject(e.getMessage() == null ? "" : e.getMessage());
                msg = object.optString("message");
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // When the message field is missing, empty or not JSON, the raw exception message is
        // returned instead, and that may be null.
        if (TextUtils.isEmpty(msg)) {
            msg = e.getMessage();
        }
        return msg;
    }

    /**
     * 登录凭证失效时跳转登录页
     */
    public static void startLogin(Activity activity, Exception e) {
        String msg = parseHTTPException(e);
        try {
            JSONObject object = new JSONObject(msg == null ? "" : msg);
            // Example: an exception message of {"error":"invalid_token"} has no message field, so
            // parseHTTPException returns the whole text. That text parses here and opens
            // LoginActivity, while any other error value does nothing.
            if (object.optString("error").equals("invalid_token")) {//登录凭证过期，重新登录
                Intent i = new Intent(activity, LoginActivity.class);
                activity.startActivity(i);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }
}
