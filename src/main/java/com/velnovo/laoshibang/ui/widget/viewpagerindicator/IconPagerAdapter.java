package com.velnovo.laoshibang.ui.widget.viewpagerindicator;

public interface IconPagerAdapter {
	/**
	 * Get icon representing the page at {@code index} in the adapter.
	 */
	int getIconResId(int index);
	
	/**
	 * Number of pages; valid icon indexes run from 0 to one less than this.
	 */
	public int getCount();
	
}
