package com.velnovo.laoshibang.datastructure;

import java.io.Serializable;

public class CourseCatalog implements Serializable {
	private String grade;
	private String subject;
	private String path;

	public CourseCatalog(String grade, String subject, String path) {
		this.grade = grade;
		this.subject = subject;
		this.path = path;
	}

	public String getGrade() { return grade; }
	public String getSubject() { return subject; }
	public String getPath() { return path; }
}
