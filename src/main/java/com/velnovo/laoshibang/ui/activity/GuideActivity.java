/*
 * Pages through a fixed set of string resources in a ViewPager, building each page as a centred
 * TextView on demand. A single button both advances the pages and ends the guide. The page-change
 * listener relabels the button on the last page. The click handler reads the pager's current item
 * to choose between moving one page on and done().
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.util.PreferencesUtil;

/**
 * Intro pages shown on the first start and after an update; at the end FirstStart is stored false
 * and the main screen opens.
 */
public class GuideActivity extends BaseActivity {
	/**
	 * Page count and order come only from this array: adding an entry adds a page, and its last
	 * index decides where the button switches to the start label.
	 */
	private static final int[] PAGES = {R.string.guide_page_1, R.string.guide_page_2, R.string.guide_page_3};
	private ViewPager pager;
	private Button next;

	@Override
	protected PageInfo trackPage() {
		return new PageInfo("引导页", "/GuideActivity");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		pager = (ViewPager) findViewById(R.id.vp_guide);
		next = (Button) findViewById(R.id.btn_guide);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return PAGES.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key object is its TextView itself, so an identity comparison is
				// enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				TextView tv = new TextView(GuideActivity.this);
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(20);
				tv.setText(PAGES[position]);
				// The pager shows only views that instantiateItem attaches to the container;
				// destroyItem later removes the same view.
				container.addView(tv);
				return tv;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// With three pages, position 2 shows guide_start, while positions 0 and 1 show
				// guide_next.
				next.setText(position == PAGES.length - 1 ? R.string.guide_start : R.string.guide_next);
			}
		});
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int i = pager.getCurrentItem();
				// With three pages, a click on page 0 or 1 moves one page on; on page 2 the
				// condition fails and done() runs.
				if (i < PAGES.length - 1) pager.setCurrentItem(i + 1);
				else done();
			}
		});
	}

	private void done() {
		// commit() writes synchronously, so the flag is stored before PrimaryActivity is started.
		PreferencesUtil.getSharedPreference(this).edit().putBoolean("FirstStart", false).commit();
		startActivity(new Intent(this, PrimaryActivity.class));
		// Finishing removes the guide from the back stack, so Back from the main screen does not
		// return here.
		finish();
	}
}
