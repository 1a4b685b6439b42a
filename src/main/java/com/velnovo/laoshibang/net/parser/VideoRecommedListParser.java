/*
 * Parses a recommended-video response. When "code" is 200, each element of the "video" array
 * becomes a VideoRecommed holding its id, ccid, imageurl, subject, tcname, videoname and type. It
 * does no getError check, and any other code gives an empty list.
 */
package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.datastructure.VideoRecommed;
import com.velnovo.laoshibang.net.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoRecommedListParser
{


	public List<VideoRecommed> parse(String response) throws RemoteException,
			JSONException
	{
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(response);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		List<VideoRecommed> videoList = new ArrayList<VideoRecommed>();

		// An absent "code" reads as 0, which fails this check and yields an empty list.
		if(jsonObject.optInt("code") == 200){
			try
			{
				JSONArray rows = jsonObject.optJSONArray("video");
				// If "video" is missing, rows is null and the list stays empty.
				for (int i = 0; rows != null && i < rows.length(); i++)
				{
					JSONObject t = rows.getJSONObject(i);
					VideoRecommed vr = new VideoRecommed();

					vr.setId(t.optString("id"));
					vr.setCcid(t.optString("ccid"));
					vr.setImageurl(t.optString("imageurl"));
					vr.setSubject(t.optString("subject"));
					vr.setTcname(t.optString("tcname"));
					vr.setVideoname(t.optString("videoname"));
					// type defaults to 0 when it is absent or not numeric.
					vr.setType(t.optInt("type"));

					videoList.add(vr);
				}

			}catch (JSONException e)
			{
				// A failing row ends parsing, and the videos added before it remain in the
				// returned list.
				e.printStackTrace();
			}
		}
		return videoList;
	}

}
