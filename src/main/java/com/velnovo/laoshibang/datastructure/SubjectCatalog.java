package com.velnovo.laoshibang.datastructure;

import java.io.Serializable;
import java.util.Objects;

/**
 * One downloaded or queued video of a course. status: 100 waiting, 200 downloading, 300 paused,
 * 400 done, other failed. videoId is the CC id, vId the app's video id. Equal by grade, subject
 * and path, so copies made from those three find the row.
 */
public class SubjectCatalog implements Serializable {
	private String grade;
	private String subject;
	private String path;
	private String name;
	private String title;
	private String preUrl;
	private String videoId;
	private String vId;
	private int videoType;
	private int status;
	private int progress;
	private String progressText;
	private String speed;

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
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getPreUrl() { return preUrl; }
	public void setPreUrl(String preUrl) { this.preUrl = preUrl; }
	public String getVideoId() { return videoId; }
	public void setVideoId(String videoId) { this.videoId = videoId; }
	public String getvId() { return vId; }
	public void setvId(String vId) { this.vId = vId; }
	public int getVideoType() { return videoType; }
	public void setVideoType(int videoType) { this.videoType = videoType; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public int getProgress() { return progress; }
	public void setProgress(int progress) { this.progress = progress; }
	public String getProgressText() { return progressText; }
	public void setProgressText(String progressText) { this.progressText = progressText; }
	public String getSpeed() { return speed; }
	public void setSpeed(String speed) { this.speed = speed; }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SubjectCatalog)) return false;
		SubjectCatalog s = (SubjectCatalog) o;
		return Objects.equals(grade, s.grade) && Objects.equals(subject, s.subject) && Objects.equals(path, s.path);
	}

	@Override
	public int hashCode() { return Objects.hash(grade, subject, path); }
}
