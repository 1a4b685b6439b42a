/*
 * Base for a popup fragment: the layout has a dimming "lamp" view and a container, and the
 * subclass's getView content is added to the container. Each resume fades the lamp in and slides
 * the container up from the bottom. Tapping the lamp or pressing back plays the reverse
 * animations. When the container's slide-out ends, both views are hidden and the back stack is
 * popped.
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

public abstract class PopBottomFragment extends BaseFragment {

	private View lamp, childView;

	private LinearLayout container;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.pop_bottom_fragment, container,
				false);
		initView(layout, inflater);
		return layout;
	}

	private void initView(View layout, LayoutInflater inflater) {
		lamp = layout.findViewById(R.id.v_lamp);
		lamp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				exitAnim();
			}
		});
		container = (LinearLayout) layout.findViewById(R.id.ll_container);
		// getView may return null, which leaves the container empty.
		childView = getView(inflater);
		if (childView != null) {
			container.addView(childView);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		enterAnim();
	}

	/**
	 * Returns true to report the press as handled. The fragment is removed only once the exit
	 * animation ends.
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
		// Only the container's animation has a listener, so the pop follows the slide-out while
		// the lamp fade runs alongside it.
		out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// View animations do not move the view itself. Without hiding the views, they
				// would show at their resting place again until the pop takes effect.
				lamp.setVisibility(View.INVISIBLE);
				container.setVisibility(View.INVISIBLE);
				getFragmentManager().popBackStack();
			}
		});
		container.startAnimation(out);
	}

	/**
	 * Supplies the popup content. It is called once per view creation and may return null.
	 */
	public abstract View getView(LayoutInflater inflater);
}
