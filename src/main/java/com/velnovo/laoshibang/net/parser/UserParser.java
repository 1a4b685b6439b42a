/*
 * Builds a User from a profile response. The "user" object under "data" supplies identity and
 * contact fields, while "data" itself supplies grade, address and the outer id. A missing "data"
 * or "user" propagates a JSONException to the caller, whereas a missing grade or address is
 * printed and skipped.
 */
package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.datastructure.User;
import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ Describe 用户Json解析器
 */
public class UserParser extends BaseParser<User>
{

	@Override
	public User parse(String response) throws RemoteException,
			JSONException
	{
		ResponseError error = getError(response);
		if (error.hasError()) 
		{
			throw new RemoteException(error);
		}
		JSONObject data = new JSONObject(response).getJSONObject("data");
		JSONObject userObj = data.getJSONObject("user");
		
		User user = new User(userObj.optString("username"),
				userObj.optString("portraitUrl"));
		// Optional names are set only when their key exists; otherwise the User's values stay
		// untouched.
		if(userObj.has("nickName"))
		{
			user.setNickName(userObj.optString("nickName"));                //昵称
		}
		
		if(userObj.has("userLabelName"))
		{
			user.setLableName(userObj.optString("userLabelName"));   		//客户端显示名称
		}
		if(userObj.has("firstName"))
		{
			user.setRealName(userObj.getString("firstName"));				//真实姓名
		}
		
		try
		{
			// Both grade fields read the same object. If it is absent, the first getJSONObject
			// throws and neither field is set.
			user.setGrade(data.getJSONObject("grade").optString("name"));	//年级和类别
			user.setGradeType(data.getJSONObject("grade").optString("type"));
		}catch (JSONException e)
		{
			e.printStackTrace();
		}
		try
		{
			user.setAddress(data.getJSONObject("address").optString("address"));//地址
		}catch (JSONException e)
		{
			e.printStackTrace();
		}
		// userId comes from the nested user object and id from the enclosing data object; the two
		// are kept separately.
		user.setUserId(userObj.optString("id"));
		// optLong gives 0 when "birthday" is absent or not numeric.
		user.setBirthday(userObj.optLong("birthday"));							//生日
		user.setCell(userObj.optString("phoneNumber"));							//手机号
		user.setEmail(userObj.optString("email"));								//邮箱
		user.setId(data.optString("id"));
		return user;
	}

}
