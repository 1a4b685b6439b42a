package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns counts in fixed order: total, unRead, unResolved.
 */
public class QuestionStatisticsParser extends BaseParser<int[]> {

	@Override
	public int[] parse(String response) throws RemoteException, JSONException {
		ResponseError error = getError(response);
		if (error.hasError()) {
			throw new RemoteException(error);
		}
		JSONObject data = new JSONObject(response).getJSONObject("data");
		// All three keys are required; getInt throws if one is absent or not numeric.
		int[] count = { data.getInt("total"), data.getInt("unRead"),
				data.getInt("unResolved") };
		return count;
	}

}
