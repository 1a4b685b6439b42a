/*
 * Base for drawing-board fragments with the same debug lifecycle logging and Tracker page tracking
 * as BaseFragment, but extending Fragment directly. It adds hooks for pen color, stroke width,
 * mode and a DataBridge, which do nothing unless overridden, and requires subclasses to handle
 * incoming NBDataEncrypt data in receiveData. Tracking on resume and pause needs Config.isTrack; a
 * null PageInfo sends only the lifecycle codes.
 */
package com.velnovo.laoshibang.ui.activity.fragment;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnovo.laoshibang.Config;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.component.tracker.Tracker;
import com.mj.notebook.DataBridge;
import com.mj.notebook.NBDataEncrypt;

public abstract class BoardFragment extends Fragment {
    private final String LIFE_TAG = "==fragment life==";

    protected abstract PageInfo trackPage();

    /**
     * Empty default; a subclass that does not override it ignores color changes.
     */
    public void changeColor(int color) {
    }

    public void changeStrokeWidth(int width) {
    }

    public void changeMode(int mode) {
    }

    /**
     * Every concrete subclass must implement this; the base class neither stores nor checks the
     * data.
     */
    public abstract void receiveData(NBDataEncrypt nbData);

    /**
     * Empty default, so the bridge is dropped unless a subclass keeps it.
     */
    public void setDataBridge(DataBridge bridge) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!Config.isRelease)
            Log.e(LIFE_TAG, getClass().getName() + "--onCreate--");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (!Config.isRelease)
            Log.e(LIFE_TAG, getClass().getName() + "--onCreateView--");
        // Returns no view; a subclass that shows a board overrides this.
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (!Config.isRelease)
            Log.e(LIFE_TAG, getClass().getName() + "--onActivityCreated--");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        if (!Config.isRelease)
            Log.e(LIFE_TAG, getClass().getName() + "--onResume--");
        super.onResume();
        try {
            if (Config.isTrack) {
                PageInfo p = trackPage();
                if (p != null) {
                    Tracker.instance(getActivity()).trackPageStart(p);
                }
                // Sent after the optional page start and inside the same try, so an exception from
                // trackPageStart skips this call.
                Tracker.instance(getActivity()).trackLifeCycle(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        if (!Config.isRelease)
            Log.e(LIFE_TAG, getClass().getName() + "--onPause--");
        super.onPause();
        try {
            if (Config.isTrack) {
                PageInfo p = trackPage();
                if (p != null) {
                    Tracker.instance(getActivity()).trackPageEnd(p);
                }
                // Code 2 pairs with code 1 from onResume; an exception in trackPageEnd also skips
                // it.
                Tracker.instance(getActivity()).trackLifeCycle(2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        if (!Config.isRelease)
            Log.e(LIFE_TAG, getClass().getName() + "--onDestroyView--");
        super.onDestroyView();
    }

    /**
     * TargetApi marks this override for lint as API 15 code; the hint reaches super before the
     * debug log is written.
     */
    @TargetApi(15)
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!Config.isRelease)
            Log.e(LIFE_TAG, getClass().getName() + "--setUserVisibleHint--" + isVisibleToUser);
    }

    @Override
    public void onStart() {
        if (!Config.isRelease)
            Log.e(LIFE_TAG, getClass().getName() + "--onStart--");
        if (Config.isTrack) {
            trackPage();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (!Config.isRelease)
            Log.e(LIFE_TAG, getClass().getName() + "--onStop--");
        super.onStop();
    }
}
