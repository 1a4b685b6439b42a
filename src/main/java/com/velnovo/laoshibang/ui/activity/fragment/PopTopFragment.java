/*
 * Base for a popup fragment whose subclass content, from getView, sits in a container beside a
 * dimming "lamp" view. Each resume fades the lamp in and slides the container in with the
 * from-bottom animation. The lamp gets no click listener here, so dismissal goes through
 * onBackPressed or a subclass calling exitAnim. That path plays the reverse animations, then hides
 * both views and pops the back stack when the container's animation ends.
 */
package com.velnovo.laoshibang.ui.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;

public abstract class PopTopFragment extends BaseFragment {

	private View lamp, childView;

	private LinearLayout container;

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_pop_top, container,
				false);
		initView(layout, inflater);
		return layout;
	}

	private void initView(View layout, LayoutInflater inflater) {
		lamp = layout.findViewById(R.id.v_lamp);
		container = (LinearLayout) layout.findViewById(R.id.ll_container);
		// A null result leaves the container empty.
		childView = getView(inflater);
		if (childView != null) {
			container.addView(childView);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The enter animations replay on every resume, not only the first one.
		enterAnim();
	}

	/**
	 * Always consumes the press. Removal waits for the exit animation.
	 */
	public boolean onBackPressed() {
		exitAnim();
		return true;
	};

	protected void enterAnim() {
		Animation turnOff = AnimationUtils.loadAnimation(
				getActivity().getBaseContext(), R.anim.fade_in);
		lamp.startAnimation(turnOff);
		Animation in = AnimationUtils.loadAnimation(
				getActivity().getBaseContext(),
				R.anim.popupwindow_slide_in_from_bottom);
		container.startAnimation(in);
	}

	protected void exitAnim() {
		Animation turnOn = AnimationUtils.loadAnimation(
				getActivity().getBaseContext(), R.anim.fade_out);
		lamp.startAnimation(turnOn);
		Animation out = AnimationUtils.loadAnimation(
				getActivity().getBaseContext(),
				R.anim.popupwindow_slide_out_to_bottom);
		out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The views are hidden so they don't show at their resting positions again before
				// the pop completes.
				lamp.setVisibility(View.INVISIBLE);
				container.setVisibility(View.INVISIBLE);
				getFragmentManager().popBackStack();
			}
		});
		container.startAnimation(out);
	}

	public abstract View getView(LayoutInflater inflater);
}
