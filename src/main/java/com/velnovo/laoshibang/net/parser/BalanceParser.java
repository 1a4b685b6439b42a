/*
 * Reads the account balance from data.points into a Balance after the shared error check. A
 * missing data object throws JSONException to the caller, and a missing points value gives NaN.
 */
package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.datastructure.Balance;
import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceParser extends BaseParser<Balance> {

	@Override
	public Balance parse(String response) throws RemoteException, JSONException {
		ResponseError error = getError(response);
		if (error.hasError()) {
			throw new RemoteException(error);
		}
		JSONObject obj = new JSONObject(response);
		JSONObject t = obj.getJSONObject("data");
		Balance balance = new Balance();
		balance.setAmount(t.optDouble("points"));
		return balance;
	}

}
