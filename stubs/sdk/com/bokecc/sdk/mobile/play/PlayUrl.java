// Stand-in for the CC (bokecc) video cloud SDK's resolution of a video id (ccid) into the file its
// player streams and its downloader fetches. Here the app's backend stand-in serves the video of each ccid.
package com.bokecc.sdk.mobile.play;

public class PlayUrl {
	public static final String HOST = "http://api.videolessons.example/ccvideo/";

	public static String get(String ccid) {
		return HOST + ccid;
	}
}
