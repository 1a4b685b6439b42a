/*
 * Parses a teacher-list response into Teacher objects. "data" may be either an object with "rows"
 * and "total" or a bare array. Each row's own fields and its nested "user" object fill one
 * Teacher, and the paged total is exposed through the public field.
 */
package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.datastructure.Teacher;
import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 老师列表解析器
 */
public class TeacherParser extends BaseParser<List<Teacher>>
{

	/**
	 * Set only when "data" is an object. It is not reset per call, so an array-shaped response
	 * leaves the previous value in place.
	 */
	public int total = 0;

	@Override
	public List<Teacher> parse(String response) throws RemoteException,
			JSONException
	{
		ResponseError error = getError(response);
		if (error.hasError())
		{
			throw new RemoteException(error);
		}
		List<Teacher> mList = new ArrayList<Teacher>();
		try
		{
			JSONObject object = new JSONObject(response)
					.optJSONObject("data");
			JSONArray tobj;
			// optJSONObject returns null when "data" is an array, and that selects the bare-array
			// path.
			if (object == null)
			{
				tobj = new JSONObject(response).getJSONArray("data");
			}else
			{
				tobj = object.getJSONArray("rows");
				total = object.optInt("total");
			}
			for (int i = 0; i < tobj.length(); i++)
			{
				JSONObject t = tobj.getJSONObject(i);
				Teacher bean = new Teacher();
				bean.setId(t.optString("id"));// 老师id
				// A row without "user", "userStatus" or "presence" throws. The catch keeps the
				// teachers added before that row and drops the rest.
				JSONObject user = t.getJSONObject("user");
				bean.setFirstName(user.optString("firstName"));//真实姓名
				bean.setName(user.optString("username"));//用户名
				bean.setNickName(user.optString("userLabelName"));//老师昵称
				bean.setAvatar(user.optString("portraitUrl"));// 老师头像url
				bean.setPresence(user.getJSONObject("userStatus").getJSONObject("presence").optInt("value"));//在线状态

				bean.setQueueSize(t.optInt("queueCount"));// 排队人数
				bean.setSchool(t.optString("schoolName"));// 所属学校
				bean.setProfessional(t.optString("teachSubjects"));// 主修专业
				bean.setAttent(t.optBoolean("followed"));// 是否关注
				// Without "avgRanking" the rating is left unset rather than given 0.
				if (t.has("avgRanking"))
				{
					bean.setRating((float) t.optDouble("avgRanking"));// 评分
				}
				mList.add(bean);
			}

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return mList;
	}

}
