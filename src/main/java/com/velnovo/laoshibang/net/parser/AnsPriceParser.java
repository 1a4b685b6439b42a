/*
 * Turns a price response into a two-slot array after the shared error check. A missing data object
 * makes the JSONException reach the caller.
 */
package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;

import org.json.JSONException;
import org.json.JSONObject;

public class AnsPriceParser extends BaseParser<String[]> {

	@Override
	public String[] parse(String response) throws RemoteException, JSONException {
		ResponseError error = getError(response);
		if (error.hasError()) {
			throw new RemoteException(error);
		}
		JSONObject object = new JSONObject(response).getJSONObject("data");
		// Slot 0 holds tutoringPrice and slot 1 holds questionPrice. A key absent from data leaves
		// its slot null rather than an empty string.
		String[] prices = new String[2];
		if (object.has("tutoringPrice")) {
			prices[0] = object.optString("tutoringPrice");
		}
		if (object.has("questionPrice")) {
			prices[1] = object.optString("questionPrice");
		}
		return prices;
	}

}
