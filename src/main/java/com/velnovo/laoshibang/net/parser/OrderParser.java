/*
 * Turns an order-creation response into an Order. A server-reported error stops the parse first.
 * Fields are then copied from the "data" object, and an empty name is filled in from the face
 * value.
 */
package com.velnovo.laoshibang.net.parser;

import android.text.TextUtils;

import com.velnovo.laoshibang.datastructure.Order;
import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderParser extends BaseParser<Order> {

    @Override
    public Order parse(String response) throws RemoteException,
            JSONException {
        ResponseError error = getError(response);
        if (error.hasError()) {
            throw new RemoteException(error);
        }
        Order order = new Order();
        try {
            // If "data" is missing, this throws JSONException. The catch below turns it into a
            // RemoteException with a fixed message, so callers see the same failure type as for a
            // server error.
            JSONObject obj = new JSONObject(response).getJSONObject("data");
            order.setId(obj.optString("orderNumber"));
            order.setName(obj.optString("orderName"));
            order.setPrice(obj.optDouble("soldPrice"));
            order.setDenomination(obj.optDouble("sellingPrice"));
            order.setIsBalancePay(obj.optBoolean("paid"));
            // The fallback name formats the denomination to two decimals, so 50 gives 充值卡50.00元.
            if (TextUtils.isEmpty(order.getName())) {
                order.setName(String.format("充值卡%1$.2f元", order.getDenomination()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RemoteException("创建订单失败");
        }
        return order;
    }

}
