package com.mj.userdistributed;

/**
 * A chat user as cached by UserCenter: id, login name, nickname and avatar URL.
 */
public class User {
	/**
	 * All fields start null and no setter checks its argument, so any of them may stay null.
	 */
	private String id, userName, nickName, avatar;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
}
