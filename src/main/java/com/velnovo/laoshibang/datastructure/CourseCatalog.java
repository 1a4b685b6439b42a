package com.velnovo.laoshibang.datastructure;

import java.io.Serializable;

/**
 * One downloaded course: a grade and subject and the folder of its videos.
 */
public class CourseCatalog implements Serializable {
	/**
	 * All fields are final and set only by the constructor, so an instance never changes.
	 */
	private final String grade, subject, path;

	public CourseCatalog(String grade, String subject, String path) {
		this.grade = grade;
		this.subject = subject;
		this.path = path;
	}

	public String getGrade() { return grade; }
	public String getSubject() { return subject; }
	public String getPath() { return path; }
}
