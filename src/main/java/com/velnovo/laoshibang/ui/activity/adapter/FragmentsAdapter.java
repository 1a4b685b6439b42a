/*
 * Serves a list of fragments as ViewPager pages, one page per list element, with optional tab
 * titles matched to pages by index. The page count comes from the fragment list alone, so the
 * titles may be missing or fewer than the pages.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of given fragments, titled by the given titles (for PagerSlidingTabStrip).
 */
public class FragmentsAdapter extends FragmentPagerAdapter {

	/**
	 * Kept as the reference passed in, so getItem and getCount read the caller's list on each
	 * call.
	 */
	protected final ArrayList<Fragment> fragments;
	private final ArrayList<String> titles;

	public FragmentsAdapter(FragmentManager fm, ArrayList<Fragment> fragments, ArrayList<String> titles) {
		super(fm);
		this.fragments = fragments;
		this.titles = titles;
	}

	public FragmentsAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		this(fm, fragments, null);
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// A null title list, or a position past its end, gives a null title; e.g. three fragments
		// with titles {"A","B"} give null at position 2.
		return titles == null || position >= titles.size() ? null : titles.get(position);
	}
}
