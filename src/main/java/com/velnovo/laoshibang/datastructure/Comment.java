/*
 * Holds one comment: author name and avatar, text, praise count and whether it was praised, time,
 * the reply text and reply id, and the number of the question it belongs to.
 */
package com.velnovo.laoshibang.datastructure;

public class Comment {
	private String id;
	private String name;
	private String avatar;
	private String content;
	private int praise;
	private boolean praised;
	private long time;
	private String reply;
	private String replyId;
	private String questionNum;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getAvatar() { return avatar; }
	public void setAvatar(String avatar) { this.avatar = avatar; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public int getPraise() { return praise; }
	public void setPraise(int praise) { this.praise = praise; }
	/**
	 * As in setPraise below, an int argument sets the count and a boolean sets the praised flag.
	 */
	public boolean isPraise() { return praised; }
	public void setPraise(boolean praised) { this.praised = praised; }
	public long getTime() { return time; }
	public void setTime(long time) { this.time = time; }
	/**
	 * reply and replyId are two separate fields, and nothing here keeps them consistent with each
	 * other.
	 */
	public String getReply() { return reply; }
	public void setReply(String reply) { this.reply = reply; }
	public String getReplyId() { return replyId; }
	public void setReplyId(String replyId) { this.replyId = replyId; }
	public String getQuestionNum() { return questionNum; }
	public void setQuestionNum(String questionNum) { this.questionNum = questionNum; }
}
