/*
 * Parses a page of real-time questions into RealTimeAnswer objects and stores the count in the
 * public total field. Each row needs the grade, subject and questionStatus objects, and up to
 * three photo URLs are collected. The acceptAnswer block is optional; when present it supplies the
 * timing, viewed, rating and teacher fields. A JSONException from a required object propagates to
 * the caller.
 */
package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.datastructure.RealTimeAnswer;
import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealTimeAnsParser extends BaseParser<List<RealTimeAnswer>> {

	public int total = 0;

	@Override
	public List<RealTimeAnswer> parse(String response) throws RemoteException,
			JSONException {
		ResponseError error = getError(response);
		if (error.hasError()) {
			throw new RemoteException(error);
		}
		List<RealTimeAnswer> mList = new ArrayList<RealTimeAnswer>();
		JSONObject data = new JSONObject(response).getJSONObject("data");
		total = data.optInt("total");
		JSONArray rows = data.getJSONArray("rows");
		for (int i = 0; i < rows.length(); i++) {
			JSONObject json = rows.getJSONObject(i);
			RealTimeAnswer ra = new RealTimeAnswer();
			ArrayList<String> ask_url = new ArrayList<String>();
			// The class label is the grade name followed directly by the subject name with no
			// separator, so the names "7" and "Math" give "7Math".
			ra.setClass_sub(json.getJSONObject("grade").optString("name")
					+ json.getJSONObject("subject").optString("name"));
			try {
				// Photos are added in the order questionPhoto, questionPhoto1, questionPhoto2, and
				// only for keys that are present. The list therefore holds zero to three URLs and
				// is set even when it is empty.
				if (json.has("questionPhoto")) {
					ask_url.add(json.optString("questionPhoto"));
				}
				if (json.has("questionPhoto1")) {
					ask_url.add(json.optString("questionPhoto1"));
				}
				if (json.has("questionPhoto2")) {
					ask_url.add(json.optString("questionPhoto2"));
				}
				ra.setAsk_url(ask_url);
			} catch (Exception e) {

			}
			ra.setAsk_sound(json.optString("questionSoundRecord"));// 问题录音
			ra.setSoundSeconds(json.optString("questionSoundSeconds"));// 问题录音秒数
			ra.setIsResolver(json.getJSONObject("questionStatus").optString(
					"name"));
			ra.setResolverstatus(json.getJSONObject("questionStatus").optInt(
					"value"));
			ra.setSubmittedTime(json.optLong("submittedTime"));// 提交时间
			ra.setQuestionNumber(json.optString("questionNumber"));
			// Without acceptAnswer, every answer-related setter is skipped, so those fields keep
			// whatever values a new RealTimeAnswer starts with.
			JSONObject acceptAnswer = json.optJSONObject("acceptAnswer");
			if (acceptAnswer != null) {
				ra.setIsRank(acceptAnswer.optBoolean("ranked"));// 是否可以对我的答案进行评分
				ra.setInitialTime(acceptAnswer.optLong("initialTime"));
				ra.setStartTime(acceptAnswer.optLong("startTime"));
				ra.setEndTime(acceptAnswer.optLong("endTime"));
				ra.setAnswer_time(acceptAnswer.optLong("answerTime"));// 答案时间
				ra.setTutorTime(acceptAnswer.optLong("tutorTime"));
				ra.setIsViewed(acceptAnswer.optBoolean("viewed"));
				ra.setAnswerNumber(acceptAnswer.optString("answerNumber"));
				JSONObject teacher = acceptAnswer.getJSONObject("teacher");
				ra.setTeacherId(teacher.optInt("id"));
				ra.setTeacher_head_url(teacher.getJSONObject("user").optString(
						"portraitUrl"));
				ra.setTeacher_name(teacher.getJSONObject("user").optString(
						"userLabelName"));
			}
			mList.add(ra);
		}
		return mList;
	}

}
