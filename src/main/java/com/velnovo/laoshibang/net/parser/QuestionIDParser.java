/*
 * Reads the tutor request id and the question number from the top level of the response, not from
 * "data". They go into positions 0 and 1 of a three-element array, and a missing key throws
 * JSONException.
 */
package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionIDParser extends BaseParser<String[]> {

	@Override
	public String[] parse(String response) throws RemoteException,
			JSONException {
		ResponseError error = getError(response);
		if (error.hasError()) {
			throw new RemoteException(error);
		}
		String[] r = new String[3];
		JSONObject obj = new JSONObject(response);
		r[0] = obj.getString("tutorRequestId");
		r[1] = obj.getString("questionNumber");
		return r;
	}

}
