/*
 * Shows short toasts and full-screen overlays of a spinner with optional text lines. Each show
 * method builds its view through init, then attach adds it over the activity's content or a given
 * parent and returns it. The caller keeps that view and passes it to hideProgressView or
 * hideProgressBar to remove it.
 */
package com.velnovo.laoshibang.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts and the progress overlays laid over a screen's content while a request runs.
 */
public class AlertUtil {

	public static void showToast(Context context, String msg) {
		// A null context or null message shows nothing.
		if (context != null && msg != null) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/** Spinner with a message over the screen. */
	public static class TitleProgressBar extends LinearLayout {
		public TitleProgressBar(Context context, String msg) {
			super(context);
			// A null message leaves just the spinner, since init hides null lines.
			init(this, msg == null ? null : new String[]{msg});
		}
	}

	/** Spinner with a title and a content line that can be updated (e.g. upload progress). */
	public static class ProgressView extends LinearLayout {
		private final TextView content;

		public ProgressView(Context context, String title, String content) {
			super(context);
			TextView[] tv = init(this, new String[]{title, content});
			// tv[1] is the content line; it starts hidden if content was null.
			this.content = tv[1];
		}

		public void updateContent(String text) {
			content.setText(text);
			// Made visible here because a null initial content left it GONE.
			content.setVisibility(VISIBLE);
		}
	}

	/** Plain spinner that blocks the screen. */
	public static class ProgressWait extends LinearLayout {
		public ProgressWait(Context context) {
			super(context);
			init(this, null);
		}
	}

	private static TextView[] init(LinearLayout l, String[] lines) {
		l.setOrientation(LinearLayout.VERTICAL);
		l.setGravity(Gravity.CENTER);
		// Translucent black backdrop over the whole parent.
		l.setBackgroundColor(0x66000000);
		// Clickable so the overlay takes the taps and the screen beneath can't be used while it is
		// shown.
		l.setClickable(true);
		l.addView(new ProgressBar(l.getContext()));
		TextView[] tv = new TextView[lines == null ? 0 : lines.length];
		for (int i = 0; i < tv.length; i++) {
			tv[i] = new TextView(l.getContext());
			tv[i].setTextColor(Color.WHITE);
			tv[i].setText(lines[i]);
			// A null line is still added but GONE, so it takes no space and can be shown later.
			tv[i].setVisibility(lines[i] == null ? View.GONE : View.VISIBLE);
			l.addView(tv[i]);
		}
		return tv;
	}

	private static <V extends View> V attach(Activity activity, ViewGroup parent, V v) {
		// Without a parent, the activity's content frame is used; with neither, the view is
		// returned unattached.
		if (parent == null && activity != null) parent = (ViewGroup) activity.findViewById(android.R.id.content);
		if (parent != null) parent.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return v;
	}

	public static TitleProgressBar showProgressBar(View anchor, Activity activity, String msg) {
		Context c = activity != null ? activity : anchor.getContext();
		// With an activity, the bar goes on its content frame; without one, it goes on the
		// anchor's root view.
		ViewGroup parent = activity == null && anchor != null ? (ViewGroup) anchor.getRootView() : null;
		return attach(activity, parent, new TitleProgressBar(c, msg));
	}

	/** Hides the bar; a non-null msg is shown as a toast. */
	public static void hideProgressBar(TitleProgressBar bar, Activity activity, String msg) {
		hideProgressView(bar, activity);
		// The toast uses the bar's context, or the activity when bar is null.
		if (msg != null) showToast(bar != null ? bar.getContext() : activity, msg);
	}

	public static ProgressView showProgressView(Activity activity, ViewGroup parent, String title, String content) {
		return attach(activity, parent, new ProgressView(activity, title, content));
	}

	public static ProgressWait showProgressWait(Activity activity) {
		return attach(activity, null, new ProgressWait(activity));
	}

	public static void hideProgressView(View view, Activity activity) {
		// Works for every overlay type; a null or already detached view is ignored.
		if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
	}
}
