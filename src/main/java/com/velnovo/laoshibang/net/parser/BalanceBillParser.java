/*
 * Turns a paged bill response into BalanceBill entries. It records data.total in the public total
 * field, which the caller reads after parse.
 */
package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.datastructure.BalanceBill;
import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceBillParser extends BaseParser<List<BalanceBill>> {
	public int total = 0;

	@Override
	public List<BalanceBill> parse(String response) throws RemoteException,
			JSONException {
		ResponseError error = getError(response);
		if (error.hasError()) {
			throw new RemoteException(error);
		}
		List<BalanceBill> mList = new ArrayList<BalanceBill>();
		try {
			JSONObject t = new JSONObject(response).getJSONObject("data");
			// total is set before the rows are read, so it keeps the server count even when a
			// later row fails. A missing data object leaves it at its previous value.
			total = t.optInt("total");
			JSONArray tobj = t.optJSONArray("rows");
			for (int i = 0; tobj != null && i < tobj.length(); i++) {
				t = tobj.getJSONObject(i);

				BalanceBill c = new BalanceBill();
				c.setId(t.optString("id"));
				c.setTime(t.optLong("txTime"));
				c.setTitle(t.optString("remark"));
				c.setConsume(t.optDouble("points"));
				// A row without cashFlowType throws here. The catch then returns the rows added so
				// far and drops that row and every one after it.
				JSONObject cas = t.getJSONObject("cashFlowType");
				c.setType(cas.optInt("value"));
				mList.add(c);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mList;
	}

}
