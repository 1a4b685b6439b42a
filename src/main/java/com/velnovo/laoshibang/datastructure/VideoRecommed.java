/*
 * Holds one recommended video. CoursePlayActivity.itemPlay copies id, ccid, videoname, imageurl
 * and type into its playing fields, and copies subject only when it is non-empty.
 */
package com.velnovo.laoshibang.datastructure;

public class VideoRecommed {
	private String id;
	private String ccid;
	private String imageurl;
	private String subject;
	private String tcname;
	private String videoname;
	/**
	 * An int that itemPlay copies into isVideo, which download() then stores as the queued row's
	 * video type.
	 */
	private int type;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getCcid() { return ccid; }
	public void setCcid(String ccid) { this.ccid = ccid; }
	public String getImageurl() { return imageurl; }
	public void setImageurl(String imageurl) { this.imageurl = imageurl; }
	public String getSubject() { return subject; }
	public void setSubject(String subject) { this.subject = subject; }
	public String getTcname() { return tcname; }
	public void setTcname(String tcname) { this.tcname = tcname; }
	public String getVideoname() { return videoname; }
	public void setVideoname(String videoname) { this.videoname = videoname; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
}
