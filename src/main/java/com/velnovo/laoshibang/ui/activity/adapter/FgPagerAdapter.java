package com.velnovo.laoshibang.ui.activity.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.velnovo.laoshibang.database.dao.SubjectInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One course list page per subject, titled by the subject's name. A page is kept by its subject's
 * name, so a rebuilt adapter with other subjects does not show the old subjects' pages.
 * It keeps its own copy of the subjects its pages were made from, as CourseFragment refills its
 * list on the network thread.
 */
public class FgPagerAdapter extends FragmentsAdapter {

	private final List<SubjectInfo> subjects;

	public FgPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, List<SubjectInfo> subjects) {
		super(fm, fragments);
		// Copied, so titles and ids stay with the subjects these pages were made for.
		this.subjects = new ArrayList<SubjectInfo>(subjects);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return subjects.get(position).getSubjectName();
	}

	@Override
	public long getItemId(int position) {
		// Subjects of the same name get the same id and so reuse the page of that name across
		// rebuilds; a null name is hashed as "null".
		return String.valueOf(subjects.get(position).getSubjectName()).hashCode();
	}
}
