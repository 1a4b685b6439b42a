/*
 * Shows a history of balance transactions, each row with a title, a formatted time and a signed
 * amount. Rows are reused through a ViewHolder kept as the row's tag. appendData adds to the end
 * of the list without clearing, and clear empties it. Callers combine the two for paging or a
 * refresh.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.BalanceBill;
import com.velnovo.laoshibang.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class BalanceBillAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<BalanceBill> mList;

	public BalanceBillAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		mList = new ArrayList<BalanceBill>();
	}

	public void appendData(List<BalanceBill> mList) {
		if (mList != null) {
			this.mList.addAll(mList);
		}
	}

	public void clear() {
		if (mList != null) {
			mList.clear();
		}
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
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_balance_bill, null);
			holder.name = (TextView) convertView.findViewById(R.id.consumption_type);
			holder.consumption = (TextView) convertView.findViewById(R.id.consumption_money);
			holder.time = (TextView) convertView.findViewById(R.id.consumption_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		BalanceBill bill = mList.get(position);
		holder.name.setText(bill.getTitle());
		holder.time.setText(DateUtil.parseSpaceTime(bill.getTime()));
		// Any type above zero is shown as income with "+", and all others with "-"; a consume of
		// 12.5 and type 1 renders "+12.50元". The amount always has two decimals.
		holder.consumption.setText(String.format("%1$s%2$.2f元", bill.getType() > 0 ? "+" : "-", bill.getConsume()));
		return convertView;
	}

	class ViewHolder {
		private TextView name;
		private TextView time;
		private TextView consumption;
	}
}
