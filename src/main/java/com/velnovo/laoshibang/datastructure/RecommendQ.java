/*
 * Holds one recommended question: number, praise count and flag, answer status, id, text, picture,
 * submit and answer times, asker and avatar, grade, course, type and teacher. It is Serializable,
 * and every field is a String, number or boolean, so all of it is written.
 */
package com.velnovo.laoshibang.datastructure;

import java.io.Serializable;

public class RecommendQ implements Serializable {
	private String num;
	private int praise;
	private boolean praised;
	private String answerStatus;
	private String id;
	private String content;
	private String pic;
	private long subTime;
	private long answerTime;
	private String asker;
	private String askerAvatar;
	private String grade;
	private String course;
	private String type;
	private String teacher;

	public String getNum() { return num; }
	public void setNum(String num) { this.num = num; }
	public int getPraise() { return praise; }
	public void setPraise(int praise) { this.praise = praise; }
	public boolean isPraise() { return praised; }
	/**
	 * The praise setters are overloaded: setPraise(5) sets the count read by getPraise, while
	 * setPraise(false) sets the flag read by isPraise.
	 */
	public void setPraise(boolean praised) { this.praised = praised; }
	public String getAnswerStatus() { return answerStatus; }
	public void setAnswerStatus(String answerStatus) { this.answerStatus = answerStatus; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public String getPic() { return pic; }
	public void setPic(String pic) { this.pic = pic; }
	/**
	 * subTime has a setter but no getter here, while answerTime has both.
	 */
	public void setSubTime(long subTime) { this.subTime = subTime; }
	public long getAnswerTime() { return answerTime; }
	public void setAnswerTime(long answerTime) { this.answerTime = answerTime; }
	public String getAsker() { return asker; }
	public void setAsker(String asker) { this.asker = asker; }
	public String getAskerAvatar() { return askerAvatar; }
	public void setAskerAvatar(String askerAvatar) { this.askerAvatar = askerAvatar; }
	public String getGrade() { return grade; }
	public void setGrade(String grade) { this.grade = grade; }
	public String getCourse() { return course; }
	public void setCourse(String course) { this.course = course; }
	/**
	 * type has a setter but no getter here.
	 */
	public void setType(String type) { this.type = type; }
	public String getTeacher() { return teacher; }
	public void setTeacher(String teacher) { this.teacher = teacher; }
}
