/*
 * Holds one system message as a mutable bean with no logic of its own. Each field is written
 * through its own setter and, apart from tutorNumber, read back through a matching getter, with no
 * checks or copying. Unset fields keep Java's defaults: null for the strings, false for
 * giftMessage and 0 for giftTutoringLength.
 */
package com.velnovo.laoshibang.datastructure;

public class SysMessage {
	private String id;
	/**
	 * bViewed is a String rather than a boolean, so whatever text is given is stored as is; its
	 * accessors keep the lowercase b, getbViewed and setbViewed.
	 */
	private String bViewed;
	private String showTitle;
	private String showContent;
	private String comment;
	private String ccid;
	private String itemid;
	private String messageType;
	/**
	 * Kept as text; nothing here parses or checks the time.
	 */
	private String pushTime;
	private String tutorNumber;
	private String msgid;
	private String url;
	private boolean giftMessage;
	private int giftTutoringLength;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getbViewed() { return bViewed; }
	public void setbViewed(String bViewed) { this.bViewed = bViewed; }
	public String getShowTitle() { return showTitle; }
	public void setShowTitle(String showTitle) { this.showTitle = showTitle; }
	public String getShowContent() { return showContent; }
	public void setShowContent(String showContent) { this.showContent = showContent; }
	public String getComment() { return comment; }
	public void setComment(String comment) { this.comment = comment; }
	public String getCcid() { return ccid; }
	public void setCcid(String ccid) { this.ccid = ccid; }
	public String getItemid() { return itemid; }
	public void setItemid(String itemid) { this.itemid = itemid; }
	public String getMessageType() { return messageType; }
	public void setMessageType(String messageType) { this.messageType = messageType; }
	public String getPushTime() { return pushTime; }
	public void setPushTime(String pushTime) { this.pushTime = pushTime; }
	public void setTutorNumber(String tutorNumber) { this.tutorNumber = tutorNumber; }
	public String getMsgid() { return msgid; }
	public void setMsgid(String msgid) { this.msgid = msgid; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public boolean getGiftMessage() { return giftMessage; }
	public void setGiftMessage(boolean giftMessage) { this.giftMessage = giftMessage; }
	public int getGiftTutoringLength() { return giftTutoringLength; }
	public void setGiftTutoringLength(int giftTutoringLength) { this.giftTutoringLength = giftTutoringLength; }
}
