/*
 * Parses one page of comments into Comment objects and stores the server's count in the public
 * total field. This method has no catch, so a missing "rows" array or a row without a "user"
 * object propagates as JSONException to the caller and no list is returned.
 */
package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.datastructure.Comment;
import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionCommentParser extends
        BaseParser<List<Comment>> {

    /**
     * This is updated before the rows are read, so it reflects the latest response even if row
     * parsing then throws.
     */
    public int total = 0;

    @Override
    public List<Comment> parse(String response) throws RemoteException,
            JSONException {
        ResponseError error = getError(response);
        if (error.hasError()) {
            throw new RemoteException(error);
        }
        List<Comment> mList = new ArrayList<Comment>();
        JSONObject object = new JSONObject(response).optJSONObject("data");
        total = object.optInt("total");
        JSONArray rows = object.getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            Comment bean = new Comment();
            JSONObject user = row.getJSONObject("user");
            bean.setName(user.optString("username"));
            bean.setAvatar(user.optString("portraitUrl"));
            bean.setId(row.optString("id"));
            bean.setPraise(row.optInt("likeCount"));
            // The like count and the liked flag both go through setPraise, using its int and
            // boolean overloads.
            bean.setPraise(row.optBoolean("liked"));
            bean.setContent(row.optString("content").trim());
            bean.setTime(row.optLong("commentTime"));
            bean.setReply(row.optString("replyTo"));
            mList.add(bean);
        }

        return mList;
    }

}
