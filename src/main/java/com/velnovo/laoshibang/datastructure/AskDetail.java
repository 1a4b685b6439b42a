/*
 * Plain data holder for one question's details: the question's photos, sound record, grade, school
 * level, subject and submit time; the answer's photo, content, count and time; complaint and
 * rejection fields; and two sets of profile fields, one marked with a _teacher suffix. It only
 * stores values through getters and setters, and no field is derived from another.
 */
package com.velnovo.laoshibang.datastructure;

public class AskDetail {
	
	private String answerPhoto;
	/**
	 * The field is spelled answercontent, so its accessors are getAnswercontent and
	 * setAnswercontent.
	 */
	private String answercontent;
	/**
	 * The answer count is kept as a String, separate from anyAnswer; setting one does not change
	 * the other.
	 */
	private String answerNumber;
	private String answerTime;
	private String complaintReason;
	private boolean anyAnswer;
	/**
	 * Accessors are isComplained() and setIsComplained(boolean); it defaults to false.
	 */
	private boolean isComplained;
	/**
	 * complaintConfirmed and complaintConfirmRemark are Strings, unlike the boolean isComplained,
	 * and each is set independently of it.
	 */
	private String complaintConfirmed;
	private String complaintConfirmRemark;
	
	/**
	 * The four _teacher fields are separate from the unsuffixed portraitUrl and userLabelName
	 * below, which have their own accessors.
	 */
	private String portraitUrl_teacher;
	private String userLabelName_teacher;
	private String userName_teacher;
	private String firstName_teacher;
	
	
	/**
	 * Up to three question photos, each set and read on its own; each stays null until set.
	 */
	private String questionPhoto;
	private String questionPhoto2;
	private String questionPhoto3;
	
	private String questionSoundRecord;
	/**
	 * Stored as a String; nothing here converts it to a number.
	 */
	private String questionSoundSeconds;
	private String grade;
	private String schoolLevel;
	private String subject;
	/**
	 * The only long time field, 0 until set; answerTime and lastAnsweredTime are Strings, and no
	 * conversion between the forms happens here.
	 */
	private long submittedTime;
	
	
	private String portraitUrl;
	private String userLabelName;
	


	private String rejectReason;

	private String qsName;
	/**
	 * Paired with qsName; an int that stays 0 until setQsValue is called.
	 */
	private int qsValue;
	

	/**
	 * A String like answerTime, with no link to submittedTime.
	 */
	private String lastAnsweredTime;
	
	
	
	public String getFirstName_teacher() {
		return firstName_teacher;
	}
	public void setFirstName_teacher(String firstName_teacher) {
		this.firstName_teacher = firstName_teacher;
	}
	public String getUserName_teacher() {
		return userName_teacher;
	}
	public String getQuestionPhoto2() {
		return questionPhoto2;
	}
	public void setQuestionPhoto2(String questionPhoto2) {
		this.questionPhoto2 = questionPhoto2;
	}
	public String getQuestionPhoto3() {
		return questionPhoto3;
	}
	public void setQuestionPhoto3(String questionPhoto3) {
		this.questionPhoto3 = questionPhoto3;
	}
	
	public void setUserName_teacher(String userName_teacher) {
		this.userName_teacher = userName_teacher;
	}
	public String getLastAnsweredTime() {
		return lastAnsweredTime;
	}
	public void setLastAnsweredTime(String lastAnsweredTime) {
		this.lastAnsweredTime = lastAnsweredTime;
	}
	public String getQuestionSoundSeconds() {
		return questionSoundSeconds;
	}
	public void setQuestionSoundSeconds(String questionSoundSeconds) {
		this.questionSoundSeconds = questionSoundSeconds;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getSchoolLevel() {
		return schoolLevel;
	}
	public void setSchoolLevel(String schoolLevel) {
		this.schoolLevel = schoolLevel;
	}
	public String getPortraitUrl() {
		return portraitUrl;
	}
	public void setPortraitUrl(String portraitUrl) {
		this.portraitUrl = portraitUrl;
	}
	public String getUserLabelName() {
		return userLabelName;
	}
	public void setUserLabelName(String userLabelName) {
		this.userLabelName = userLabelName;
	}
	public String getGrade() {
		return grade;
	}
	public void setGrade(String grade) {
		this.grade = grade;
	}
	public String getQuestionPhoto() {
		return questionPhoto;
	}
	public void setQuestionPhoto(String questionPhoto) {
		this.questionPhoto = questionPhoto;
	}
	public String getQuestionSoundRecord() {
		return questionSoundRecord;
	}
	public void setQuestionSoundRecord(String questionSoundRecord) {
		this.questionSoundRecord = questionSoundRecord;
	}
	public long getSubmittedTime() {
		return submittedTime;
	}
	public void setSubmittedTime(long submittedTime) {
		this.submittedTime = submittedTime;
	}
	public String getPortraitUrl_teacher() {
		return portraitUrl_teacher;
	}
	public void setPortraitUrl_teacher(String portraitUrl_teacher) {
		this.portraitUrl_teacher = portraitUrl_teacher;
	}
	public String getUserLabelName_teacher() {
		return userLabelName_teacher;
	}
	public void setUserLabelName_teacher(String userLabelName_teacher) {
		this.userLabelName_teacher = userLabelName_teacher;
	}
	public String getAnswerPhoto() {
		return answerPhoto;
	}
	public void setAnswerPhoto(String answerPhoto) {
		this.answerPhoto = answerPhoto;
	}
	public String getAnswercontent() {
		return answercontent;
	}
	public void setAnswercontent(String answercontent) {
		this.answercontent = answercontent;
	}
	public String getAnswerTime() {
		return answerTime;
	}
	public void setAnswerTime(String answerTime) {
		this.answerTime = answerTime;
	}
	/**
	 * Sets anyAnswer; the parameter name isAnswer differs from the field name.
	 */
	public void setAnyAnswer(boolean isAnswer) {
		this.anyAnswer = isAnswer;
	}
	public boolean isAnyAnswer() {
		return anyAnswer;
	}
	public String getAnswerNumber() {
		return answerNumber;
	}
	public void setAnswerNumber(String answerNumber) {
		this.answerNumber = answerNumber;
	}
	public boolean isComplained() {
		return isComplained;
	}
	public void setIsComplained(boolean isComplained) {
		this.isComplained = isComplained;
	}
	public String getComplaintConfirmed() {
		return complaintConfirmed;
	}
	public void setComplaintConfirmed(String complaintConfirmed) {
		this.complaintConfirmed = complaintConfirmed;
	}
	public String getComplaintConfirmRemark() {
		return complaintConfirmRemark;
	}
	public void setComplaintConfirmRemark(String complaintConfirmRemark) {
		this.complaintConfirmRemark = complaintConfirmRemark;
	}
	public String getComplaintReason() {
		return complaintReason;
	}
	public void setComplaintReason(String complaintReason) {
		this.complaintReason = complaintReason;
	}
	
	
	public String getQsName() {
		return qsName;
	}
	public void setQsName(String qsName) {
		this.qsName = qsName;
	}
	public int getQsValue() {
		return qsValue;
	}
	public void setQsValue(int qsValue) {
		this.qsValue = qsValue;
	}
	public String getRejectReason() {
		return rejectReason;
	}
	public void setRejectReason(String rejectReason) {
		this.rejectReason = rejectReason;
	}
	
	
}
