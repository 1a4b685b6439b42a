/*
 * Parses the "data" array into Package objects, converting the start and expiration dates from
 * yyyy-MM-dd text through DateUtil.getTime. Server errors raise RemoteException. A JSONException
 * anywhere in the loop is logged and the packages built so far are returned, so one bad entry
 * shortens the list instead of failing the call.
 */
package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.datastructure.Package;
import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;
import com.velnovo.laoshibang.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageParser extends
		BaseParser<List<Package>> {

	@Override
	public List<Package> parse(String response) throws RemoteException,
			JSONException {
		ResponseError error = getError(response);
		if (error.hasError()) {
			throw new RemoteException(error);
		}
		List<Package> mList = new ArrayList<Package>();
		try {
			// "data" must be an array here. If it is missing or not an array, the catch below
			// returns an empty list.
			JSONArray objArray = new JSONObject(response).getJSONArray("data");
			for (int i = 0; i < objArray.length(); i++) {
				JSONObject t = objArray.getJSONObject(i);
				Package bean = new Package();
				bean.setId(t.optString("id"));
				bean.setName(t.optString("description"));
				bean.setActiveTime(DateUtil.getTime(t.optString("startDate"),
						"yyyy-MM-dd"));
				bean.setExpireTime(DateUtil.getTime(t.optString("expirationDate"),
						"yyyy-MM-dd"));
				bean.setQuantity(t.optInt("tutoringQuantity"));
				bean.setAvailableQuantity(t.optInt("availableTutoringQuantity"));
				JSONObject jsonObject = t.getJSONObject("status");
				bean.setStatus(jsonObject.optInt("value"));
				mList.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mList;
	}
}
