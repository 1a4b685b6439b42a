package com.velnovo.laoshibang.ui.activity.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.velnovo.laoshibang.database.dao.SubjectInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One course list page per subject, titled by the subject's name. A page is kept by its subject's
 * name, so a rebuilt adapter with other subjects does not show the old subjects' pages.
 */
public class FgPagerAdapter extends FragmentsAdapter {

	private final List<SubjectInfo> subjects;

	public FgPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, List<SubjectInfo> subjects) {
		super(fm, fragments);
		this.subjects = subjects;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return subjects.get(position).getSubjectName();
	}

	@Override
	public long getItemId(int position) {
		return String.valueOf(subjects.get(position).getSubjectName()).hashCode();
	}
}
