/*
 * Collects four counters from data as strings in a fixed order: index 0 rankTodoCount, 1
 * offlineQuestionCount, 2 offlineUnreadCount, 3 tutorCount. Callers must read them by these
 * positions.
 */
package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EvaluationNumParser extends BaseParser<List<String>> {

    @Override
    public List<String> parse(String response) throws RemoteException, JSONException {
        ResponseError error = getError(response);
        if (error.hasError()) {
            throw new RemoteException(error);
        }
        List<String> nums = new ArrayList<String>();
        // There is no catch here, so a missing data object throws JSONException to the caller.
        // Absent counters become empty strings.
        JSONObject data = new JSONObject(response).getJSONObject("data");
        nums.add(0, data.optString("rankTodoCount"));
        nums.add(1, data.optString("offlineQuestionCount"));
        nums.add(2, data.optString("offlineUnreadCount"));
        nums.add(3, data.optString("tutorCount"));
        return nums;
    }

}
