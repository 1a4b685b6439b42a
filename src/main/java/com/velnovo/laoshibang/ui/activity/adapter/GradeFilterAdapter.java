/*
 * Binds Grade items to CheckedAdapter by answering its typeOf and nameOf hooks with each grade's
 * own type and name.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;

import com.velnovo.laoshibang.datastructure.Grade;

/** Grid of grades to pick one from. */
public class GradeFilterAdapter extends CheckedAdapter<Grade> {

	public GradeFilterAdapter(Context context) {
		super(context);
	}

	@Override
	protected String typeOf(Grade item) {
		return item.getType();
	}

	@Override
	protected String nameOf(Grade item) {
		return item.getName();
	}
}
