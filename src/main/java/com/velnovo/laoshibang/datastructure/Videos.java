/*
 * Holds one video entry: id, grade, name, videoCCid, teacher name, a URL and an int isVideo value.
 * Private fields with plain getters and setters, no validation. Strings start null and isVideo
 * starts 0.
 */
package com.velnovo.laoshibang.datastructure;

public class Videos {

	private String videoId;

	private String videoGrade;

	private String videoName;

	private String videoCCid;

	private String videoTechName;

	private String videoUrl;

	/**
	 * An int, not a boolean, so any value can be stored; this class gives no meaning to particular
	 * numbers.
	 */
	private int isVideo;

	/**
	 * URL and videoCCid are separate fields; setting one does not update the other.
	 */
	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getVideoCCid() {
		return videoCCid;
	}

	public void setVideoCCid(String videoCCid) {
		this.videoCCid = videoCCid;
	}

	public String getVideoGrade() {
		return videoGrade;
	}

	public void setVideoGrade(String videoGrade) {
		this.videoGrade = videoGrade;
	}

	public String getVideoName() {
		return videoName;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public String getVideoTechName() {
		return videoTechName;
	}

	public void setVideoTechName(String videoTechName) {
		this.videoTechName = videoTechName;
	}

	public int getIsVideo() {
		return isVideo;
	}

	public void setIsVideo(int isVideo) {
		this.isVideo = isVideo;
	}

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

}
