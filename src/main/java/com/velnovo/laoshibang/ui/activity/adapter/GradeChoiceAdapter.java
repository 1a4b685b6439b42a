package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;

/** List of grades to choose the user's grade from; the current one is marked by its name. */
public class GradeChoiceAdapter extends GradeFilterAdapter {

	public GradeChoiceAdapter(Context context) {
		super(context);
	}

	public void markItem(int position) {
		checked(position);
	}

	/**
	 * Marks the first grade with this name; a null or unknown name leaves the current mark as it
	 * was.
	 */
	public void markItem(String gradeName) {
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).getName().equals(gradeName)) {
				checked(i);
				return;
			}
		}
	}
}
