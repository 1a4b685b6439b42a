/*
 * Supplies user profiles to the UserCenter base by fetching them over HTTP, while instance() keeps
 * one shared object in the inherited center field.
 */
package com.velnovo.laoshibang.util;

import android.content.Context;

import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.parser.UserParser;
import com.mj.ahttp.RequestParameter;
import com.mj.userdistributed.User;
import com.mj.userdistributed.UserCenter;

public class UserCache extends UserCenter {
	public static UserCenter instance(){
		if(center == null){
			center = new UserCache();
		}
		return center;
	}
	
	
	@Override
	public User remoteGet(String username, Context context){
		//@1、拼装出url
		String url = "http://api.service.example/query/user/"+ username; 
		try {
			//@2、发起http请求，并返回响应字符串
			String resStr =  NetCenter.Instance(context).get(RequestParameter.build(url));
		
			// The response is parsed into the app's own User type, and only the nickname and
			// avatar are copied; the username comes from the argument. Any failure in the fetch or
			// the parse is logged and gives null.
			com.velnovo.laoshibang.datastructure.User kxuser = new UserParser().parse(resStr);
			User user = new User();
			user.setNickName(kxuser.getNickName());
			user.setUserName(username);
			user.setAvatar(kxuser.getAvatar());
			return user;
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return null;
	}
}
