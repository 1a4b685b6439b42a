/*
 * Popup that lets the user pick ONLINE or OFFLINE. The panel slides in from the left behind a
 * fading "lamp" view. A choice slides the panel out to the right, pops the back stack, and then
 * reports the type through the registered QATypeChoice. Tapping the lamp or pressing back exits
 * with choice 0, slides the panel out to the left and reports nothing. A callback must be
 * registered before a choice can close the popup.
 */
package com.velnovo.laoshibang.ui.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;

public class QATypeFragment extends BaseFragment implements View.OnClickListener {

	private View lamp, container;

	/**
	 * Values passed to typed(). 0 marks a dismissal and -1 an unrecognised view, so neither is
	 * ever reported.
	 */
	public static final int ONLINE = 1;
	public static final int OFFLINE = 2;

	public static QATypeFragment newInstance() {
		return new QATypeFragment();
	}
	
	public interface QATypeChoice {
		void typed(int type);
	}
	
	/**
	 * Must be set through registerCallback before the user picks an option. Without it, option
	 * clicks are ignored.
	 */
	private QATypeChoice callback;
	
	public void registerCallback(QATypeChoice callback) {
		this.callback = callback;
	}

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_dayi_type, container,
				false);
		initView(layout);
		return layout;
	}

	private void initView(View layout) {
		lamp = layout.findViewById(R.id.v_lamp);
		lamp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				exitAnim(0);
			}
		});
		container = layout.findViewById(R.id.ll_container);
		layout.findViewById(R.id.tv_online).setOnClickListener(this);
		layout.findViewById(R.id.tv_offline).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// -1 stays when the view id matches neither option.
		int choice = -1;
		switch (v.getId()) {
		case R.id.tv_online:
			choice = ONLINE;
			break;
		case R.id.tv_offline:
			choice = OFFLINE;
			break;
		}
		// Without a callback, the click does nothing and the popup stays open.
		if (callback != null && choice != -1) {
			exitAnim(choice);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		enterAnim();
	}

	public boolean onBackPressed() {
		exitAnim(0);
		return true;
	};

	protected void enterAnim() {
		Animation turnOff = AnimationUtils.loadAnimation(
				getActivity().getBaseContext(), R.anim.fade_in);
		lamp.startAnimation(turnOff);
		Animation in = AnimationUtils.loadAnimation(
				getActivity().getBaseContext(), R.anim.slide_in_left);
		container.startAnimation(in);
	}

	/**
	 * choice > 0 means a selection. Example: choice 2 picks slide_out_right and later calls
	 * typed(2), while choice 0 picks slide_out_left and calls nothing.
	 */
	protected void exitAnim(final int choice) {
		Animation turnOn = AnimationUtils.loadAnimation(
				getActivity().getBaseContext(), R.anim.fade_out);
		lamp.startAnimation(turnOn);
		Animation out = AnimationUtils.loadAnimation(getActivity().getBaseContext(), 
				choice > 0 ? R.anim.slide_out_right : R.anim.slide_out_left);
		out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				lamp.setVisibility(View.INVISIBLE);
				container.setVisibility(View.INVISIBLE);
				getFragmentManager().popBackStack();
				// The callback runs after the pop has been requested, so the choice is reported
				// while the fragment is on its way out.
				if (choice > 0) {
					callback.typed(choice);
				}
			}
		});
		container.startAnimation(out);
	}
}
