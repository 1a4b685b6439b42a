/*
 * Tutor is a custom IQ whose child element "tutor" in namespace "tutor:iq" carries a data form
 * submission. Callers fill its string properties through setters, and getIQChildElementBuilder
 * writes each non-null one as a form field, always in the same fixed order. TutorProvider parses
 * incoming IQs with the same element back into a Tutor, filling presence, id, question id, jid and
 * time. The builder never writes jid, presence or time, so those three only ever come from the
 * wire.
 */
package com.zalletix.xmpp.qa;

import org.jivesoftware.smack.packet.IQ;

public class Tutor extends IQ{

	public static final String NAMESPACE = "tutor:iq";
	public static final String ELEMENT = "tutor";

	private String actionType = null;
	private String questionId = null;
	private String teacherName = null;
	private String studentName = null;
	private String grade = null;
	private String subject = null;
	private String id;
	private String jid;
	private String presence;
	/**
	 * Package-private with no setter, so only same-package code such as TutorProvider assigns it;
	 * it stays 0 when the incoming IQ has no time field.
	 */
	long time;

	public Tutor(){
		super(ELEMENT, NAMESPACE);
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.rightAngleBracket();
		xml.append("<x xmlns=\"jabber:x:data\" type=\"submit\">");
		
		if (actionType != null) {
			xml.append("<field var=\"ACTION_TYPE\" type=\"hidden\">");
			xml.append("<value>").escape(actionType).append("</value>");
			xml.append("</field>");
		}
		if (questionId != null) {
			xml.append("<field var=\"tutor#question_number\" type=\"text-single\">");
			xml.append("<value>").escape(questionId).append("</value>");
			xml.append("</field>");
		}
		if (grade != null){
			xml.append("<field var=\"tutor#grade\" type=\"text-single\">");
			xml.append("<value>").escape(grade).append("</value>");
			xml.append("</field>");
		}
		if (subject != null) {
			xml.append("<field var=\"tutor#subject\" type=\"text-single\">");
			xml.append("<value>").escape(subject).append("</value>");
			xml.append("</field>");
		}
		if (teacherName != null) {
			xml.append("<field var=\"tutor#teacher_username\" type=\"text-single\">");
			xml.append("<value>").escape(teacherName).append("</value>");
			xml.append("</field>");
		}
		if (studentName != null) {
			xml.append("<field var=\"tutor#student_username\" type=\"text-single\">");
			xml.append("<value>").escape(studentName).append("</value>");
			xml.append("</field>");
		}
		if (id != null) {
			xml.append("<field var=\"tutor#tutor_number\" type=\"text-single\">");
			xml.append("<value>").escape(id).append("</value>");
			xml.append("</field>");
		}	
		xml.append("</x>");
		return xml;
	}


	public void setActionType(String type){
		this.actionType = type;
	}

	public void setTeacherName(String name){
		this.teacherName = name;
	}

	public String getActionType(){
		return actionType;
	}

	public String getTeacherName(){
		return teacherName;
	}

	public String getPresence() {
		return presence;
	}

	public void setPresence(String presence) {
		this.presence = presence;
	}
	
	public String getStudentName() {
		return studentName;
	}

	public void setStudentName(String studentName) {
		this.studentName = studentName;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getQuestionId() {
		return questionId;
	}

	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getJid() {
		return jid;
	}

	public long getTime() {
		return time;
	}

}
