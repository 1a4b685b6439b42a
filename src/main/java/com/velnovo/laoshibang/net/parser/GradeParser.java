/*
 * Builds a map from each grade to its subjects out of the data array. The LinkedHashMap keeps the
 * grades in the order the server sent them.
 */
package com.velnovo.laoshibang.net.parser;

import com.velnovo.laoshibang.datastructure.Course;
import com.velnovo.laoshibang.datastructure.Grade;
import com.velnovo.laoshibang.net.RemoteException;
import com.velnovo.laoshibang.net.ResponseError;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GradeParser extends BaseParser<Map<Grade, List<Course>>> {

	@Override
	public Map<Grade, List<Course>> parse(String response)
			throws RemoteException, JSONException {
		ResponseError error = getError(response);
		if (error.hasError()) {
			throw new RemoteException(error);
		}
		Map<Grade, List<Course>> map = new LinkedHashMap<Grade, List<Course>>();
		try {
			JSONObject object = new JSONObject(response);
			JSONArray array = object.getJSONArray("data");
			for (int i = 0; i < array.length(); i++) {
				JSONObject g = array.getJSONObject(i);
				// id and type use getString and throw when missing, while a missing name becomes
				// an empty string. The same holds for each subject below.
				Grade grade = new Grade(g.getString("id"), g.optString("name"),
						g.getString("type"));
				// A grade without a subjects array throws here, before that grade is put into the
				// map.
				JSONArray ca = g.getJSONArray("subjects");
				List<Course> courses = new ArrayList<Course>();
				for (int j = 0; j < ca.length(); j++) {
					JSONObject c = ca.getJSONObject(j);
					Course course = new Course(c.getString("id"),
							c.optString("name"), c.getString("type"));
					courses.add(course);
				}
				map.put(grade, courses);
			}
		} catch (JSONException e) {
			// On any JSONException the map holds only the grades fully read before it. The grade
			// being read when it failed is not added.
			e.printStackTrace();
		}
		return map;
	}

}
