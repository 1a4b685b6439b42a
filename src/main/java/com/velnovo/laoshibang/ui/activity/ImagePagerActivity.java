/*
 * Builds a black ViewPager in code as the whole content view, with one match-parent ImageView per
 * URL from the intent. Each image is loaded through the shared ImageLoader singleton and sends its
 * taps to the activity's onClick. The loader gets a default configuration only when it has not
 * been initialised yet. A missing URL list becomes an empty one, which gives a pager with no
 * pages.
 */
package com.velnovo.laoshibang.ui.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/**
 * Full-screen pictures to swipe through. Extras: image_urls (ArrayList of URLs), image_index (the
 * first one shown). A tap closes it.
 */
public class ImagePagerActivity extends Activity implements View.OnClickListener {
	ViewPager pager;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The check keeps any configuration already set elsewhere and avoids initialising the
		// singleton twice.
		if (!ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		ArrayList<String> list = (ArrayList<String>) getIntent().getSerializableExtra("image_urls");
		final ArrayList<String> urls = list == null ? new ArrayList<String>() : list;
		pager = new ViewPager(this);
		pager.setBackgroundColor(Color.BLACK);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(ImagePagerActivity.this);
				image.setOnClickListener(ImagePagerActivity.this);
				// Match-parent size makes each image fill its page, so a tap anywhere on the page
				// reaches onClick.
				container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				ImageLoader.getInstance().displayImage(urls.get(position), image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// This runs after the adapter is set, so the index refers to real pages. The pager clamps
		// an index past the end: 5 with three URLs shows the last image.
		pager.setCurrentItem(getIntent().getIntExtra("image_index", 0));
		setContentView(pager);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
