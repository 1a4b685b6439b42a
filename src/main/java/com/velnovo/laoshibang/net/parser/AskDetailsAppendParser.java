/*
 * Builds a list of appended comments from data.rows after the shared error check. Each row becomes
 * one Userinfo holding its id, content and comment time, plus the label name and username from the
 * nested user object.
 */
package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.datastructure.Userinfo;
import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AskDetailsAppendParser extends BaseParser<List<Userinfo>> {
    public int total = 0;

    @Override
    public List<Userinfo> parse(String response) throws RemoteException, JSONException {
        ResponseError error = getError(response);
        if (error.hasError()) {
            throw new RemoteException(error);
        }
        List<Userinfo> lstAppend = new ArrayList<>();
        try {
            JSONObject j = new JSONObject(response);
            JSONObject t = j.optJSONObject("data");
            	            
            JSONArray row = t.optJSONArray("rows");
            	// A missing rows array gives null, which ends the loop at once, so the list comes
            	// back empty.
            	for (int i = 0; row != null && i < row.length(); i++) {
            		Userinfo user = new Userinfo();
            		JSONObject jsonuser = row.optJSONObject(i);
            		user.setId(jsonuser.optString("id"));
            		user.setContent(jsonuser.optString("content"));
            		user.setCommentTime(jsonuser.optString("commentTime"));
            		// getJSONObject throws when a row has no user object. The catch below then
            		// returns only the rows read before that one.
            		JSONObject objUser = jsonuser.getJSONObject("user");
            		user.setUserLabelName(objUser.optString("userLabelName"));
            		user.setUsername(objUser.optString("username"));
            		
            		lstAppend.add(user);
            	}
            	
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return lstAppend;
    }

}
