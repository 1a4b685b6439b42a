/*
 * Builds a single Question, including its answers, from the "data" object of a detail response.
 * The nested objects questionStatus, student.user, grade and subject are all required, and any
 * missing one throws JSONException to the caller. Answers come from an optional "answers" array,
 * and each answer needs a teacher.user object.
 */
package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.datastructure.Answer;
import com.velnovo.laoshibang.datastructure.Question;
import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionParser extends BaseParser<Question> {
    @Override
    public Question parse(String response) throws RemoteException,
            JSONException {
        ResponseError error = getError(response);
        if (error.hasError()) {
            throw new RemoteException(error);
        }
        Question question = new Question();
        JSONObject object = new JSONObject(response).optJSONObject("data");
        question.setNum(object.optString("questionNumber"));
        question.setPraise(object.optInt("likeCount"));
        question.setPraise(object.optBoolean("liked"));
        question.setId(object.optString("id"));
        // optString returns an empty string when "content" is missing, so trim always receives a
        // value.
        question.setContent(object.optString("content").trim());
        // The status is stored as its display name, not its numeric value.
        JSONObject questionStatus = object.getJSONObject("questionStatus");
        question.setStatus(questionStatus.optString("name"));
        question.setPic(object.optString("thumbnail"));
        question.setSubTime(object.optLong("submittedTime"));
        JSONObject student = object.getJSONObject("student");
        JSONObject user = student.getJSONObject("user");
        question.setAsker(user.optString("username"));
        question.setAskerAvatar(user.optString("portraitUrl"));
        JSONObject grade = object.getJSONObject("grade");
        question.setGrade(grade.optString("name"));
        JSONObject subject = object.getJSONObject("subject");
        question.setCourse(subject.optString("name"));

        // A missing "answers" array leaves an empty list rather than null, so the Question always
        // receives a list.
        JSONArray rows = object.optJSONArray("answers");
        List<Answer> answers = new ArrayList<Answer>();
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                Answer answer = new Answer();
                answer.setNum(row.optString("answerNumber"));
                answer.setContent(row.optString("content"));
                answer.setPic(row.optString("thumbnail"));
                answer.setPraise(row.optInt("likeCount"));
                answer.setPraise(row.optBoolean("liked"));
                answer.setAccept(row.optBoolean("accepted"));
                answer.setTime(row.optLong("answerTime"));

                // Each answer requires both the teacher and the teacher.user objects. If either is
                // absent, the whole parse throws and the answers built so far are discarded.
                JSONObject info = row.getJSONObject("teacher");
                JSONObject teacher = info.getJSONObject("user");
                answer.setName(teacher.optString("username"));
                answer.setAvatar(teacher.optString("portraitUrl"));
                answers.add(answer);
            }
        }
        question.setAnswers(answers);
        return question;
    }

}
