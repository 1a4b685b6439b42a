/*
 * Shows the user's packages as a list, one row per package with its name, quantity, active and
 * expiry dates, remaining amount and a status mark. appendData replaces the contents, after which
 * the owner refreshes the list, and getView binds each recycled row. The adapter itself is the
 * click listener for each row's detail area, which carries the package id as its tag and opens
 * PackageConsumeActivity for that id.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.Package;
import com.velnovo.laoshibang.ui.activity.PackageConsumeActivity;
import com.velnovo.laoshibang.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class PackageAdapter extends BaseAdapter implements OnClickListener {

    private LayoutInflater inflater;

    private List<Package> mList;

    public PackageAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        mList = new ArrayList<Package>();
    }


    /**
     * Clears first, so the new list replaces the old one; a null list leaves the adapter empty,
     * and the caller must refresh the view.
     */
    public void appendData(List<Package> mList) {
        clear();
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
            convertView = inflater.inflate(R.layout.item_package, null);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.subName = (TextView) convertView.findViewById(R.id.tv_sub_name);
            holder.activeTime = (TextView) convertView.findViewById(R.id.tv_active_time);
            holder.expireTime = (TextView) convertView.findViewById(R.id.tv_expire_time);
            holder.availableQuantity = (TextView) convertView.findViewById(R.id.tv_available_quantity);
            holder.quantity = (TextView) convertView.findViewById(R.id.tv_quantity);
            holder.status = (ImageView) convertView.findViewById(R.id.iv_status);
            holder.right = convertView.findViewById(R.id.ll_right);
            holder.detail = convertView.findViewById(R.id.ll_detail);
            // A single listener, the adapter, is attached when a row is first made; the id it
            // needs is put in the tag on every bind below.
            holder.detail.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Package op = mList.get(position);
        holder.name.setText(op.getName());
        holder.subName.setText(String.format(parent.getResources().getString(R.string.package_sub_name_format), op.getQuantity()));
        // Both dates pass through DateUtil.formatTime with the pattern yyyy.MM.dd before being
        // placed into their resource format strings.
        holder.activeTime.setText(String.format(parent.getResources().getString(R.string.package_active_time), DateUtil.formatTime(op.getActiveTime(), "yyyy.MM.dd")));
        holder.expireTime.setText(String.format(parent.getResources().getString(R.string.package_expire_time), DateUtil.formatTime(op.getExpireTime(), "yyyy.MM.dd")));
        // The %1$d pattern needs an integral value, so getAvailableQuantity must return an integer
        // type or formatting throws.
        holder.availableQuantity.setText(String.format("%1$d", op.getAvailableQuantity()));
        holder.quantity.setText(String.format(parent.getResources().getString(R.string.package_quantity), op.getQuantity()));
        // Defaults are set again on each bind so a recycled row drops an earlier status: status 1
        // and 2 get their own image and the title color, and any other status gets no image and a
        // turquoise background.
        int statusRes = android.R.color.transparent;
        int color = R.color.turquoise;
        switch (op.getStatus()) {
            case 1:
                statusRes = R.drawable.ic_package_expired;
                color = R.color.title;
                break;
            case 2:
                statusRes = R.drawable.ic_package_exhaust;
                color = R.color.title;
                break;
        }
        holder.status.setImageResource(statusRes);
        holder.right.setBackgroundColor(parent.getResources().getColor(color));
        holder.detail.setTag(op.getId());

        return convertView;
    }

    class ViewHolder {
        TextView name;
        TextView subName;
        TextView activeTime;
        TextView expireTime;
        TextView availableQuantity;
        TextView quantity;
        ImageView status;
        View right;
        View detail;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_detail:
                // The tag is the package id set in getView; a null tag starts nothing.
                String id = (String)v.getTag();
                if (id != null) {
                    Intent opIntent = new Intent(v.getContext(), PackageConsumeActivity.class);
                    opIntent.putExtra("package", id);
                    v.getContext().startActivity(opIntent);
                }
                break;
        }
    }
}
