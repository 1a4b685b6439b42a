/*
 * Event codes AudioMessage passes to its listener: recorder codes (100–102) come with a null
 * extra, playback codes with the media path.
 */
package com.zalletix.xmpp.component.media;

public interface IState {
	public static final int RECORDER_START=100;
	public static final int RECORDER_STOP=101;
	public static final int RECORDER_ERROR=102;
	
	public static final int IDLE = 0;
	public static final int PLAY_START=1;
	public static final int PLAY_PAUSE=2;
	public static final int PLAY_STOP=3;
	public static final int PLAY_ERROR=4;
	void state(int state,Object extra);
}
