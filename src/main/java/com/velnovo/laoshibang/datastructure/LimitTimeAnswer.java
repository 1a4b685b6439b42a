/*
 * Plain holder for one question entry: id, class_sub, question text and link, teacher name and
 * avatar, a state string, an ask time and an answered flag. Each private field has a matching
 * getter and setter that stores or returns the value unchanged, with no validation. Every String
 * field is null and ask_time is 0 until a setter runs.
 */
package com.velnovo.laoshibang.datastructure;

public class LimitTimeAnswer {

	private String id;

	private String class_sub;

	private String ask_content;

	private String ask_url;

	private String teacher_head_url;

	private String teacher_name;

	/**
	 * Held as free text, so this class does not limit which states are allowed.
	 */
	private String state;

	private long ask_time;

	/**
	 * A String rather than a boolean, so any check on it has to compare text and handle null
	 * before it is set.
	 */
	private String isAns;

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

	public String getAsk_content() {
		return ask_content;
	}

	public void setAsk_content(String ask_content) {
		this.ask_content = ask_content;
	}

	public String getAsk_url() {
		return ask_url;
	}

	public void setAsk_url(String ask_url) {
		this.ask_url = ask_url;
	}

	public String getTeacher_head_url() {
		return teacher_head_url;
	}

	public void setTeacher_head_url(String teacher_head_url) {
		this.teacher_head_url = teacher_head_url;
	}

	public String getTeacher_name() {
		return teacher_name;
	}

	public void setTeacher_name(String teacher_name) {
		this.teacher_name = teacher_name;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public long getAsk_time() {
		return ask_time;
	}

	public void setAsk_time(long ask_time) {
		this.ask_time = ask_time;
	}

	public String getIsAns() {
		return isAns;
	}

	public void setIsAns(String isAns) {
		this.isAns = isAns;
	}

}
