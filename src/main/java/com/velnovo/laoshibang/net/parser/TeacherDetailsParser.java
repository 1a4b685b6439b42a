/*
 * Turns a teacher-detail response into a list holding one Teacher, with a TeacherDetails attached
 * that carries the extended profile. After getError rules out a server error, the "data" object
 * fills the Teacher's list-style fields. Its nested "user" object fills both the Teacher and the
 * TeacherDetails. When their key is absent, most TeacherDetails fields fall back to 0, "0" or
 * fixed placeholder text. A JSONException raised while reading the required objects is caught and
 * printed, and the list then comes back empty.
 */
package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.datastructure.Teacher;
import com.velnovo.laoshibang.datastructure.TeacherDetails;
import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ Describe: 老师详情解析器
 */
public class TeacherDetailsParser extends BaseParser<List<Teacher>>
{

	@Override
	public List<Teacher> parse(String response) throws RemoteException,
			JSONException
	{
		// A reported error stops parsing here, and the caller receives it wrapped in a
		// RemoteException.
		ResponseError error = getError(response);
		if (error.hasError()) 
		{
			throw new RemoteException(error);
		}
		List<Teacher> mList = new ArrayList<Teacher>();
		Teacher bean = new Teacher();
		TeacherDetails td=new TeacherDetails();
		try
		{
			JSONObject object = new JSONObject(response);
			if (object != null)
			{
				JSONObject tobj = object.getJSONObject("data");
				if (tobj != null)
				{
					bean.setId(tobj.optString("id"));// 老师id
					// getJSONObject throws when "user" is absent, and below when "userStatus" or
					// "presence" is absent. Control then jumps to the catch and skips the add at
					// the end, so the caller gets an empty list.
					JSONObject user = tobj.getJSONObject("user");
					if (user != null)
					{
						bean.setName(user.optString("username"));//用户名
						bean.setNickName(user.optString("userLabelName"));//老师昵称
						bean.setAvatar(user.optString("portraitUrl"));// 老师头像url
						//在线状态
						bean.setPresence(user.getJSONObject("userStatus").getJSONObject("presence").optInt("value"));

						
						//td详情
						td.setName(user.optString("firstName"));//真实姓名
						// td gets its own copy of the label, avatar and presence. Its name comes
						// from "firstName", whereas the Teacher's name comes from "username".
						td.setNickName(user.optString("userLabelName"));
						td.setAvatar(user.optString("portraitUrl"));// 老师头像url
						//在线状态
						td.setPresence(user.getJSONObject("userStatus").getJSONObject("presence").optInt("value"));
						
					}
					bean.setQueueSize(tobj.optInt("queueCount"));// 排队人数
					bean.setSchool(tobj.optString("schoolName"));// 所属学校

					
					bean.setProfessional(tobj.optString("teachSubjects"));// 主修专业
					
					bean.setAttent(tobj.optBoolean("followed"));// 是否关注
					// An absent "avgRanking" yields a float rating of 0. The same key is also kept
					// as text in td below.
					if (tobj.has("avgRanking"))
					{
						bean.setRating((float) tobj.optDouble("avgRanking"));// 评分
					}
					else
					{
						bean.setRating(Float.valueOf("0"));
					}
					
					if (tobj.has("queueCount"))
					{
						td.setQueueCount(tobj.optInt("queueCount"));// 排队人数
					}
					else
					{
						td.setQueueCount(0);
					}
					//教授课程
					if (tobj.has("teachSubjects"))
					{
						td.setTeachSubjects(tobj.optString("teachSubjects"));
					}
					else
					{
						td.setTeachSubjects("0");
					}
					//咨询好评数
					if (tobj.has("tutorGoodCount"))
					{
						td.setTutorGoodCount(tobj.optInt("tutorGoodCount"));
					}
					else
					{
						td.setTutorGoodCount(0);
					}
					//问答好评数目
					if (tobj.has("answerGoodCount"))
					{
						td.setAnswerGoodCount(tobj.optInt("answerGoodCount"));
					}
					else
					{
						td.setAnswerGoodCount(0);
					}
					//总回答数
					if (tobj.has("answeredCount"))
					{
						// answeredCount, tutorCount, followedCount, avgRanking and
						// recommendedCount are stored as strings. A value of 12 becomes "12", and
						// an absent key becomes "0".
						td.setAnsweredCount(tobj.optString("answeredCount"));
					}
					else
					{
						td.setAnsweredCount("0");
					}
					//总咨询量
					if (tobj.has("tutorCount"))
					{
						td.setTutorCount(tobj.optString("tutorCount"));// 总咨询量
					}
					else
					{
						td.setTutorCount("0");
					}
					//粉丝人数
					if (tobj.has("followedCount"))
					{
						td.setFollowedCount(tobj.optString("followedCount"));
					}
					else
					{
						td.setFollowedCount("0");
					}
					//综合评分
					if (tobj.has("avgRanking"))
					{
						td.setAvgRanking(tobj.optString("avgRanking"));
					}
					else
					{
						td.setAvgRanking("0");
					}
					
					if (tobj.has("recommendedCount"))
					{
						td.setRecommend(tobj.optString("recommendedCount"));
					}
					else
					{
						td.setRecommend("0");
					}
					// There is no else branch, so without "followed" the follow flag of td is not
					// set here.
					if (tobj.has("followed"))  //关注
					{
						td.setIsFollowed(tobj.optBoolean("followed"));
					}
					if (tobj.has("teachingExperience"))
					{
						td.setExperience(tobj.optString("teachingExperience"));
					}
					else
					{
						// Absent teaching text fields get fixed placeholder text rather than an
						// empty string.
						td.setExperience("经验丰富");
					}
					if (tobj.has("teachingCharacteristics"))
					{
						td.setCharacteristic(tobj.optString("teachingCharacteristics"));//教学特点
					}
					else
					{
						td.setCharacteristic("幽默风趣");
					}
					if (tobj.has("teachingHonors"))
					{
						td.setHonor(tobj.optString("teachingHonors"));
					}
					else
					{
						td.setHonor("特级教师");
					}
				}
				// Reached only when "data" and "user" parsed without throwing. A non-empty result
				// therefore always holds exactly one Teacher with td set.
				bean.setTd(td);
				mList.add(bean);
			}
		} catch (JSONException e)
		{
			// Malformed JSON inside the try block is printed and swallowed, so the method returns
			// the list as it stands, which is empty at that point.
			e.printStackTrace();
		}
		return mList;
	}

}
