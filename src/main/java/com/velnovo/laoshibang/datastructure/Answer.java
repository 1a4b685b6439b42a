/*
 * Holds one answer as shown to the user: number, text, picture, praise count, whether it was
 * praised and accepted, time, author name and avatar.
 */
package com.velnovo.laoshibang.datastructure;

public class Answer {
	private String num;
	private String content;
	private String pic;
	private int praise;
	private boolean praised;
	private boolean accept;
	private long time;
	private String name;
	private String avatar;

	public String getNum() { return num; }
	public void setNum(String num) { this.num = num; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public String getPic() { return pic; }
	public void setPic(String pic) { this.pic = pic; }
	public int getPraise() { return praise; }
	public void setPraise(int praise) { this.praise = praise; }
	/**
	 * The praise accessors are overloaded. setPraise(3) sets the count read by getPraise, while
	 * setPraise(true) sets the flag read by isPraise, so the argument's type picks the field.
	 */
	public boolean isPraise() { return praised; }
	public void setPraise(boolean praised) { this.praised = praised; }
	public boolean isAccept() { return accept; }
	public void setAccept(boolean accept) { this.accept = accept; }
	public long getTime() { return time; }
	public void setTime(long time) { this.time = time; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getAvatar() { return avatar; }
	public void setAvatar(String avatar) { this.avatar = avatar; }
}
