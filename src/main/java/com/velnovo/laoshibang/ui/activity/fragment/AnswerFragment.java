/*
 * Shows a fragment whose view comes from the fragment_answer layout; it supplies no page info, so
 * the inherited resume and pause tracking records only lifecycle events.
 */
package com.velnovo.laoshibang.ui.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;

public class AnswerFragment extends BaseFragment {
    @Override
    protected PageInfo trackPage() {
        // Null makes BaseFragment skip trackPageStart and trackPageEnd.
        return null;
    }

    public static AnswerFragment newInstance() {
        AnswerFragment fg = new AnswerFragment();

        return fg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_answer, container, false);
        return layout;
    }
}
