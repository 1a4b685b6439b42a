/*
 * Binds each record to a recycled bill row, showing the record's content as the type text and its
 * time as year-month-day hour:minute. Count and items are read live from the list passed in, so
 * after the caller changes that list it must call notifyDataSetChanged.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.CumptionRecords;

import java.util.ArrayList;

/**
 * Spending records, shown in the bill row layout; the list is the caller's own.
 */
public class CumptionRecordAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<CumptionRecords> mList;

	public CumptionRecordAdapter(Context context, ArrayList<CumptionRecords> list) {
		inflater = LayoutInflater.from(context);
		mList = list;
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
		// A row is inflated only when no recycled view is given; the findViewById lookups below
		// still run on every bind.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_balance_bill, null);
		}
		CumptionRecords record = mList.get(position);
		((TextView) convertView.findViewById(R.id.consumption_type)).setText(record.getRecordContent());
		((TextView) convertView.findViewById(R.id.consumption_time)).setText(DateFormat.format("yyyy-MM-dd HH:mm", record.getRecordTime()));
		((TextView) convertView.findViewById(R.id.consumption_money)).setText("");
		return convertView;
	}
}
