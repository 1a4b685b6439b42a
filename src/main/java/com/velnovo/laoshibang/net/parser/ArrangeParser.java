/*
 * Checks the shared error status, then reads tutorRequestId and questionNumber from the top level
 * of the body, not from a data object.
 */
package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;

import org.json.JSONException;
import org.json.JSONObject;

public class ArrangeParser extends BaseParser<String[]> {

	@Override
	public String[] parse(String response) throws RemoteException, JSONException {
		ResponseError error = getError(response);
		if (error.hasError()) {
			throw new RemoteException(error);
		}
		// Only slots 0 and 1 are filled, so slot 2 stays null. getString makes a missing key throw
		// JSONException to the caller.
		String[] r = new String[3];
		JSONObject obj = new JSONObject(response);
		r[0] = obj.getString("tutorRequestId");
		r[1] = obj.getString("questionNumber");
		return r;
	}

}
