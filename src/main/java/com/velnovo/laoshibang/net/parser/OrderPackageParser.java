/*
 * Lists order packages from the top-level data array after the shared error check. It copies each
 * package's id, name, face value, sale price and tutoring quantity.
 */
package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.datastructure.OrderPackage;
import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderPackageParser extends BaseParser<List<OrderPackage>> {

    @Override
    public List<OrderPackage> parse(String response) throws RemoteException, JSONException {
        ResponseError error = getError(response);
        if (error.hasError()) {
            throw new RemoteException(error);
        }
        List<OrderPackage> mList = new ArrayList<OrderPackage>();
        try {
            JSONObject obj = new JSONObject(response);
            // getJSONArray throws when data is missing or not an array, and the catch below then
            // returns an empty list.
            JSONArray objArray = obj.getJSONArray("data");
            for (int i = 0; i < objArray.length(); i++) {
                JSONObject t = objArray.getJSONObject(i);
                OrderPackage bean = new OrderPackage();
                bean.setId(t.optString("id"));
                bean.setName(t.optString("name"));
                bean.setDenomination(t.optDouble("parValue"));
                bean.setPrice(t.optDouble("salePrice"));
                // Missing numbers become NaN for the two prices, through optDouble, and 0 for the
                // quantity, through optInt.
                bean.setQuantity(t.optInt("tutoringQuantity"));
                mList.add(bean);
            }
        } catch (JSONException e) {
            // A non-object element stops the loop here, so only the packages read before it are
            // returned.
            e.printStackTrace();
        }
        return mList;
    }

}
