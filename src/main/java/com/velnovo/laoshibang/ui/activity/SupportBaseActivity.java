/*
 * Base activity that logs each lifecycle callback outside release builds, reports page start and
 * end to the tracker around resume and pause, and builds an optional title bar as soon as a layout
 * is set. setContentView calls initMenu, which looks up the title switcher and the left and right
 * icon and text controls. The public setters then show, hide and fill those views. Subclasses
 * supply trackPage and, because the class is abstract, the ViewFactory makeView method.
 */
package com.velnovo.laoshibang.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher.ViewFactory;

import com.velnovo.laoshibang.Config;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.component.tracker.Tracker;

public abstract class SupportBaseActivity extends FragmentActivity implements ViewFactory {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (!Config.isRelease) {
			Log.d(LIFETAG, getClass().getName() + "#onCreate...");
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		if (!Config.isRelease) {
			Log.d(LIFETAG, getClass().getName() + "#onStart...");
		}
		super.onStart();
	}

	@Override
	protected void onResume() {
		if (!Config.isRelease) {
			Log.d(LIFETAG, getClass().getName() + "#onResume...");
		}
		super.onResume();
		// Page start is sent after super.onResume and only when trackPage returns non-null;
		// lifecycle code 1 is sent whenever tracking is on.
		if (Config.isTrack) {
			PageInfo page = trackPage();
			if (page != null) {
				Tracker.instance(this).trackPageStart(page);
			}
			Tracker.instance(this).trackLifeCycle(1);
		}
	}
	
	@Override
	protected void onPause() {
		if (!Config.isRelease) {
			Log.d(LIFETAG, getClass().getName() + "#onPause...");
		}
		super.onPause();
		// Mirrors onResume: page end is reported from a fresh trackPage result, then lifecycle
		// code 2 is sent.
		if (Config.isTrack) {
			PageInfo page = trackPage();
			if (page != null) {
				Tracker.instance(this).trackPageEnd(page);
			}
			Tracker.instance(this).trackLifeCycle(2);
		}
	}
	
	@Override
	protected void onStop() {
		if (!Config.isRelease) {
			Log.d(LIFETAG, getClass().getName() + "#onStop...");
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		if (!Config.isRelease) {
			Log.d(LIFETAG, getClass().getName() + "#onDestroy...");
		}
		super.onDestroy();
	}
	
	/**
	 * Returning null skips page start and end reporting, while lifecycle events are still sent.
	 */
	protected abstract PageInfo trackPage();
	
	@Override
	public void setContentView(int layoutResID) { 
		super.setContentView(layoutResID);
		// createMenu is read only here, so a subclass must set it to false before calling
		// setContentView to skip the menu lookup.
		if (createMenu) {//do sth initialize menu
			initMenu(); 
		}
	}
	
	/**
	 * initialize menu
	 */
	private void initMenu() {
		tsTitle = (TextSwitcher) findViewById(R.id.menu_title);
		// A layout without a menu_title view gets no menu: the other view fields and menu stay
		// null, so the menu setters below must not be called for it.
		if (tsTitle == null) {
			return;
		}
		tsTitle.setFactory(new ViewFactory() {
			@Override
			public View makeView() {
				TextView t = new TextView(
						SupportBaseActivity.this);
				t.setTextAppearance(SupportBaseActivity.this,
						R.style.menu_title);
				t.setSingleLine();
				t.setEllipsize(TextUtils.TruncateAt.MARQUEE); 
				t.setMarqueeRepeatLimit(-1);
				t.setHorizontallyScrolling(true);
				// TextView marquee scrolling runs only while the view is focused or selected, so
				// the title view is made focusable.
				t.setFocusable(true);
				t.setFocusableInTouchMode(true); 
				
				// Caps the title at half the screen width, e.g. 540 px on a 1080 px wide display;
				// longer titles scroll as a marquee.
				t.setMaxWidth(getResources().getDisplayMetrics().widthPixels / 2);
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER;
				t.setLayoutParams(lp);
				return t;
			}
		});
		Animation inAnim = AnimationUtils.loadAnimation(this,
				R.anim.slide_fade_in_right);
		Animation outAnim = AnimationUtils.loadAnimation(this,
				R.anim.slide_fade_out_left);
		tsTitle.setInAnimation(inAnim);
		tsTitle.setOutAnimation(outAnim);
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		ivRight = (ImageView) findViewById(R.id.iv_right);
		btLeft = (Button) findViewById(R.id.bt_left);
		btRight = (Button) findViewById(R.id.bt_right);
		menu = new MenuBar();
	}
	
	public void setMenuLeftImageResource(int resId) {
		// A resId of -1 hides the icon; any other value makes it visible before the image is set.
		if (resId == -1) {
			ivLeft.setVisibility(View.GONE);
		} else {
			ivLeft.setVisibility(View.VISIBLE);
		}
		ivLeft.setImageResource(resId);
	}

	public void setMenuLeftText(CharSequence txt) {
		// Null or empty text hides the button, so each side shows an icon, a text button or both,
		// depending on which setters were called.
		if (TextUtils.isEmpty(txt)) {
			btLeft.setVisibility(View.GONE);
		} else {
			btLeft.setVisibility(View.VISIBLE);
		}
		btLeft.setText(txt);
	}
	
	public void setMenuRightText(CharSequence txt) {
		if (TextUtils.isEmpty(txt)) {
			btRight.setVisibility(View.GONE);
		} else {
			btRight.setVisibility(View.VISIBLE);
		}
		btRight.setText(txt);
	}

	public void setMenuRightImageResource(int resId) {
		if (resId == -1) {
			ivRight.setVisibility(View.GONE);
		} else {
			ivRight.setVisibility(View.VISIBLE);
		}
		ivRight.setImageResource(resId);
	}

	public void setMenuTitle(CharSequence title) {
		// setCurrentText replaces the title without running the slide-fade animations set in
		// initMenu.
		tsTitle.setCurrentText(title);
	}
	
	public void setLeftClickListener(OnClickListener listener) {
		// One listener serves both the icon and the text button on the left side.
		ivLeft.setOnClickListener(listener);
		btLeft.setOnClickListener(listener);
	}

	public void setRightClickListener(OnClickListener listener) {
		ivRight.setOnClickListener(listener);
		btRight.setOnClickListener(listener);
	}
	
	@Deprecated
	public MenuBar getMenu() {
		return menu;
	}

	public class MenuBar {
		@Deprecated
		public ImageView getMenu_left_btn() {
			// Side effect: sets the back drawable and makes the left icon visible before returning
			// it.
			setMenuLeftImageResource(R.drawable.back);
			return ivLeft;
		}
		@Deprecated
		public TextSwitcher getMenu_title() {
			return tsTitle;
		}
		@Deprecated
		public Button getMenu_right_btn() {
			return btRight;
		}
		@Deprecated
		public void setTitle(String s) {
			setMenuTitle(s);
		}
	}
	
	/*
	 * Instance variables
	 * 
	 */
	private final String LIFETAG = "==activity life==";
	
	private MenuBar menu = null;
	
	protected boolean createMenu = true;
	
	protected ImageView ivLeft = null;
	protected ImageView ivRight = null;
	protected Button btLeft = null;
	protected Button btRight = null;
	protected TextSwitcher tsTitle = null;
	
}
