/*
 * Turns a system message response into SysMessage entries and accepts two shapes: a paged data
 * object with rows and total, or a bare data array. Each element's fields are copied as they are,
 * except pushTime, which is passed to DateUtil.parseSpaceTime together with the current time.
 */
package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.datastructure.SysMessage;
import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;
import com.velnovo.laoshibang.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgSysParser extends BaseParser<List<SysMessage>> {
    public int total = 0;

    @Override
    public List<SysMessage> parse(String response) throws RemoteException, JSONException {
        ResponseError error = getError(response);
        if (error.hasError()) {
            throw new RemoteException(error);
        }
        List<SysMessage> mList = new ArrayList<SysMessage>();
        try {
        	JSONObject j = new JSONObject(response);
            JSONObject object = j.optJSONObject("data");
            JSONArray tobj;
            // optJSONObject returns null both when data is an array and when it is missing. The
            // array case reads data again as an array; a missing data makes getJSONArray throw
            // into the catch, giving an empty list.
            if (object == null) {
                object = new JSONObject(response);
                tobj = object.getJSONArray("data");
            } else {
                tobj = object.getJSONArray("rows");
                // total changes only for the paged shape. With a bare array it keeps its previous
                // value.
                total = object.optInt("total");
            }
            for (int i = 0; i < tobj.length(); i++) {
                JSONObject t = tobj.getJSONObject(i);
                
                SysMessage bean = new SysMessage();
                bean.setId(t.optString("id"));
                bean.setbViewed(t.optString("viewed"));
                bean.setShowTitle(t.optString("showTitle"));
                bean.setShowContent(t.optString("showContent"));
                bean.setComment(t.optString("comment"));
                bean.setCcid(t.optString("ccid"));
                bean.setItemid(t.optString("itemId"));
                bean.setMessageType(t.optString("messageType"));
                bean.setPushTime(DateUtil.parseSpaceTime(t.optLong("pushTime"), System.currentTimeMillis()));

                bean.setTutorNumber(t.optString("tutorNumber"));
                // giftMessage defaults to false and giftTutoringLength to 0 when absent.
                bean.setGiftMessage(t.optBoolean("giftMessage",false));
                bean.setGiftTutoringLength(t.optInt("giftTutoringLength"));

				// The questionNumber value is stored through setMsgid.
				bean.setMsgid(t.optString("questionNumber"));
				
				bean.setUrl(t.optString("url"));
				
                mList.add(bean);
            }
        } catch (JSONException e) {
            // A failure on one element stops the loop, and the list keeps the messages read before
            // it.
            e.printStackTrace();
        }

        return mList;
    }

}
