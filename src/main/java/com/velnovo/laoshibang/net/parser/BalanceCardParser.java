/*
 * Lists balance cards from the top-level data array after the shared error check. Each element
 * becomes one BalanceCard with its id, face value and sale price.
 */
package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.datastructure.BalanceCard;
import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceCardParser extends BaseParser<List<BalanceCard>> {

	@Override
	public List<BalanceCard> parse(String response) throws RemoteException,
			JSONException {
		ResponseError error = getError(response);
		if (error.hasError()) {
			throw new RemoteException(error);
		}
		List<BalanceCard> mList = new ArrayList<BalanceCard>();
		try {
			JSONObject obj = new JSONObject(response);
			JSONArray tobj = obj.optJSONArray("data");
			// A missing "data" array gives null here and an empty list.
			for (int i = 0; tobj != null && i < tobj.length(); i++) {
				JSONObject t = tobj.getJSONObject(i);

				BalanceCard c = new BalanceCard();
				c.setId(t.optString("id"));
				// optDouble yields NaN when cardParValue or cardSalePrice is missing or not
				// numeric, so callers see NaN rather than zero.
				c.setDenomination(t.optDouble("cardParValue"));
				c.setPrice(t.optDouble("cardSalePrice"));
				mList.add(c);
			}
		} catch (JSONException e) {
			// A non-object element lands here, and the list keeps only the cards read before it.
			e.printStackTrace();
		}
		return mList;
	}

}
