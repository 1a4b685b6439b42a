/*
 * Logs the raw body under the tag QQ, then builds an AskQuestionDetail from the question's topic
 * and its sel options. Unlike the other parsers, it calls getError only after finding video
 * absent, not before parsing.
 */
package com.velnovo.laoshibang.net.parser;

import android.util.Log;

import com.velnovo.laoshibang.datastructure.AskQuestionDetail;
import com.velnovo.laoshibang.net.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the topic and options from video.question; a body without a video is read as an error.
 */
public class AskQuestionDetailsParser extends BaseParser<AskQuestionDetail> {
    public int total = 0;

    @Override
    public AskQuestionDetail parse(String response) throws RemoteException, JSONException {
        Log.d("QQ", response);
        AskQuestionDetail bean = new AskQuestionDetail();
        try {
            JSONObject t = new JSONObject(response).optJSONObject("video");
            // an error body has no video: its status and message
            if (t == null) {
                // RemoteException is not a JSONException, so it passes the catch below and reaches
                // the caller whatever status getError found.
                throw new RemoteException(getError(response));
            }
            JSONObject q = t.optJSONObject("question");

            bean.setTopic(q.optString("topic"));

            JSONArray j = q.optJSONArray("sel");

            // Without a sel array the option list is never set on the bean. Each option is stored
            // through toString, so numbers become their text form.
            if (j != null) {
                List<String> selArr = new ArrayList<String>();
                for (int i = 0; i < j.length(); i++) {
                    selArr.add(j.get(i).toString());
                }
                bean.setSel(selArr);
            }

        } catch (JSONException e) {
            // A body that is not JSON ends here, and a bean with nothing set is returned.
            e.printStackTrace();
        }

        return bean;
    }

}
