/*
 * Reads the showRank flag from "data" and returns false when the key is absent. A missing "data"
 * object, or a value that getBoolean cannot convert, throws JSONException.
 */
package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingParser extends BaseParser<Boolean> {

	@Override
	public Boolean parse(String response) throws RemoteException, JSONException {
		ResponseError error = getError(response);
		if (error.hasError()) {
			throw new RemoteException(error);
		}
		JSONObject data = new JSONObject(response).getJSONObject("data");
		Boolean showRank = false;
		if (data.has("showRank")) {
			showRank = data.getBoolean("showRank");
		}
		return showRank;
	}

}
