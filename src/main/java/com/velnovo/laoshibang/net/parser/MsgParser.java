/*
 * Turns a Q&A message response into MessageAsk beans. A server error reported by getError becomes
 * a RemoteException; otherwise each row is copied across and the total count is left in the public
 * field.
 */
package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.datastructure.MessageAsk;
import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;
import com.velnovo.laoshibang.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Q&A messages: "data" is {"total":int,"rows":[{"id","viewed","questionNumber","content","pushTime",
 * "teacherName","portraitUrl"}]}.
 */
public class MsgParser extends BaseParser<List<MessageAsk>> {
    /**
     * Overwritten by every successful parse and read by callers afterwards; optInt leaves it 0
     * when "total" is missing.
     */
    public int total = 0;

    @Override
    public List<MessageAsk> parse(String response) throws RemoteException, JSONException {
        ResponseError error = getError(response);
        if (error.hasError()) {
            throw new RemoteException(error);
        }
        List<MessageAsk> mList = new ArrayList<MessageAsk>();
        // A missing "data" or "rows" throws JSONException, while missing row fields fall back to
        // opt defaults: "" for strings, false for viewed and 0 for pushTime.
        JSONObject object = new JSONObject(response).getJSONObject("data");
        JSONArray rows = object.getJSONArray("rows");
        total = object.optInt("total");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject t = rows.getJSONObject(i);
            MessageAsk bean = new MessageAsk();
            bean.setId(t.optString("id"));
            bean.setbViewed(t.optBoolean("viewed"));
            bean.setQuestionNumber(t.optString("questionNumber"));
            bean.setContent(t.optString("content"));
            bean.setContentTime(DateUtil.parseSpaceTime(t.optLong("pushTime"), System.currentTimeMillis()));
            bean.setUsername(t.optString("teacherName"));
            bean.setImageUrl(t.optString("portraitUrl"));
            mList.add(bean);
        }
        return mList;
    }
}
