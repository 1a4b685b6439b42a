/*
 * Base for fragments that log each lifecycle callback at error level when Config.isRelease is
 * false and, when Config.isTrack is set, report page and lifecycle events to Tracker. Subclasses
 * supply a PageInfo through trackPage; onResume and onPause call it each time, send page start or
 * end only for a non-null result, and send trackLifeCycle codes 1 and 2.
 */
package com.velnovo.laoshibang.ui.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnovo.laoshibang.Config;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.component.tracker.Tracker;

public abstract class BaseFragment extends Fragment {
	private final String LIFE_TAG = "==fragment life==";

	/**
	 * May return null; the resume and pause handlers then skip page start and end but still send
	 * the lifecycle codes.
	 */
	protected abstract PageInfo trackPage();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(!Config.isRelease) Log.e(LIFE_TAG, getClass().getName() + "--onCreate--");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(!Config.isRelease) Log.e(LIFE_TAG, getClass().getName() + "--onCreateView--");
		// Returns no view; subclasses that show a layout override this, and AnswerFragment does so
		// without calling super, so this log line is not written for it.
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if(!Config.isRelease) Log.e(LIFE_TAG, getClass().getName() + "--onActivityCreated--");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		if(!Config.isRelease) Log.e(LIFE_TAG, getClass().getName() + "--onResume--");
		super.onResume();
		// Tracking runs after super.onResume, and any exception from trackPage or Tracker is
		// printed and dropped so resume still completes.
		try {if(Config.isTrack){
			PageInfo p = trackPage();
			if(p != null){
				Tracker.instance(getActivity()).trackPageStart(p);
			}
			Tracker.instance(getActivity()).trackLifeCycle(1);
		}} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		if(!Config.isRelease) Log.e(LIFE_TAG, getClass().getName() + "--onPause--");
		super.onPause();
		try {if(Config.isTrack){
			PageInfo p = trackPage();
			if(p != null){
				Tracker.instance(getActivity()).trackPageEnd(p);
			}
			Tracker.instance(getActivity()).trackLifeCycle(2);
		}} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		if(!Config.isRelease) Log.e(LIFE_TAG, getClass().getName() + "--onDestroyView--");
		super.onDestroyView();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(!Config.isRelease) Log.e(LIFE_TAG, getClass().getName() + "--setUserVisibleHint--"+isVisibleToUser);
	}

	@Override
	public void onStart() {
		if(!Config.isRelease) Log.e(LIFE_TAG, getClass().getName() + "--onStart--");
		if(Config.isTrack){
			trackPage();
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		if(!Config.isRelease) Log.e(LIFE_TAG, getClass().getName() + "--onStop--");
		super.onStop();
	}
}
