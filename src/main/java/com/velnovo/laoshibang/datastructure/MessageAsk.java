/*
 * Holds one message item: id, question number, image URL, user name, time, text and a viewed flag.
 */
package com.velnovo.laoshibang.datastructure;

public class MessageAsk {
	private String id;
	private String questionNumber;
	private String imageUrl;
	private String username;
	private String contentTime;
	private String content;
	private boolean bViewed;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getQuestionNumber() { return questionNumber; }
	public void setQuestionNumber(String questionNumber) { this.questionNumber = questionNumber; }
	public String getImageUrl() { return imageUrl; }
	public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	/**
	 * The time is kept as a String, unlike the long times in the other data classes, so it is
	 * stored and returned as given.
	 */
	public String getContentTime() { return contentTime; }
	public void setContentTime(String contentTime) { this.contentTime = contentTime; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	/**
	 * The accessor names follow the field bViewed as getbViewed and setbViewed.
	 */
	public boolean getbViewed() { return bViewed; }
	public void setbViewed(boolean bViewed) { this.bViewed = bViewed; }
}
