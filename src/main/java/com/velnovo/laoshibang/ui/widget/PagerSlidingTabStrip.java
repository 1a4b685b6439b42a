/*
 * Draws one clickable text tab per page of the attached ViewPager, with an orange bar under the
 * current tab that slides as the pages scroll. setViewPager must come first: it installs the
 * strip's own page listener and builds the tabs. notifyDataSetChanged rebuilds the tabs when the
 * adapter changes. The page listener stores the position and offset for onDraw, recolours the
 * selected tab and keeps the current tab centred. It then forwards every event to the delegate set
 * by setOnPageChangeListener.
 */
package com.velnovo.laoshibang.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovo.laoshibang.R;

/**
 * Tab titles of a ViewPager (from its adapter's getPageTitle) with a sliding underline under the
 * current page. Tabs share the width when they fit, and scroll when they don't.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private final LinearLayout tabs;
	private final Paint paint = new Paint();
	private final int indicatorHeight, tabPadding;
	private ViewPager pager;
	/**
	 * setViewPager takes the pager's single page listener slot, so callers register here to still
	 * get the page events.
	 */
	private ViewPager.OnPageChangeListener delegate;
	/**
	 * currentPosition and offset follow the finger during a drag and drive the bar;
	 * selectedPosition changes only in onPageSelected and drives the text colour.
	 */
	private int currentPosition, selectedPosition;
	private float offset;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		setWillNotDraw(false);
		tabs = new LinearLayout(context);
		addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		indicatorHeight = dp(3);
		tabPadding = dp(16);
		paint.setColor(getResources().getColor(R.color.orange));
	}

	private int dp(int v) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.setOnPageChangeListener(pageListener);
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		delegate = listener;
	}

	public void notifyDataSetChanged() {
		tabs.removeAllViews();
		// A pager with no adapter yields no tabs, and a null page title leaves its tab blank.
		int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(pager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setPadding(tabPadding, tabPadding / 2, tabPadding, tabPadding / 2);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			// Wrap width with weight 1 lets the tabs split the spare width when they fit;
			// fillViewport lets the row grow past the view and scroll when they don't.
			tabs.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
		}
		currentPosition = selectedPosition = pager.getCurrentItem();
		offset = 0;
		updateTabStyles();
		invalidate();
	}

	private void updateTabStyles() {
		for (int i = 0; i < tabs.getChildCount(); i++) {
			((TextView) tabs.getChildAt(i)).setTextColor(getResources().getColor(i == selectedPosition ? R.color.orange : R.color.black_1));
		}
	}

	private void scrollToChild(int position, float positionOffset) {
		View tab = tabs.getChildAt(position);
		if (tab != null) {
			// Centres the tab in the strip; e.g. a tab at left 300 and width 100 in a 400-wide
			// strip, at offset 0.5, scrolls to 350 minus 150, giving 200.
			scrollTo((int) (tab.getLeft() + positionOffset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2, 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		View tab = tabs.getChildAt(currentPosition);
		if (tab == null) return;
		float left = tab.getLeft(), right = tab.getRight();
		View next = tabs.getChildAt(currentPosition + 1);
		// Moves both edges toward the next tab; offset 0.25 between tabs spanning 0–100 and
		// 100–300 draws the bar from 25 to 150.
		if (offset > 0f && next != null) {
			left += offset * (next.getLeft() - left);
			right += offset * (next.getRight() - right);
		}
		canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), paint);
	}

	private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			currentPosition = position;
			offset = positionOffset;
			scrollToChild(position, positionOffset);
			invalidate();
			if (delegate != null) delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageSelected(int position) {
			selectedPosition = position;
			updateTabStyles();
			if (delegate != null) delegate.onPageSelected(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Once scrolling settles, the strip snaps to centre the current tab with no offset.
			if (state == ViewPager.SCROLL_STATE_IDLE) scrollToChild(pager.getCurrentItem(), 0);
			if (delegate != null) delegate.onPageScrollStateChanged(state);
		}
	};
}
