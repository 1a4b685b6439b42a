/*
 * Call attachment carrying a requester, a question number and an Action, converted to and from a
 * small JSON object. toJson writes the action as its ordinal under type and the requester under
 * the key request, and parse reads those same keys back. Reordering the Action constants therefore
 * changes what stored or sent values mean.
 */
package com.zalletix.xmpp.qa;

import org.json.JSONException;
import org.json.JSONObject;

public class Call extends Attach {

    public enum Action {
        request,
        cancel,
        reject,
        missing,
        finish
    }

    String requester;
    String questionNum;
    Action action;

    public Call(Action action) {
        type = Type.call;
        this.action = action;
    }

    public String getRequester() {
        return requester;
    }

    public void setRequester(String requester) {
        this.requester = requester;
    }

    public Action getAction() {
        return action;
    }

    public String getQuestionNum() {
        return questionNum;
    }

    public void setQuestionNum(String questionNum) {
        this.questionNum = questionNum;
    }

    public String toJson() {
        StringBuffer json = new StringBuffer();
        // Hand-built JSON with no escaping, so quotes in requester, questionNum or id corrupt the
        // output. The type written is the action ordinal.
        json.append("{\"request\":\"").append(requester).append("\",\"questionNum\":\"").append(questionNum).append("\",\"type\":").append(action.ordinal()).append(",\"id\":\"").append(id).append("\"}");
        return json.toString();
    }

    public static Call parse(String json) {
        Call c = null;
        try {
            JSONObject object = new JSONObject(json);
            // A missing type gives 0, which is request, while an out-of-range value throws
            // ArrayIndexOutOfBoundsException, which the catch does not cover. Missing strings
            // become empty, and malformed JSON returns null.
            c = new Call(Action.values()[object.optInt("type")]);
            c.questionNum = object.optString("questionNum");
            c.requester = object.optString("request");
            c.id = object.optString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return c;
    }

}
