/*
 * Holds a page's name and path, which trackers read directly to build page keys.
 */
package com.velnovo.laoshibang.component.tracker;

public class PageInfo {
	String name;
	String path;
	public PageInfo(String name, String path){
		this.name = name;
		this.path = path;
	}
}
