/*
 * Holds a bill's id, time, title and int type; id has a setter but no getter here.
 */
package com.velnovo.laoshibang.datastructure;

public class Bill {
	private String id;
	private long time;
	private String title;
	private int type;

	public void setId(String id) { this.id = id; }
	public long getTime() { return time; }
	public void setTime(long time) { this.time = time; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
}
