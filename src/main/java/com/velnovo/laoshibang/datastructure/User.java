/*
 * Holds a user's profile as a mutable bean. userName and avatar come only from the constructor and
 * have no setters, so they stay fixed. The other fields start as null or 0 and are filled in
 * through setters.
 */
package com.velnovo.laoshibang.datastructure;

public class User {
	private String userName;
	private String avatar;
	private String nickName;
	private String lableName;
	private String realName;
	private String grade;
	private String gradeType;
	private String address;
	private String userId;
	/**
	 * A long that stays 0 until setBirthday is called; the code gives it no unit.
	 */
	private long birthday;
	private String cell;
	private String email;
	private String id;

	/**
	 * Stores both arguments as given, null included; as the only constructor, it means every User
	 * starts with a name and an avatar slot.
	 */
	public User(String userName, String avatar) {
		this.userName = userName;
		this.avatar = avatar;
	}

	public String getUserName() { return userName; }
	public String getAvatar() { return avatar; }
	public String getNickName() { return nickName; }
	public void setNickName(String nickName) { this.nickName = nickName; }
	public String getLableName() { return lableName; }
	public void setLableName(String lableName) { this.lableName = lableName; }
	public String getRealName() { return realName; }
	public void setRealName(String realName) { this.realName = realName; }
	public String getGrade() { return grade; }
	public void setGrade(String grade) { this.grade = grade; }
	public String getGradeType() { return gradeType; }
	public void setGradeType(String gradeType) { this.gradeType = gradeType; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }
	public long getBirthday() { return birthday; }
	public void setBirthday(long birthday) { this.birthday = birthday; }
	public String getCell() { return cell; }
	public void setCell(String cell) { this.cell = cell; }
	public void setEmail(String email) { this.email = email; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
}
