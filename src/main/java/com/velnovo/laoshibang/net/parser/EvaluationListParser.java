/*
 * Turns a paged evaluation list into Evaluation entries from data.rows. It stores data.total in
 * the public total field, which callers read after parse.
 */
package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.datastructure.Evaluation;
import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvaluationListParser extends BaseParser<List<Evaluation>> {
    public int total = 0;

    @Override
    public List<Evaluation> parse(String response) throws RemoteException, JSONException {
        ResponseError error = getError(response);
        if (error.hasError()) {
            throw new RemoteException(error);
        }
        List<Evaluation> mList = new ArrayList<Evaluation>();
        try {
            // A missing data object throws inside the try, so the catch yields an empty list and
            // total keeps its old value.
            JSONObject object = new JSONObject(response).getJSONObject("data");
            total = object.optInt("total");
            JSONArray rows = object.optJSONArray("rows");
            // A missing rows array yields an empty list.
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject t = rows.getJSONObject(i);
                Evaluation e = new Evaluation();
                e.setTutorNumber(t.optString("tutorNumber"));
                e.setTeachName(t.optString("firstName"));
                // tutorTime is read as a long and becomes 0 when absent. ranked becomes false when
                // absent.
                e.setAnsTime(t.optLong("tutorTime"));
                e.setTeachHeadUrl(t.optString("portraitUrl"));
                e.setIsRank(t.optBoolean("ranked"));
                mList.add(e);
            }
        } catch (JSONException e) {
            // A row that is not an object ends the loop here, keeping the entries read before it.
            e.printStackTrace();
        }
        return mList;
    }

}
