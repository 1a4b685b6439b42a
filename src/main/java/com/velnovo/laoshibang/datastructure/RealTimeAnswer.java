/*
 * Holds one real-time answer entry: ids and numbers, class_sub, question sound and image links,
 * teacher data, several time values, a viewed flag, a rank flag and two resolver fields. Every
 * field is private and has one plain getter and setter, except isRank and isViewed, which use
 * is-style readers. No accessor checks or converts its value. String and list fields start null,
 * numeric ones 0 and the booleans false.
 */
package com.velnovo.laoshibang.datastructure;

import java.util.ArrayList;

public class RealTimeAnswer {

	private String id;

	private String class_sub;

	private String ask_sound;

	/**
	 * The setter stores the caller's list reference, so later changes the caller makes to that
	 * list show up through getAsk_url.
	 */
	private ArrayList<String> ask_url;

	private String teacher_head_url;

	private boolean isRank;

	private String teacher_name;

	private long ask_time;

	private long answer_time;

	/**
	 * startTime, endTime, initialTime, ask_time, answer_time, submittedTime and tutorTime are all
	 * plain longs; this class sets no unit for them and does not keep them in any order.
	 */
	private long startTime;

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getInitialTime() {
		return initialTime;
	}

	public void setInitialTime(long initialTime) {
		this.initialTime = initialTime;
	}

	public String getAnswerNumber() {
		return answerNumber;
	}

	public void setAnswerNumber(String answerNumber) {
		this.answerNumber = answerNumber;
	}

	private long endTime;

	private long initialTime;

	private String answerNumber;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getClass_sub() {
		return class_sub;
	}

	public void setClass_sub(String class_sub) {
		this.class_sub = class_sub;
	}

	public void setAsk_sound(String ask_sound) {
		this.ask_sound = ask_sound;
	}

	public ArrayList<String> getAsk_url() {
		return ask_url;
	}

	public void setAsk_url(ArrayList<String> ask_url) {
		this.ask_url = ask_url;
	}

	public String getTeacher_head_url() {
		return teacher_head_url;
	}

	public void setTeacher_head_url(String teacher_head_url) {
		this.teacher_head_url = teacher_head_url;
	}

	/**
	 * Boolean reader named isRank while the setter is setIsRank, so bean tools that derive a
	 * property from names may not pair them.
	 */
	public boolean isRank() {
		return isRank;
	}

	public void setIsRank(boolean isRank) {
		this.isRank = isRank;
	}

	public String getTeacher_name() {
		return teacher_name;
	}

	public void setTeacher_name(String teacher_name) {
		this.teacher_name = teacher_name;
	}

	public long getAsk_time() {
		return ask_time;
	}

	public void setAsk_time(long ask_time) {
		this.ask_time = ask_time;
	}

	public long getAnswer_time() {
		return answer_time;
	}

	public void setAnswer_time(long answer_time) {
		this.answer_time = answer_time;
	}

	public String getAsk_sound() {
		return ask_sound;
	}

	public String getSoundSeconds() {
		return soundSeconds;
	}

	public void setSoundSeconds(String soundSeconds) {
		this.soundSeconds = soundSeconds;
	}

	private boolean isViewed;

	/**
	 * Kept as text, not a number, so any arithmetic on the length needs parsing first.
	 */
	private String soundSeconds;// 语音时间

	private String questionNumber;

	/**
	 * Resolver state is kept twice, as the String isResolver and the int resolverstatus; the two
	 * setters do not keep them in step.
	 */
	private String isResolver;

	private long submittedTime;

	public void setResolverstatus(int resolverstatus) {
		this.resolverstatus = resolverstatus;
	}

	public int getResolverstatus() {
		return resolverstatus;
	}

	private int resolverstatus;

	public void setSubmittedTime(long submittedTime) {
		this.submittedTime = submittedTime;
	}

	public long getSubmittedTime() {
		return submittedTime;
	}

	/**
	 * An int, while id, answerNumber and questionNumber are Strings.
	 */
	private int teacherId;

	public void setTeacherId(int teacherId) {
		this.teacherId = teacherId;
	}

	public int getTeacherId() {
		return teacherId;
	}

	private long tutorTime;

	public void setTutorTime(long tutorTime) {
		this.tutorTime = tutorTime;
	}

	public long getTutorTime() {
		return tutorTime;
	}



	public String getQuestionNumber() {
		return questionNumber;
	}

	public void setQuestionNumber(String questionNumber) {
		this.questionNumber = questionNumber;
	}

	/**
	 * Same is-style pattern as isRank: read with isViewed, written with setIsViewed.
	 */
	public boolean isViewed() {
		return isViewed;
	}

	public void setIsViewed(boolean isViewed) {
		this.isViewed = isViewed;
	}

	public String getIsResolver() {
		return isResolver;
	}

	public void setIsResolver(String isResolver) {
		this.isResolver = isResolver;
	}

}
