/*
 * Gives CheckedAdapter each course's type as the key for finding the checked item, and its name as
 * the row text.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;

import com.velnovo.laoshibang.datastructure.Course;

/** List of courses (subjects) to pick one from. */
public class CourseAdapter extends CheckedAdapter<Course> {

	public CourseAdapter(Context context) {
		super(context);
	}

	@Override
	protected String typeOf(Course item) {
		return item.getType();
	}

	@Override
	protected String nameOf(Course item) {
		return item.getName();
	}
}
