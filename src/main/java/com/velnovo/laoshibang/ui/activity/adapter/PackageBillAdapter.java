/*
 * Lists package bill entries, each row showing a title, a formatted time and a signed number of
 * minutes. Unlike the other list adapters here, appendData adds to the rows already held, so a
 * caller that wants to replace them must call clear first. In both cases the caller refreshes the
 * list afterwards.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.PackageBill;
import com.velnovo.laoshibang.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class PackageBillAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<PackageBill> mList;

    public PackageBillAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        mList = new ArrayList<PackageBill>();
    }

    /**
     * Appends to the existing rows without clearing them; a null list adds nothing and no refresh
     * is triggered.
     */
    public void appendData(List<PackageBill> mList) {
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
        ViewHolder holder;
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

        PackageBill bill = mList.get(position);
        holder.name.setText(bill.getTitle());
        // The time is formatted as yyyy-MM-dd HH:mm:ss through DateUtil.formatTime.
        holder.time.setText(DateUtil.formatTime(bill.getTime(), "yyyy-MM-dd HH:mm:ss"));
        // The sign comes only from the type: any type above 0 gives a plus and zero or below a
        // minus, so type 1 with consume 30 shows +30分钟 and type 0 with consume 30 shows -30分钟.
        holder.consumption.setText(String.format("%1$s%2$d分钟", bill.getType() > 0 ? "+" : "-", bill.getConsume()));
        return convertView;
    }

    class ViewHolder {
        private TextView name;
        private TextView consumption;
        private TextView time;
    }
}
