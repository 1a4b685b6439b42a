/*
 * Shows top-up card denominations in a two-column grid and tracks one selected position. getView
 * marks the row at markPosition as selected. checked moves the mark and getChecked returns the
 * card under it. calculatorH sizes the grid's height to fit every row, so the grid does not need
 * to scroll.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.BalanceCard;
import com.velnovo.laoshibang.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class BalanceCardAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private List<BalanceCard> mList;
	/**
	 * Index of the selected card. It starts at 0, so the first card counts as chosen until checked
	 * is called.
	 */
	private int markPosition = 0;

	public BalanceCardAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		mList = new ArrayList<BalanceCard>();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_balance_card, null);
			textView = (TextView) convertView.findViewById(R.id.tv_txt);
			convertView.setTag(textView);
		} else {
			textView = (TextView) convertView.getTag();
		}
		BalanceCard bean = mList.get(position);
		// Whole-yuan text with no decimals, e.g. a denomination of 50.0 shows "50元".
		textView.setText(String.format("%1$.0f元", bean.getDenomination()));
		textView.setSelected(markPosition == position ? true : false);
		return convertView;
	}

	public void checked(int position) {
		// Only stores the index; the highlight changes when rows are next drawn by getView.
		markPosition = position;
	}

	public void setData(List<BalanceCard> mList) {
		// Resets the selection to the first card. A non-null list is kept by reference and not
		// copied, and null clears the current list.
		markPosition = 0;
		if (mList == null) {
			this.mList.clear();
		} else {
			this.mList = mList;
		}
	}

	public BalanceCard getChecked() {
		// Returns null for an empty list instead of failing on index 0.
		return mList.size() == 0 ? null : mList.get(markPosition);
	}

	public void calculatorH(GridView mGridView, Context context) {
		int size = getCount();
		int dpHeight = DensityUtil.dip2px(context, 48);
		int dpDivId = DensityUtil.dip2px(context, 16);
		// Assumes two columns and rounds up: 5 cards give 3 rows. Each row counts 48dp of height
		// plus a 16dp gap, with one more gap at the end, so 5 cards need (48+16)*3+16 = 208dp,
		// converted to pixels.
		int lineNum = (size / 2) + (size % 2 == 0 ? 0 : 1);
		int pxHeight = (dpHeight + dpDivId) * lineNum + dpDivId;
		mGridView.getLayoutParams().height = pxHeight;
	}
}
