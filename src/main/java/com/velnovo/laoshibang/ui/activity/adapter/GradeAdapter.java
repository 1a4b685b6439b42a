package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;

/** List of grades in the grade and subject panels; picks one as GradeFilterAdapter does. */
public class GradeAdapter extends GradeFilterAdapter {

	/**
	 * Behaves exactly as GradeFilterAdapter; only the type differs.
	 */
	public GradeAdapter(Context context) {
		super(context);
	}
}
