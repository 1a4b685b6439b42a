/*
 * Describes one course video for the download list. The folder path passed to the constructor is
 * fixed and decides equality, while the name, URLs, ids, video type and progress change through
 * setters as the download moves on.
 */
package com.velnovo.laoshibang.datastructure;

import java.io.Serializable;

/**
 * One downloaded or queued course video, keyed by its local file path.
 * Status: 100 waiting, 200 downloading, 300 paused, 400 done, anything else failed.
 */
public class SubjectCatalog implements Serializable {
	/**
	 * Final, so the key used by equals and hashCode cannot change while the object sits in a set
	 * or map.
	 */
	private final String grade, subject, path;
	/**
	 * progressText starts as 0/0 and speed starts as null until the first update.
	 */
	private String name, preUrl, title, vId, videoId, progressText = "0/0", speed;
	/**
	 * progress starts at 0 and videoType at 1 until set.
	 */
	private int videoType = 1, progress, status = 100;

	public SubjectCatalog(String grade, String subject, String path) {
		this.grade = grade;
		this.subject = subject;
		this.path = path;
	}

	public String getGrade() { return grade; }
	public String getSubject() { return subject; }
	public String getPath() { return path; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getPreUrl() { return preUrl; }
	public void setPreUrl(String preUrl) { this.preUrl = preUrl; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getvId() { return vId; }
	public void setvId(String vId) { this.vId = vId; }
	public String getVideoId() { return videoId; }
	public void setVideoId(String videoId) { this.videoId = videoId; }
	public int getVideoType() { return videoType; }
	public void setVideoType(int videoType) { this.videoType = videoType; }
	public int getProgress() { return progress; }
	public void setProgress(int progress) { this.progress = progress; }
	public String getProgressText() { return progressText; }
	public void setProgressText(String progressText) { this.progressText = progressText; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public String getSpeed() { return speed; }
	public void setSpeed(String speed) { this.speed = speed; }

	@Override
	public boolean equals(Object o) {
		// Equal only when both paths are non-null and equal. A catalog with a null path equals
		// nothing, not even itself. Two catalogs with the same path but different names or status
		// are equal.
		return o instanceof SubjectCatalog && path != null && path.equals(((SubjectCatalog) o).path);
	}

	@Override
	public int hashCode() {
		// A null path hashes to 0.
		return path == null ? 0 : path.hashCode();
	}
}
