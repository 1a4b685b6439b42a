/*
 * Holds one video comment as seven strings written through setters; only userName, content, ctime
 * and faceImg have getters, so only those four can be read back.
 */
package com.velnovo.laoshibang.datastructure;

public class VideoComment {
	private String id;
	private String vid;
	private String uid;
	private String userName;
	private String content;
	/**
	 * Kept as text; no parsing or time-zone handling happens here.
	 */
	private String ctime;
	private String faceImg;

	public void setId(String id) { this.id = id; }
	public void setVid(String vid) { this.vid = vid; }
	public void setUid(String uid) { this.uid = uid; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public String getCtime() { return ctime; }
	public void setCtime(String ctime) { this.ctime = ctime; }
	public String getFaceImg() { return faceImg; }
	public void setFaceImg(String faceImg) { this.faceImg = faceImg; }
}
