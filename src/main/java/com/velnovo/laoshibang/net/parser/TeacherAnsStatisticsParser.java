/*
 * Wraps a teacher's weekly rating statistics in a one-element list: a single Teacher whose
 * TeacherDetails holds four weekly rank averages, an overall average and three ranking values from
 * "data". When the response has no "data" key, every field is set to zero instead. A successful
 * parse therefore always returns exactly one Teacher with its details set.
 */
package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.datastructure.Teacher;
import com.velnovo.laoshibang.datastructure.TeacherDetails;
import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TeacherAnsStatisticsParser extends BaseParser<List<Teacher>> {

	@Override
	public List<Teacher> parse(String response) throws RemoteException,
			JSONException {
		ResponseError error = getError(response);
		if (error.hasError()) {
			throw new RemoteException(error);
		}
		List<Teacher> mList = new ArrayList<Teacher>();
		Teacher teacher=new Teacher();
		TeacherDetails td=new TeacherDetails();
		JSONObject object = new JSONObject(response);
		if (object != null) {
			if (object.has("data")) {
				JSONObject tobj = object.getJSONObject("data");
				if (tobj != null) {
					td.setAccuracy(tobj.optString("rank1WeeklyAvg"));
					td.setCharacteristic(tobj.optString("rank2WeeklyAvg"));
					td.setAttitude(tobj.optString("rank3WeeklyAvg"));
					td.setIndex(tobj.optString("rank4WeeklyAvg"));
					// The overall average is read as an int while the four rank averages stay
					// strings. optInt truncates a decimal, so 4.6 becomes 4.
					td.setAllRankWeeklyAvg(tobj.optInt("allRankWeeklyAvg"));
					td.setTotalRank(tobj.optString("weeklyRanking"));
					td.setSubRank(tobj.optString("weeklySubjectRanking"));
					td.setLastRank(tobj.optString("lastWeeklySubjectRanking"));
					teacher.setTd(td);
				}		
			}else {
				td.setAccuracy("0");
				td.setCharacteristic("0");
				td.setAttitude("0");
				td.setIndex("0");
				td.setAllRankWeeklyAvg(0);
				td.setTotalRank("0");
				td.setSubRank("0");
				td.setLastRank("0");
				teacher.setTd(td);
			}
		}
		mList.add(teacher);
		return mList;
	}

}
