/*
 * Holds one teacher's profile, including a nested TeacherDetails, as a mutable Serializable bean
 * whose fields are set through setters and mostly read back through getters, without checks.
 */
package com.velnovo.laoshibang.datastructure;

import java.io.Serializable;

/**
 * With no serialVersionUID declared, Java derives one from the class's shape, so adding or
 * removing fields makes copies serialized before the change unreadable.
 */
public class Teacher implements Serializable {
	private String id;
	private String name;
	private String nickName;
	private String firstName;
	private String avatar;
	private int presence;
	private int queueSize;
	private String school;
	private String professional;
	private boolean attent;
	private float rating;
	/**
	 * Serialized along with the teacher, so a non-null value must itself be Serializable or
	 * writing the Teacher fails with NotSerializableException.
	 */
	private TeacherDetails td;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getNickName() { return nickName; }
	public void setNickName(String nickName) { this.nickName = nickName; }
	public String getFirstName() { return firstName; }
	public void setFirstName(String firstName) { this.firstName = firstName; }
	public String getAvatar() { return avatar; }
	public void setAvatar(String avatar) { this.avatar = avatar; }
	public int getPresence() { return presence; }
	public void setPresence(int presence) { this.presence = presence; }
	public int getQueueSize() { return queueSize; }
	public void setQueueSize(int queueSize) { this.queueSize = queueSize; }
	public void setSchool(String school) { this.school = school; }
	public String getProfessional() { return professional; }
	public void setProfessional(String professional) { this.professional = professional; }
	public void setAttent(boolean attent) { this.attent = attent; }
	public float getRating() { return rating; }
	public void setRating(float rating) { this.rating = rating; }
	public TeacherDetails getTd() { return td; }
	public void setTd(TeacherDetails td) { this.td = td; }
}
