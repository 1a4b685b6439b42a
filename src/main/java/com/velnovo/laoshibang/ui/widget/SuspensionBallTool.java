/*
 * A pop-up tool ball that shows a square transparent PopupWindow whose single FrameLayout
 * container stacks interchangeable panels: a main menu, a text content panel, a color and stroke
 * settings panel, and a panel of "new" choices. The static build() records the starting state
 * (lock flag, timer base, content text, color and stroke indices) and builds the main menu. Each
 * build method finds or inflates its panel once, then re-adds it to the container so it sits on
 * top. Return buttons remove a panel to reveal the one beneath. User choices go to the host
 * through ActionCmd.onCommand, and most choices also dismiss the window. Layout changes on the
 * menu and "new" panels start fan-out animations, and a Chronometer keeps running while the window
 * is shown once a timer base exists.
 */
package com.velnovo.laoshibang.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velnovo.laoshibang.R;

public class SuspensionBallTool extends PopupWindow implements View.OnClickListener, View.OnLayoutChangeListener {

	/**
	 * Command codes sent as the first argument of onCommand. The extra is a Boolean lock state for
	 * CMD_LOCK, a Long elapsedRealtime base for CMD_TIMER, an Integer color for CMD_SETTING_COLOR,
	 * an Integer pixel width for CMD_SETTING_STROKE, and null for the quit and new commands.
	 */
	public static final int CMD_QUIT = 00;
	public static final int CMD_LOCK = CMD_QUIT + 1;
	public static final int CMD_TIMER = CMD_LOCK + 1;
	public static final int CMD_SETTING_STROKE = 04;
	public static final int CMD_SETTING_COLOR = CMD_SETTING_STROKE + 1;
	public static final int CMD_NEW_VIDEO = 06;
	public static final int CMD_NEW_PHOTO = CMD_NEW_VIDEO + 1;
	public static final int CMD_NEW_BOARD = CMD_NEW_PHOTO + 1;
	public static final int CMD_NEW_PDF = CMD_NEW_BOARD + 1;

	public interface ActionCmd {
		public void onCommand(int cmd, Object extra);
	}

	/**
	 * The panels are children of this FrameLayout, which draws its children in order, so the last
	 * child added appears on top.
	 */
	private FrameLayout container;
	private Context mContext;
	private ActionCmd cmdAction;

	private View newPanel;
	private View menuPanel;
	private View contentPanel;
	private View settingPanel;

	private View lockBtn;
	private boolean lock;
	private Chronometer chronometer;
	/**
	 * An elapsedRealtime value where the timer started; 0 means the timer has not been started.
	 */
	private long baseTime;
	private TextView content;
	private String contentV;
	/**
	 * Index of the preselected color item, 0 to 2; strokeV is likewise 0 to 2 and is offset by 3
	 * when used as an index into settingItem.
	 */
	private int colorV;
	private int strokeV;

	private View[] menuItem = new View[6];
	private View[] newItem = new View[5];
	private View[] settingItem = new View[7];

	/**
	 * Width and height of the popup in pixels.
	 */
	private int W_H;
	private float padding;

	private SuspensionBallTool(Context context) {
		super(context);
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		container = (FrameLayout) inflater.inflate(R.layout.tool_panel, null);

		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		// 288 dp converted to pixels, for example 576 px at density 2.0.
		W_H = (int) (288 * dm.density);
		// Because padding is 0, the animated items end flush against the panel edges.
		padding = 0 * dm.density;

		setWidth(W_H);
		setHeight(W_H);
		ColorDrawable dw = new ColorDrawable(0x0);
		setBackgroundDrawable(dw);
		setFocusable(true);
		setOutsideTouchable(false);
		setContentView(container);
	}

	/**
	 * The fields must be set before buildMenu, because the first buildMenu call reads lock and
	 * baseTime to set up the lock button and the chronometer.
	 */
	public static SuspensionBallTool build(Context context, ActionCmd cmd, boolean lock, long baseTime, String content, int color, int stroke) {
		final SuspensionBallTool tool = new SuspensionBallTool(context);
		tool.lock = lock;
		tool.baseTime = baseTime;
		tool.contentV = content;
		tool.colorV = color;
		tool.strokeV = stroke;
		tool.buildMenu();
		tool.cmdAction = cmd;
		tool.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// A disabled timer item serves as the "timer running" flag. Stopping only halts
				// the display; the base is kept, so the next show resumes counting from the same
				// start.
				if (!tool.menuItem[2].isEnabled()) {
					tool.chronometer.stop();
				}				
			}
		});
		return tool;
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		// Re-adds the menu on top and registers the layout listener again, so the fan-out
		// animation replays each time the window is shown.
		buildMenu();
		if (!menuItem[2].isEnabled()) {
			chronometer.start();
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	private void animateMenu() {
		// Every menu item starts at the quit item's position. Items 1 and 2 slide to the left and
		// top edges, item 3 to the right edge, item 4 to the bottom edge, and item 5 to the
		// bottom-right corner. For example, with a panel width of 576 and an item width of 96,
		// item 3 ends at X 480.
		float startX = menuItem[0].getX();
		float startY = menuItem[0].getY();
		AnimatorSet set = new AnimatorSet();
		
		set.play(
				ObjectAnimator.ofFloat(menuItem[1], View.X, new float[] { startX, padding }))
				.with(ObjectAnimator.ofFloat(menuItem[2], View.Y, new float[] { startY, padding }))
				.with(ObjectAnimator.ofFloat(menuItem[3], View.X, new float[] { startX, menuPanel.getWidth() - menuItem[3].getWidth() - padding }))
				.with(ObjectAnimator.ofFloat(menuItem[4], View.Y, new float[] { startY, menuPanel.getHeight() - menuItem[4].getHeight() - padding }))
				.with(ObjectAnimator.ofFloat(menuItem[5], View.X, new float[] { startX, menuPanel.getWidth() - menuItem[5].getWidth() - padding }))
				.with(ObjectAnimator.ofFloat(menuItem[5], View.Y, new float[] { startY, menuPanel.getHeight() - menuItem[5].getHeight() - padding }));
		set.setDuration(mContext.getResources().getInteger(android.R.integer.config_shortAnimTime));
		set.setInterpolator(new DecelerateInterpolator());
		set.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The listener is removed once the animation ends, so later layout passes do not
				// replay the fan-out until buildMenu registers it again.
				menuPanel.removeOnLayoutChangeListener(SuspensionBallTool.this);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		set.start();
	}

	private void animateNew() {
		// The return button is the origin here; the four options slide to the left, top, right and
		// bottom edges.
		float startX = newItem[4].getX();
		float startY = newItem[4].getY();
		AnimatorSet set = new AnimatorSet();
		set.play(ObjectAnimator.ofFloat(newItem[0], View.X, new float[] { startX, padding }))
				.with(ObjectAnimator.ofFloat(newItem[1], View.Y, new float[] { startY, padding }))
				.with(ObjectAnimator.ofFloat(newItem[2], View.X, new float[] { startX, newPanel.getWidth() - newItem[2].getWidth() - padding }))
				.with(ObjectAnimator.ofFloat(newItem[3], View.Y, new float[] { startY, newPanel.getHeight() - newItem[3].getHeight() - padding }));
		set.setDuration(mContext.getResources().getInteger(android.R.integer.config_shortAnimTime));
		set.setInterpolator(new DecelerateInterpolator());
		set.start();
	}

	public SuspensionBallTool buildContent() {
		if (contentPanel == null) {
			contentPanel = container.findViewById(R.id.rl_content);
			contentPanel.findViewById(R.id.iv_content_return).setOnClickListener(this);
			content = (TextView) contentPanel.findViewById(R.id.tv_content);
			content.setText(contentV);
		}
		// Removing and then re-adding the panel moves it to the top of the stack, even if it is
		// already attached.
		container.removeView(contentPanel);
		container.addView(contentPanel);
		return this;
	}

	public SuspensionBallTool buildNew() {
		if (newPanel == null) {
			newPanel = container.findViewById(R.id.rl_new_content);
			newItem[0] = newPanel.findViewById(R.id.ll_new_video);
			newItem[1] = newPanel.findViewById(R.id.ll_new_photo);
			newItem[2] = newPanel.findViewById(R.id.ll_new_whiteboard);
			newItem[3] = newPanel.findViewById(R.id.ll_new_pdf);
			newItem[4] = newPanel.findViewById(R.id.iv_new_return);
			for (View v : newItem) {
				v.setOnClickListener(this);
			}
			// Unlike the menu listener, this one is never removed, so every layout change of
			// newPanel replays animateNew.
			newPanel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					Log.e("", "newPanel layout listener");
					animateNew();
				}
			});
		}
		container.removeView(newPanel);
		container.addView(newPanel);
		return this;
	}

	public SuspensionBallTool buildSetting() {
		if (settingPanel == null) {
			// This panel is inflated from its own layout, whereas the other panels are found
			// inside tool_panel.
			settingPanel = inflater.inflate(R.layout.suspension_setting, null);
			settingItem[0] = settingPanel.findViewById(R.id.iv_color_one);
			settingItem[1] = settingPanel.findViewById(R.id.iv_color_two);
			settingItem[2] = settingPanel.findViewById(R.id.iv_color_three);
			settingItem[3] = settingPanel.findViewById(R.id.iv_stroke_one);
			settingItem[4] = settingPanel.findViewById(R.id.iv_stroke_two);
			settingItem[5] = settingPanel.findViewById(R.id.iv_stroke_three);
			settingItem[6] = settingPanel.findViewById(R.id.iv_setting_return);
			try{
				// An index outside the array bounds throws, and the handler falls back to
				// selecting the first color.
				settingItem[colorV].setSelected(true);
			}
			catch (Exception e) {
				e.printStackTrace();
				settingItem[0].setSelected(true);
			}
			// stroke items follow the three color items
			try{
				// For example, strokeV 1 selects settingItem[4]. An out-of-range index falls back
				// to the first stroke item.
				settingItem[strokeV+3].setSelected(true);
			}
			catch (Exception e) {
				e.printStackTrace();
				settingItem[3].setSelected(true);
			}
			for(View v:settingItem){
				v.setOnClickListener(this);
			}
		}
		container.removeView(settingPanel);
		container.addView(settingPanel);
		return this;
	}

	public SuspensionBallTool buildMenu() {
		if (menuPanel == null) {
			menuPanel = container.findViewById(R.id.rl_menu);
			menuItem[0] = menuPanel.findViewById(R.id.ll_quit);
			menuItem[1] = menuPanel.findViewById(R.id.ll_lock);
			menuItem[2] = menuPanel.findViewById(R.id.ll_timer);
			menuItem[3] = menuPanel.findViewById(R.id.ll_content);
			menuItem[4] = menuPanel.findViewById(R.id.ll_setting);
			menuItem[5] = menuPanel.findViewById(R.id.ll_new);
			for (View v : menuItem) {
				v.setOnClickListener(this);
			}
			lockBtn = menuPanel.findViewById(R.id.iv_lock_btn);
			lockBtn.setSelected(lock);
			chronometer = (Chronometer) menuPanel.findViewById(R.id.cm_timer_show);
			// With no base, a placeholder label is shown and the timer item stays clickable.
			// Otherwise the chronometer continues from the stored base and the item is disabled.
			if(baseTime==0){
				chronometer.setText("开始计时");
			}
			else{
				chronometer.setBase(baseTime);
				chronometer.start();
				menuItem[2].setEnabled(false);
			}
		}
		// The listener is added on each call and removed when animateMenu finishes.
		menuPanel.addOnLayoutChangeListener(this);
		container.removeView(menuPanel);
		container.addView(menuPanel);
		return this;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		animateMenu();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_quit:
			cmdAction.onCommand(CMD_QUIT, null);
			dismiss();
			break;
		case R.id.ll_lock:
			// Toggles the button state and reports the new state as the extra.
			lockBtn.setSelected(!lockBtn.isSelected());
			cmdAction.onCommand(CMD_LOCK, lockBtn.isSelected());
			break;
		case R.id.ll_timer:
			// Setting the base to now makes the display count from zero. The same value goes to
			// the host, which can pass it back as baseTime on the next build.
			long time = SystemClock.elapsedRealtime();
			chronometer.setBase(time);
			chronometer.start();
			v.setEnabled(false);
			cmdAction.onCommand(CMD_TIMER, time);
			dismiss();
			break;
		case R.id.ll_content:
			buildContent();
			break;
		case R.id.ll_setting:
			buildSetting();
			break;
		case R.id.iv_setting_return:
			// The return buttons only remove their panel, which exposes the panel stacked below
			// it.
			container.removeView(settingPanel);
			break;
		case R.id.iv_color_one:
			selectColor(v);
			dismiss();
			break;
		case R.id.iv_color_two:
			selectColor(v);
			dismiss();
			break;
		case R.id.iv_color_three:
			selectColor(v);
			dismiss();
			break;
		case R.id.iv_stroke_one:
			selectStroke(v);
			dismiss();
			break;
		case R.id.iv_stroke_two:
			selectStroke(v);
			dismiss();
			break;
		case R.id.iv_stroke_three:
			selectStroke(v);
			dismiss();
			break;
		case R.id.iv_content_return:
			container.removeView(contentPanel);
			break;
		case R.id.ll_new:
			buildNew();
			break;
		case R.id.iv_new_return:
			container.removeView(newPanel);
			break;
		case R.id.ll_new_video:
			cmdAction.onCommand(CMD_NEW_VIDEO, null);
			dismiss();
			break;
		case R.id.ll_new_photo:
			cmdAction.onCommand(CMD_NEW_PHOTO, null);
			dismiss();
			break;
		case R.id.ll_new_whiteboard:
			cmdAction.onCommand(CMD_NEW_BOARD, null);
			dismiss();
			break;
		case R.id.ll_new_pdf:
			cmdAction.onCommand(CMD_NEW_PDF, null);
			dismiss();
			break;
		}
	}

	private void selectColor(View v) {
		// Clicking the color that is already selected does nothing and sends no command. Otherwise
		// only the three color items, indices 0 to 2, are cleared before the new one is selected.
		if (!v.isSelected()) {
			for (int i = 0; i < 3; i++) {
				settingItem[i].setSelected(false);
			}
			v.setSelected(true);
			int color = Color.BLACK;
			switch (v.getId()) {
			case R.id.iv_color_one:
				color = Color.BLACK;
				break;
			case R.id.iv_color_two:
				color = Color.RED;
				break;
			case R.id.iv_color_three:
				color = Color.BLUE;
				break;
			}
			cmdAction.onCommand(CMD_SETTING_COLOR, color);
		}
	}

	private void selectStroke(View v) {
		if (!v.isSelected()) {
			// Only the stroke items, indices 3 to 5, are cleared, so the color selection is kept.
			for (int i = 3; i < 6; i++) {
				settingItem[i].setSelected(false);
			}
			v.setSelected(true);
			int stroke = 1;
			// The compound assignment truncates the result to an int. At density 2.0 the widths
			// are 2, 4 and 8 px. At density 1.5 the base becomes 1, giving 1, 2 and 4 px.
			stroke *= mContext.getResources().getDisplayMetrics().density;
			switch (v.getId()) {
			case R.id.iv_stroke_one:
				break;
			case R.id.iv_stroke_two:
				stroke *= 2;
				break;
			case R.id.iv_stroke_three:
				stroke *= 4;
				break;
			}
			cmdAction.onCommand(CMD_SETTING_STROKE, stroke);
		}
	}

	/**
	 * Set in the constructor and reused by buildSetting to inflate the settings layout.
	 */
	LayoutInflater inflater;
}
