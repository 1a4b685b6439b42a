package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnovo.laoshibang.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A single-choice list of grades or courses (ListView or GridView), found by their type key.
 * Nothing is checked until a position or key is. A missing key checks the first item, and so
 * does new data without the checked item's key (new data keeps it checked otherwise).
 */
public abstract class CheckedAdapter<T> extends BaseAdapter {

	private final Context context;
	private List<T> mList = new ArrayList<T>();
	/**
	 * -1 means that nothing is checked.
	 */
	private int checked = -1;

	protected CheckedAdapter(Context context) {
		this.context = context;
	}

	protected abstract String typeOf(T item);

	protected abstract String nameOf(T item);

	public void setData(List<T> list) {
		T old = getChecked();
		mList = list == null ? new ArrayList<T>() : list;
		// For example, if the checked type sits at 2 and sits at 0 in the new data, position 0 is
		// checked. If the new data lacks that type, the first item is checked; if the new data is
		// empty, nothing is.
		if (old == null) checked(-1);
		else checked(typeOf(old));
	}

	public void checked(int position) {
		// Not range-checked; getChecked() returns null for a position outside the list.
		checked = position;
		notifyDataSetChanged();
	}

	/** Checks the item of that type (or the first) and returns its position, 0 when empty. */
	public int checked(String type) {
		int position = mList.isEmpty() ? -1 : 0;
		for (int i = 0; type != null && i < mList.size(); i++) {
			if (type.equals(typeOf(mList.get(i)))) {
				position = i;
				break;
			}
		}
		checked(position);
		// An empty list checks nothing but still returns 0, so callers must check getCount().
		return Math.max(position, 0);
	}

	public T getChecked() {
		// The range check covers an index left behind by a shorter list.
		return checked >= 0 && checked < mList.size() ? mList.get(checked) : null;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public T getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_choice, parent, false);
		}
		TextView tv = (TextView) convertView;
		tv.setText(nameOf(mList.get(position)));
		boolean isChecked = position == checked;
		tv.setBackgroundResource(isChecked ? R.color.orange : android.R.color.transparent);
		tv.setTextColor(context.getResources().getColor(isChecked ? android.R.color.white : R.color.black_1));
		return convertView;
	}
}
