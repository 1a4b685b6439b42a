/*
 * Holds one comment entry as five strings, each written through a setter; only content and
 * username have getters, so they are the only fields readable from outside.
 */
package com.velnovo.laoshibang.datastructure;

public class Userinfo {
	private String id;
	private String content;
	private String commentTime;
	private String userLabelName;
	private String username;

	public void setId(String id) { this.id = id; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public void setCommentTime(String commentTime) { this.commentTime = commentTime; }
	public void setUserLabelName(String userLabelName) { this.userLabelName = userLabelName; }
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
}
