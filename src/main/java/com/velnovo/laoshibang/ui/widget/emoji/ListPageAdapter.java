/*
 * Pages through a fixed list of prebuilt views. A page's view is added to the pager when the page
 * is instantiated and removed when it is destroyed. Each view serves as its own page key, so
 * isViewFromObject is an identity check.
 */
package com.velnovo.laoshibang.ui.widget.emoji;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages of the emoji panel: one ready-made view per page.
 */
public class ListPageAdapter extends PagerAdapter {

	private ArrayList<View> views;

	public ListPageAdapter(ArrayList<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = views.get(position);
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
