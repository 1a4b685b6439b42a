/*
 * Base screen for the app's activities: it logs each lifecycle step in non-release builds and,
 * when tracking is on, reports page start and end plus a lifecycle code to the Tracker. It also
 * wires an optional title bar whose root has id menu: setContentView(int) looks it up, builds the
 * animated title switcher, caches the side icons and buttons, and resets the bar to hidden. Every
 * menu setter and getMenu throw IllegalStateException while no such bar was found, so they can
 * only run after setContentView(int) with a layout that includes it. A shared Handler passes
 * messages to the overridable handleMessage through a weak reference.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.velnovo.laoshibang.Config;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.component.tracker.Tracker;

import java.lang.ref.WeakReference;

public abstract class BaseActivity extends FragmentActivity {

	/**
	 * Tag for the lifecycle logs, which are written only while Config.isRelease is false.
	 */
	private final String LIFETAG = "==activity life==";

	/**
	 * Built in initMenu only when the layout has the menu bar, so it stays null otherwise; getMenu
	 * throws before it can hand out that null.
	 */
	private MenuBar menu = null;

	/**
	 * Reads and writes the outer activity's menu fields, so it reflects whatever the current
	 * setters have done.
	 */
	@Deprecated
	public class MenuBar {// 兼容代码

		@Deprecated
		public ImageView getMenu_left_btn() {
			// Each call resets the left icon to the back drawable and makes it visible, even if a
			// subclass had hidden or replaced it.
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
		public void setTitle(String title) {
			setMenuTitle(title);
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		if (!Config.isRelease) {
			Log.d(LIFETAG, getClass().getName() + "#onCreate...");
		}
		super.onCreate(savedInstanceState);
	}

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

		// Page start and end are reported only when trackPage gives a PageInfo, while
		// trackLifeCycle runs on every resume (code 1) and pause (code 2) regardless.
		if (Config.isTrack) {
			PageInfo p = trackPage();
			if (p != null) {
				Tracker.instance(this).trackPageStart(p);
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
		if (Config.isTrack) {
			PageInfo p = trackPage();
			if (p != null) {
				Tracker.instance(this).trackPageEnd(p);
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
	 * Called on every resume and pause when tracking is on; returning null skips only the page
	 * start and end events.
	 */
	protected abstract PageInfo trackPage();

	// ///////////////////////////////////MENU//////////////////////////////////////////////////
	protected View menuView;
	protected TextSwitcher tsTitle;
	public ImageView ivLeft = null, ivRight = null;
	public Button btLeft = null, btRight = null;

	/**
	 * Only this overload looks up the menu bar, so a layout set another way leaves menuView null
	 * and the menu setters throw.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initMenu();
	}

	private void initMenu() {
		menuView = findViewById(R.id.menu);

		// A layout without a view whose id is menu skips all of this, leaving the menu fields
		// null.
		if (menuView != null) {
			tsTitle = (TextSwitcher) findViewById(R.id.menu_title);
			// The TextSwitcher calls this factory for each child it holds; each child is a centred
			// single-line marquee TextView.
			tsTitle.setFactory(new ViewSwitcher.ViewFactory() {
				@Override
				public View makeView() {
					Context mContext = BaseActivity.this;
					TextView textView = new TextView(BaseActivity.this);
					textView.setTextAppearance(mContext, R.style.menu_title);
					textView.setSingleLine();
					textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					// A repeat limit of -1 scrolls the marquee without end, and the view has to be
					// focusable for the marquee to run.
					textView.setMarqueeRepeatLimit(-1);
					textView.setHorizontallyScrolling(true);
					textView.setFocusable(true);
					textView.setFocusableInTouchMode(true);
					// Caps the title at half the screen width, so a longer title scrolls instead
					// of pushing the side controls away.
					textView.setMaxWidth(getResources().getDisplayMetrics().widthPixels / 2);
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER;
					textView.setLayoutParams(lp);
					return textView;
				}
			});
			Animation in = AnimationUtils.loadAnimation(this,
					R.anim.slide_fade_in_right);
			Animation out = AnimationUtils.loadAnimation(this,
					R.anim.slide_fade_out_left);
			// These animations run only when the text is changed with setText; setMenuTitle uses
			// setCurrentText, which swaps the text without animating.
			tsTitle.setInAnimation(in);
			tsTitle.setOutAnimation(out);
			ivLeft = (ImageView) findViewById(R.id.iv_left);
			ivRight = (ImageView) findViewById(R.id.iv_right);
			btLeft = (Button) findViewById(R.id.bt_left);
			btRight = (Button) findViewById(R.id.bt_right);
			// 兼容代码
			menu = new MenuBar();
			// Leaves the whole bar hidden, so a subclass must call setMenuVisibility(View.VISIBLE)
			// before it shows.
			resetMenu();
		}
	}

	/**
	 * 设置左边icon
	 * 
	 * @param resId
	 */
	public void setMenuLeftImageResource(int resId) {
		if (menuView != null) {
			// -1 is the marker for hiding the icon; any other value is passed to setImageResource
			// as a drawable id.
			if (resId == -1) {
				ivLeft.setVisibility(View.GONE);
			} else {
				ivLeft.setVisibility(View.VISIBLE);
				ivLeft.setImageResource(resId);
			}
		} else {
			throw new IllegalStateException(
					"you must include menu.xml in your layout resource with id='menu'");
		}

	}

	/**
	 * 左边文字内容
	 * 
	 * @param txt
	 */
	public void setMenuLeftText(CharSequence txt) {
		if (menuView != null) {
			// Null or empty text hides the button, but setText still runs, so the button's old
			// label is cleared too.
			if (TextUtils.isEmpty(txt)) {
				btLeft.setVisibility(View.GONE);
			} else {
				btLeft.setVisibility(View.VISIBLE);
			}
			btLeft.setText(txt);

		} else {
			throw new IllegalStateException(
					"you must include menu.xml in your layout resource with id='menu'");
		}
	}

	/**
	 * 右边文字内容
	 * 
	 * @param txt
	 */
	public void setMenuRightText(CharSequence txt) {
		if (menuView != null) {

			if (TextUtils.isEmpty(txt)) {
				btRight.setVisibility(View.GONE);
			} else {
				btRight.setVisibility(View.VISIBLE);
			}
			btRight.setText(txt);

		} else {
			throw new IllegalStateException(
					"you must include menu.xml in your layout resource with id='menu'");
		}
	}

	/**
	 * 右边icon
	 * 
	 * @param resId
	 */
	public void setMenuRightImageResource(int resId) {
		if (menuView != null) {
			if (resId == -1) {
				ivRight.setVisibility(View.GONE);
			} else {
				ivRight.setVisibility(View.VISIBLE);
				ivRight.setImageResource(resId);
			}
		} else {
			throw new IllegalStateException(
					"you must include menu.xml in your layout resource with id='menu'");
		}
	}

	/**
	 * 中间标题
	 * 
	 * @param title
	 */
	public void setMenuTitle(CharSequence title) {
		if (menuView != null) {
			// Swaps the current text straight away without animation; passing null leaves the
			// current text of the visible child unchanged.
			tsTitle.setCurrentText(title);
		} else {
			throw new IllegalStateException(
					"you must include menu.xml in your layout resource with id='menu'");
		}
	}

	/**
	 * 左边button和icon同时有效
	 * 
	 * @param listener
	 */
	public void setMenuLeftClickListener(View.OnClickListener listener) {
		if (menuView != null) {
			// Icon and button share one listener, and null removes it from both.
			ivLeft.setOnClickListener(listener);
			btLeft.setOnClickListener(listener);
		} else {
			throw new IllegalStateException(
					"you must include menu.xml in your layout resource with id='menu'");
		}
	}

	/**
	 * 右边button和icon同时有效
	 * 
	 * @param listener
	 */
	public void setMenuRightClickListener(View.OnClickListener listener) {
		if (menuView != null) {
			ivRight.setOnClickListener(listener);
			btRight.setOnClickListener(listener);
		} else {
			throw new IllegalStateException(
					"you must include menu.xml in your layout resource with id='menu'");
		}
	}

	/**
	 * 设置整个菜单显示还是隐藏
	 * 
	 * @param visibility
	 */
	public void setMenuVisibility(int visibility) {
		if (menuView != null) {
			menuView.setVisibility(visibility);
		} else {
			throw new IllegalStateException(
					"you must include menu.xml in your layout resource with id='menu'");
		}
	}

	/**
	 * 初始化menu
	 */
	public void resetMenu() {
		if (menuView != null) {
			// Hides the bar, the left button, the right icon and the right button, and clears both
			// click listeners, but ends by showing the left icon again with the back drawable.
			menuView.setVisibility(View.GONE);
			btLeft.setVisibility(View.GONE);
			ivRight.setVisibility(View.GONE);
			btRight.setVisibility(View.GONE);
			setMenuLeftClickListener(null);
			setMenuRightClickListener(null);
			setMenuLeftImageResource(R.drawable.back);
		} else {
			throw new IllegalStateException(
					"you must include menu.xml in your layout resource with id='menu'");
		}
	}

	@Deprecated
	public MenuBar getMenu() {
		if (menuView == null) {
			throw new IllegalStateException(
					"you must include menu.xml in your layout resource with id='menu'");
		}
		return menu;
	}

	// //////////////////////////////////////////////////////////////////////
	/* Handler */
	protected Handler mHandler = new MHandler(this);

	/* 接收消息 */
	protected void handleMessage(Message msg) {
	}

	/**
	 * Holds the activity only weakly, so queued or delayed messages do not keep a finished
	 * activity alive.
	 */
	private static class MHandler extends Handler {
		private final WeakReference<BaseActivity> mActivity;

		public MHandler(BaseActivity activity) {
			mActivity = new WeakReference<BaseActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BaseActivity activity = mActivity.get();
			// When the activity has already been collected, the message is dropped without a call.
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}

}
