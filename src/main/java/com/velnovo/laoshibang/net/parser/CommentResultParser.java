/*
 * Returns the data field of a successful response as a string. It throws RemoteException with the
 * same fixed failure text that LoginParser uses when the body is not JSON or data is empty.
 */
package com.velnovo.laoshibang.net.parser;

import android.text.TextUtils;

import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentResultParser extends BaseParser<String> {

    @Override
    public String parse(String response) throws RemoteException, JSONException {
        ResponseError error = getError(response);
        if (error.hasError()) {
            throw new RemoteException(error);
        }
        String token;
        try {
            JSONObject object = new JSONObject(response);
            // optString turns a non-string data value into its text form and gives an empty string
            // when data is absent; the check below rejects that empty string.
            token = object.optString("data");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RemoteException("登录失败");
        }
        if (TextUtils.isEmpty(token)) {
            throw new RemoteException("登录失败");
        }
        return token;
    }

}
