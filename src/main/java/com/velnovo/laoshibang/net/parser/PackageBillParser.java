/*
 * Parses a paged list of cash-flow records into PackageBill objects and stores the server's count
 * in the public total field, which callers read after parse returns. Error responses end in
 * RemoteException before any JSON is read. A JSONException during parsing is logged, and the rows
 * built before it are still returned.
 */
package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.datastructure.PackageBill;
import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageBillParser extends
        BaseParser<List<PackageBill>> {

    /**
     * This is set from "data.total" on each parse. It keeps its previous value if "data" cannot be
     * read.
     */
    public int total = 0;

    @Override
    public List<PackageBill> parse(String response) throws RemoteException,
            JSONException {
        ResponseError error = getError(response);
        if (error.hasError()) {
            throw new RemoteException(error);
        }
        List<PackageBill> mList = new ArrayList<PackageBill>();
        try {
            JSONObject object = new JSONObject(response).getJSONObject("data");
            total = object.optInt("total");
            JSONArray rows = object.optJSONArray("rows");
            // When "rows" is absent, optJSONArray yields null and this loop is skipped,
            // leaving the list empty.
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject t = rows.getJSONObject(i);
                PackageBill c = new PackageBill();
                c.setId(t.optString("id"));
                c.setTime(t.optLong("txTime"));
                c.setTitle(t.optString("remark"));
                c.setConsume(t.optInt("usedTutoringQuantity"));
                // A row without a "cashFlowType" object throws here. That ends the loop, so later
                // rows are dropped while earlier rows are kept.
                JSONObject jsonObject = t.getJSONObject("cashFlowType");
                c.setType(jsonObject.optInt("value"));
                mList.add(c);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mList;
    }
}
