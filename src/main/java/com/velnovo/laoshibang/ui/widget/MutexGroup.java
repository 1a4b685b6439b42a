/*
 * Keeps radio buttons nested at any depth under this layout mutually exclusive by giving each one
 * a shared check listener when inflation finishes. A user's check goes through check(), which
 * unchecks the old button, checks the new one and notifies the group listener. Changes the group
 * makes itself are wrapped in the protect flag, so they don't re-enter that path. Only buttons
 * present when inflation finishes are bound.
 */
package com.velnovo.laoshibang.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A RadioGroup whose RadioButtons may sit at any depth inside it (e.g. one per clickable row):
 * at most one of them is checked. While disabled, neither the buttons nor check() change the choice.
 */
public class MutexGroup extends LinearLayout {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(MutexGroup group, int checkedId);
	}

	private int checkedId = View.NO_ID;
	/**
	 * True while the group itself toggles a button, so childListener ignores the echo of that
	 * change.
	 */
	private boolean protect;
	private OnCheckedChangeListener listener;

	private final CompoundButton.OnCheckedChangeListener childListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			if (protect) return;
			if (isChecked) {
				check(button.getId());
			} else if (button.getId() == checkedId) {
				setChecked(button, true); // a checked button is only unchecked by checking another
			}
		}
	};

	public MutexGroup(Context context) {
		super(context);
	}

	public MutexGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bind(this);
	}

	private void bind(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof RadioButton) {
				((RadioButton) v).setOnCheckedChangeListener(childListener);
				if (((RadioButton) v).isChecked()) {
					// If the layout marks several buttons checked, the last one found depth-first
					// wins and each earlier one is unchecked.
					if (checkedId != View.NO_ID) setChecked(findViewById(checkedId), false);
					checkedId = v.getId();
				}
			} else if (v instanceof ViewGroup) {
				bind((ViewGroup) v);
			}
		}
	}

	private void setChecked(View v, boolean checked) {
		if (v instanceof RadioButton) {
			protect = true;
			((RadioButton) v).setChecked(checked);
			protect = false;
		}
	}

	public void check(int id) {
		// Does nothing for the current id or while disabled, so the group listener only hears real
		// changes.
		if (id == checkedId || !isEnabled()) return;
		// findViewById searches all descendants, which is what lets buttons inside nested rows be
		// found by id.
		if (checkedId != View.NO_ID) setChecked(findViewById(checkedId), false);
		// Passing View.NO_ID clears the choice: the old button is unchecked and the listener
		// receives NO_ID.
		if (id != View.NO_ID) setChecked(findViewById(id), true);
		checkedId = id;
		if (listener != null) listener.onCheckedChanged(this, id);
	}

	public int getCheckedRadioButtonId() {
		return checkedId;
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Recurses because View.setEnabled does not pass the state on to children, and the nested
		// buttons must stop taking taps too.
		setEnabled(this, enabled);
	}

	private void setEnabled(ViewGroup group, boolean enabled) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof RadioButton) v.setEnabled(enabled);
			else if (v instanceof ViewGroup) setEnabled((ViewGroup) v, enabled);
		}
	}
}
