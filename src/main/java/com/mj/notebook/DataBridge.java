package com.mj.notebook;

/**
 * Carries the board's own data out (e.g. to the room).
 */
public interface DataBridge {
	/**
	 * Called on the NBPath-Processor worker thread, not the UI thread.
	 */
	void sendData(DataExtension extension);
}
