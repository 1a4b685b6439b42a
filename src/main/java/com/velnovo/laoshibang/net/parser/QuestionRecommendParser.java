/*
 * Parses a page of recommended questions into RecommendQ objects and stores the count in the
 * public total field. Each row needs the questionStatus, student.user, grade, subject and
 * answerType objects, or the whole call throws JSONException. The accepted answer's teacher name
 * is optional: if it is missing, the error is caught for that row, a fixed placeholder is used,
 * and the row is still kept.
 */
package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.datastructure.RecommendQ;
import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionRecommendParser extends
        BaseParser<List<RecommendQ>> {
    /**
     * This is set before the rows are parsed, so a later failure in the loop leaves it updated
     * even though no list is returned.
     */
    public int total = 0;

    @Override
    public List<RecommendQ> parse(String response) throws RemoteException,
            JSONException {
        ResponseError error = getError(response);
        if (error.hasError()) {
            throw new RemoteException(error);
        }
        List<RecommendQ> mList = new ArrayList<RecommendQ>();
        JSONObject object = new JSONObject(response).optJSONObject("data");
        total = object.optInt("total");
        JSONArray rows = object.getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            RecommendQ bean = new RecommendQ();
            bean.setNum(row.optString("questionNumber"));
            bean.setPraise(row.optInt("likeCount"));
            bean.setPraise(row.optBoolean("liked"));
            JSONObject questionStatus = row.getJSONObject("questionStatus");
            bean.setAnswerStatus(questionStatus.optString("name"));
            bean.setId(row.optString("id"));
            bean.setContent(row.optString("content").trim());
            bean.setPic(row.optString("thumbnail"));
            bean.setSubTime(row.optLong("submittedTime"));
            // optLong yields 0 when the submitted or last-answered time is missing.
            bean.setAnswerTime(row.optLong("lastAnsweredTime"));
            JSONObject student = row.getJSONObject("student");
            JSONObject user = student.getJSONObject("user");
            bean.setAsker(user.optString("username"));
            bean.setAskerAvatar(user.optString("portraitUrl"));
            JSONObject grade = row.getJSONObject("grade");
            bean.setGrade(grade.optString("name"));
            JSONObject subject = row.getJSONObject("subject");
            bean.setCourse(subject.optString("name"));
            JSONObject answerType = row.getJSONObject("answerType");
            bean.setType(answerType.optString("name"));
            // A break anywhere in the acceptAnswer.teacher.user chain throws inside this try. Only
            // this row's teacher name falls back, and the stack trace is still printed.
            try {
                JSONObject acceptAnswer = row.getJSONObject("acceptAnswer");
                JSONObject acceptTeacher = acceptAnswer.getJSONObject("teacher");
                JSONObject acceptUser = acceptTeacher.getJSONObject("user");
                bean.setTeacher(acceptUser.optString("username"));
            } catch (JSONException e) {
                bean.setTeacher("暂无信息");
                e.printStackTrace();
            }
            mList.add(bean);
        }

        return mList;
    }
}
