/*
 * Holds a question with its number, praise count and flag, id, text, status, picture, submit time,
 * asker, grade, course and answers. Only answers can be read back through this class.
 */
package com.velnovo.laoshibang.datastructure;

import java.util.List;

public class Question {
	private String num;
	private int praise;
	private boolean praised;
	private String id;
	private String content;
	private String status;
	private String pic;
	private long subTime;
	private String asker;
	private String askerAvatar;
	private String grade;
	private String course;
	private List<Answer> answers;

	public void setNum(String num) { this.num = num; }
	public void setPraise(int praise) { this.praise = praise; }
	/**
	 * An int argument sets the praise count and a boolean sets the praised flag.
	 */
	public void setPraise(boolean praised) { this.praised = praised; }
	public void setId(String id) { this.id = id; }
	public void setContent(String content) { this.content = content; }
	public void setStatus(String status) { this.status = status; }
	public void setPic(String pic) { this.pic = pic; }
	public void setSubTime(long subTime) { this.subTime = subTime; }
	public void setAsker(String asker) { this.asker = asker; }
	public void setAskerAvatar(String askerAvatar) { this.askerAvatar = askerAvatar; }
	public void setGrade(String grade) { this.grade = grade; }
	public void setCourse(String course) { this.course = course; }
	public List<Answer> getAnswers() { return answers; }
	/**
	 * Keeps the given list itself, so later changes to that list show through getAnswers.
	 */
	public void setAnswers(List<Answer> answers) { this.answers = answers; }
}
