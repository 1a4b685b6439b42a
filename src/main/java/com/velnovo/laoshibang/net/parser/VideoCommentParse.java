/*
 * Parses a video-comment response without BaseParser's error check. A "code" of 0 means success,
 * and then each element of the "data" array becomes a VideoComment while "count" is kept in total.
 * Any other code returns an empty list.
 */
package com.velnovo.laoshibang.net.parser;

import android.util.Log;

import com.velnovo.laoshibang.datastructure.VideoComment;
import com.velnovo.laoshibang.net.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频评论解析器
 */
public class VideoCommentParse
{

	/**
	 * Comment count from the last successful response. It is left unchanged when the code is not
	 * 0.
	 */
	public int total = 0;


	public List<VideoComment> parse(String response) throws RemoteException,
			JSONException
	{
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(response);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// optInt returns 0 for an absent "code", so a body without it is treated as success.
		int code = jsonObject.optInt("code");
		Log.e("ww", code+"abc");
		List<VideoComment> videoList = new ArrayList<VideoComment>();

		if(code == 0){
			try
			{
				// count is read as a string and then parsed, so "37" gives a total of 37.
				total = Integer.parseInt(jsonObject.optString("count"));
				JSONArray rows = jsonObject.optJSONArray("data");
				// If "data" is missing, rows is null and the list stays empty.
				for (int i = 0; rows != null && i < rows.length(); i++)
				{
					JSONObject t = rows.getJSONObject(i);
					VideoComment vc = new VideoComment();
					vc.setId(t.optString("id"));
					vc.setVid(t.optString("vid"));
					vc.setUid(t.optString("uid"));
					vc.setUserName(t.optString("userName"));
					vc.setContent(t.optString("content"));
					vc.setCtime(t.optString("ctime"));
					vc.setFaceImg(t.optString("faceImg"));

					videoList.add(vc);
				}

			}catch (JSONException e)
			{
				// A malformed row stops the loop, but comments added before it are still returned.
				e.printStackTrace();
			}
		}
		Log.e("ww", videoList.size()+":"+total);
		return videoList;
	}

}
