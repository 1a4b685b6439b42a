/*
 * Holds a topic string and the list in sel; the setter keeps the given list itself, not a copy.
 */
package com.velnovo.laoshibang.datastructure;

import java.util.List;

public class AskQuestionDetail {
	private String topic;
	private List<String> sel;

	public String getTopic() { return topic; }
	public void setTopic(String topic) { this.topic = topic; }
	public List<String> getSel() { return sel; }
	public void setSel(List<String> sel) { this.sel = sel; }
}
