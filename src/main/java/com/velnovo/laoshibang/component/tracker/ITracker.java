/*
 * Interface for analytics backends, which receive page start and end, clicks, events and lifecycle
 * changes; trackLifeCycle takes the ONRESUME or ONPAUSE code.
 */
package com.velnovo.laoshibang.component.tracker;

import android.view.View;

public interface ITracker {
	public static final int ONRESUME 	= 0x01;
	public static final int ONPAUSE		= 0x02;
	
	public void trackPageStart(PageInfo pageInfo);
	public void trackPageEnd(PageInfo pageInfo);
	public void trackClick(String name, View sender);
	public void trackEvent(String category, String action, String label, Long value);
	public void trackLifeCycle(int life);
}
