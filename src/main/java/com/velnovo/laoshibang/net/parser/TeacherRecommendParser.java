/*
 * Parses a recommended-teacher response into RecommendTeacher objects. It accepts the same two
 * "data" shapes and handles total the same way as the plain teacher list. The filter string given
 * at construction drops any row whose id it contains, and an absent ranking becomes 0.
 */
package com.velnovo.laoshibang.net.parser;

import android.text.TextUtils;

import com.velnovo.laoshibang.datastructure.RecommendTeacher;
import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐老师列表解析器
 */
public class TeacherRecommendParser extends BaseParser<List<RecommendTeacher>>
{

	public int total = 0;
	/**
	 * Ids to leave out, matched as substrings. Filtering is off when this is null or empty.
	 */
	String filter;

	public TeacherRecommendParser(String filter) {
		this.filter=filter;
	}

	@Override
	public List<RecommendTeacher> parse(String response) throws RemoteException,
			JSONException
	{
		ResponseError error = getError(response);
		if (error.hasError())
		{
			throw new RemoteException(error);
		}
		List<RecommendTeacher> mList = new ArrayList<RecommendTeacher>();
		try
		{
			JSONObject object = new JSONObject(response)
					.optJSONObject("data");
			JSONArray tobj;
			if (object == null)
			{
				tobj = new JSONObject(response).getJSONArray("data");
			}else
			{
				tobj = object.getJSONArray("rows");
				// total is never reset, so it keeps its previous value when "data" is a bare
				// array.
				total = object.optInt("total");
			}
			for (int i = 0; i < tobj.length(); i++)
			{
				JSONObject t = tobj.getJSONObject(i);
				// 跳过过滤串中已包含的老师
				if(!TextUtils.isEmpty(filter)){
					// contains() matches anywhere in the string. With filter "105,230", rows with
					// id "10", "05" or "23" are skipped as well.
					if(filter.contains(t.optString("id")))
						continue;
				}
				RecommendTeacher bean = new RecommendTeacher();
				bean.setId(t.optString("id"));// 老师id
				// A missing "user" or status object throws, and the beans parsed before the
				// failing row are returned.
				JSONObject user = t.getJSONObject("user");
				bean.setName(user.optString("username"));//用户名
				bean.setFirstName(user.optString("firstName"));//真实姓名
				bean.setNickName(user.optString("userLabelName"));//老师昵称
				bean.setAvatar(user.optString("portraitUrl"));// 老师头像url
				bean.setPresence(user.getJSONObject("userStatus").getJSONObject("presence").optInt("value"));//在线状态
				bean.setQueueSize(t.optInt("queueCount"));// 排队人数
				bean.setSchool(t.optString("schoolName"));// 所属学校
				bean.setProfessional(t.optString("teachSubjects"));// 主修专业
				bean.setAttent(t.optBoolean("followed"));// 是否关注
				// The default of 0 covers an absent "avgRanking", so every bean gets a rating.
				bean.setRating((float) t.optDouble("avgRanking",0));// 评分
				mList.add(bean);
			}

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return mList;
	}

}
