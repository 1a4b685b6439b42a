/*
 * Turns the "video" array of a response into a LinkedList of Videos, appending each item at the
 * end so the array's order is kept. Unlike the other parsers, this one makes no getError check
 * before reading the JSON.
 */
package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.datastructure.Videos;
import com.velnovo.laoshibang.net.RemoteException;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SujectParser extends BaseParser<LinkedList<Videos>> {

	@Override
	public LinkedList<Videos> parse(String response) throws RemoteException,
			JSONException {
		LinkedList<Videos> list = new LinkedList<Videos>();
		JSONObject jsonObject = new JSONObject(response);
		JSONArray jsonArray = jsonObject.optJSONArray("video");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject json = jsonArray.optJSONObject(i);
			Videos videos = new Videos();
			videos.setVideoName(json.optString("videoname"));
			videos.setVideoTechName(json.optString("tcname"));
			videos.setVideoCCid(json.optString("ccid"));
			videos.setVideoUrl(json.optString("imageurl"));
			// "type" is stored as an int through setIsVideo, and optInt yields 0 when it is
			// missing.
			videos.setIsVideo(json.optInt("type"));
			videos.setVideoId(json.optString("id"));
			list.addLast(videos);
		}
		return list;
	}
}
