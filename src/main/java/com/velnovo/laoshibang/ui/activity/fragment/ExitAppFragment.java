/*
 * Bottom pop-up that asks whether to leave the app; PopBottomFragment gets its content view from
 * getView. Confirm forwards to the callback set through registerCallback, and cancel plays the
 * exit animation, which also drops that callback.
 */
package com.velnovo.laoshibang.ui.activity.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;

public class ExitAppFragment extends PopBottomFragment implements
		View.OnClickListener {
	private TextView cancel;
	private ExitSelectType listener;
	private TextView sure_tv;

	public static ExitAppFragment newInstance() {
		return new ExitAppFragment();
	}

	public void registerCallback(ExitSelectType listener) {
		this.listener = listener;
	}

	@Override
	public View getView(LayoutInflater inflater) {
		View layout = inflater.inflate(R.layout.fragment_exit_app, null);
		initView(layout);
		return layout;
	}

	private void initView(View layout) {
		sure_tv = (TextView) layout.findViewById(R.id.sure_tv);
		cancel = (TextView) layout.findViewById(R.id.tv_cancel);
		sure_tv.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancel:
			exitAnim();
			break;
		case R.id.sure_tv:
			// Confirm does not close the pop-up itself; what happens next is left to the
			// registered callback.
			if (listener != null)
				listener.selectSureExit();
			break;
		}
	}

	@Override
	protected void exitAnim() {
		super.exitAnim();
		// Clearing the listener means a tap made after dismissal cannot trigger an exit.
		listener = null;
	}

	public interface ExitSelectType {
		public void selectSureExit();
	}

	@Override
	protected PageInfo trackPage() {
		return null;
	}
}
