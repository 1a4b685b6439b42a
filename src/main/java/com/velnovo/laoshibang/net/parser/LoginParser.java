/*
 * Reads access_token and username from the top level of a login response into a two-slot array,
 * with the token at index 0 and the username at index 1.
 */
package com.velnovo.laoshibang.net.parser;

import android.text.TextUtils;

import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginParser extends BaseParser<String[]> {

	@Override
	public String[] parse(String response) throws RemoteException,
			JSONException {
		ResponseError error = getError(response);
		if (error.hasError()) {
			throw new RemoteException(error);
		}
		String[] v = new String[2];
		try {
			JSONObject js = new JSONObject(response);
			v[0] = js.optString("access_token");
			v[1] = js.optString("username");
		} catch (JSONException e) {
			e.printStackTrace();
			throw new RemoteException("登录失败");
		}
		// Only the token is required. An empty or missing token throws, while an empty username
		// passes through as an empty string.
		if (TextUtils.isEmpty(v[0])) {
			throw new RemoteException("登录失败");
		}
		return v;
	}

}
