/*
 * Base for board data, carrying only a string id.
 */
package com.mj.notebook;

public class NBData {
	public String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
