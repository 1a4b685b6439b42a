/*
 * Fills one AskDetail from a question detail response: the asking student, grade, subject, photos,
 * voice record, times and status, then the first answer and its teacher if there is one. Most
 * reads use opt methods, so absent fields become empty strings or zero. The getJSONObject calls on
 * the answer side throw instead, and the catch then returns the bean with whatever was set before
 * the failure.
 */
package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.datastructure.AskDetail;
import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AskDetailsParser extends BaseParser<AskDetail> {
    public int total = 0;

    @Override
    public AskDetail parse(String response) throws RemoteException, JSONException {
        ResponseError error = getError(response);
        if (error.hasError()) {
            throw new RemoteException(error);
        }
        AskDetail bean = new AskDetail();
        try {
            JSONObject t = new JSONObject(response).optJSONObject("data");
            
            JSONObject student = t.optJSONObject("student");
            JSONObject user = student.optJSONObject("user");
            bean.setPortraitUrl(user.optString("portraitUrl"));//头像
            bean.setUserLabelName(user.optString("userLabelName"));//名字
            
            JSONObject grade = t.optJSONObject("grade");
            bean.setGrade(grade.optString("name"));//年级
            JSONObject schoolLevel = grade.optJSONObject("schoolLevel");
            // A grade without a schoolLevel object falls back to the grade's own name, so both
            // fields then hold the same text.
            bean.setSchoolLevel(schoolLevel != null ? schoolLevel.optString("name") : grade.optString("name"));//级别
            
            JSONObject subject = t.optJSONObject("subject");
            bean.setSubject(subject.optString("name"));//科目
            
			bean.setQuestionPhoto(t.optString("questionPhoto")); // 问题图片1
			bean.setQuestionPhoto2(t.optString("questionPhoto2")); // 问题图片2
			bean.setQuestionPhoto3(t.optString("questionPhoto3")); // 问题图片3
			
			bean.setQuestionSoundRecord(t.optString("questionSoundRecord")); // 语音URL
			bean.setQuestionSoundSeconds(t.optString("questionSoundSeconds")); // 语音时长
			
			// optLong gives 0 when submittedTime is absent or not a number.
			bean.setSubmittedTime(t.optLong("submittedTime"));//提问时间
			bean.setLastAnsweredTime(t.optString("lastAnsweredTime"));//回答时间
			
			JSONObject questionStatus = t.optJSONObject("questionStatus");
			bean.setQsName(questionStatus.optString("name"));//状态名
			bean.setQsValue(questionStatus.optInt("value"));//状态值
			
			// The reject reason is read only for status value 4. For any other status it is never
			// set here.
			if(questionStatus.optInt("value") == 4)//已驳回
			{
				JSONObject rejectReason = t.optJSONObject("rejectReasonType");
				bean.setRejectReason(rejectReason.optString("longMessage"));//长消息
			}

            JSONArray answers = t.optJSONArray("answers");
            // Only the first entry of answers is read and later answers are ignored. An empty
            // array marks the bean as having no answer.
            if(answers.length()>0)
            {
            	bean.setAnyAnswer(true);
            	JSONObject objAnswer = answers.getJSONObject(0);
            	JSONObject teacher = objAnswer.getJSONObject("teacher");
            	JSONObject teacher_user = teacher.getJSONObject("user");
            	bean.setPortraitUrl_teacher(teacher_user.optString("portraitUrl"));//老师头像
            	bean.setUserLabelName_teacher(teacher_user.optString("userLabelName"));
            	bean.setFirstName_teacher(teacher_user.optString("firstName"));
            	bean.setUserName_teacher(teacher_user.optString("username"));
            	
            	bean.setIsComplained(objAnswer.optBoolean("complained"));//是否已申诉
            	
            	bean.setAnswerNumber(objAnswer.optString("answerNumber"));
            	
            	bean.setAnswerPhoto(objAnswer.optString("answerPhoto")); // 回答
            	bean.setAnswercontent(objAnswer.optString("content"));
            	
            	bean.setAnswerTime(objAnswer.optString("answerTime"));
            	bean.setComplaintReason(objAnswer.optString("complaintReason")); // 申诉
            	bean.setComplaintConfirmRemark(objAnswer.optString("complaintConfirmRemark")); // 驳回申诉理由
                // complaintConfirmed becomes the text true or false when the key exists and an
                // empty string when it does not, so callers get three distinct values.
                if (objAnswer.has("complaintConfirmed")) {
                    bean.setComplaintConfirmed(String.valueOf(objAnswer.optBoolean("complaintConfirmed")));
                } else {
                    bean.setComplaintConfirmed("");
                }
            }
            else 
            {
            	bean.setAnyAnswer(false);
            }



        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bean;
    }

}
