/*
 * Binds Course items to CheckedAdapter by answering its typeOf and nameOf hooks with each course's
 * own type and name fields.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;

import com.velnovo.laoshibang.datastructure.Course;

/** Grid of courses (subjects) to pick one from. */
public class SubjectFilterAdapter extends CheckedAdapter<Course> {

	public SubjectFilterAdapter(Context context) {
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
