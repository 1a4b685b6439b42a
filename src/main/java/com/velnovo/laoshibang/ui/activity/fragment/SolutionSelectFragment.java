/*
 * Shows a drop-down panel with three filter choices that slides in from the top when its view is
 * created. A tap on a choice goes to the registered callback. A tap on the dimmed backdrop, or any
 * tap while no callback is registered, pops the back stack instead. After a choice tap, closing is
 * left to the callback's implementer.
 */
package com.velnovo.laoshibang.ui.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;

/**
 * Drop-down filter of the limited-time questions: all, unresolved or resolved. The host pops it
 * off the back stack in the callback; a tap on the dimmed lamp only closes it.
 */
public class SolutionSelectFragment extends BaseFragment implements View.OnClickListener {

	public interface SolutionSelectType {
		void selectAllAnswer();

		void selectHavenAnswer();

		void selectNoAnswer();
	}

	private SolutionSelectType callback;

	public static SolutionSelectFragment newInstance() {
		return new SolutionSelectFragment();
	}

	public void registerCallback(SolutionSelectType callback) {
		this.callback = callback;
	}

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_solution_select, container, false);
		layout.findViewById(R.id.v_lamp).setOnClickListener(this);
		layout.findViewById(R.id.tv_all).setOnClickListener(this);
		layout.findViewById(R.id.tv_no_answer).setOnClickListener(this);
		layout.findViewById(R.id.tv_haven_answer).setOnClickListener(this);
		layout.findViewById(R.id.ll_container).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.popupwindow_slide_in_from_top));
		return layout;
	}

	@Override
	public void onClick(View v) {
		// The backdrop test comes first, so that tap closes the panel even with a callback set.
		// With no callback, every tap closes the panel, so no branch below ever calls through a
		// null callback.
		if (v.getId() == R.id.v_lamp || callback == null) {
			getFragmentManager().popBackStack();
		} else if (v.getId() == R.id.tv_all) {
			callback.selectAllAnswer();
		} else if (v.getId() == R.id.tv_no_answer) {
			callback.selectNoAnswer();
		} else if (v.getId() == R.id.tv_haven_answer) {
			callback.selectHavenAnswer();
		}
	}
}
