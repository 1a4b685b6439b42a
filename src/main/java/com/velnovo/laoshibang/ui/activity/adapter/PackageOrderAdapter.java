/*
 * Lists packages on sale and leads the user into buying one. Each row shows the name, the minutes
 * included, the price and a struck-through face value, with a buy button whose tag holds that
 * row's package. Tapping buy opens a yes/no dialog that asks the user to check their registered
 * grade, with the package name in red; confirming starts PackageChargeActivity with the package as
 * an extra. The activity is held weakly, and one dialog is created and reused across taps.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.OrderPackage;
import com.velnovo.laoshibang.ui.activity.PackageChargeActivity;
import com.velnovo.laoshibang.ui.widget.MessageDialogYesNo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PackageOrderAdapter extends BaseAdapter implements OnClickListener {
    /**
     * Weak, so the adapter does not keep the activity alive; once the activity is collected, a tap
     * opens nothing.
     */
    private WeakReference<Activity> mActivity;

    private LayoutInflater inflater;

    private List<OrderPackage> mList;

    /**
     * Created on the first purchase tap and reused afterwards; its content and listener are
     * replaced on every tap.
     */
    MessageDialogYesNo dialogYesNo = null;

    public PackageOrderAdapter(Activity mActivity) {
        this.mActivity = new WeakReference<Activity>(mActivity);
        inflater = LayoutInflater.from(mActivity);
        mList = new ArrayList<OrderPackage>();
    }


    public void appendData(List<OrderPackage> mList) {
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
            convertView = inflater.inflate(R.layout.item_package_order, null);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.subName = (TextView) convertView.findViewById(R.id.tv_sub_name);
            holder.price = (TextView) convertView.findViewById(R.id.tv_price);
            holder.denomination = (TextView) convertView.findViewById(R.id.tv_denomination);
            holder.buyBtn = (Button) convertView.findViewById(R.id.btn_buy);
            // The strike-through flag is set once on the fresh view and recycled rows keep it, so
            // it is not repeated per bind.
            holder.denomination.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            holder.buyBtn.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        OrderPackage op = mList.get(position);
        holder.name.setText(op.getName());
        holder.subName.setText(String.format("畅享实时答疑%1$d分钟", op.getQuantity()));
        // Both amounts use two decimals, so 12.5 shows as ￥12.50; the getters must return a
        // floating or decimal type for %f.
        holder.price.setText(String.format("￥%1$.2f", op.getPrice()));
        holder.denomination.setText(String.format("￥%1$.2f", op.getDenomination()));
        holder.buyBtn.setTag(op);

        return convertView;
    }

    class ViewHolder {
        TextView name;
        TextView subName;
        TextView price;
        TextView denomination;
        Button buyBtn;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_buy:
                OrderPackage op = (OrderPackage)v.getTag();
                if (op != null) {
                    confirm(op);
                }
                break;
        }
    }

    private void confirm(final OrderPackage op) {
        Activity mA = mActivity.get();
        if (mA != null) {
            if (dialogYesNo == null) {
                dialogYesNo = new MessageDialogYesNo(mA).build(null, "购买", "重新选择");
            }
            SpannableStringBuilder ssb=new SpannableStringBuilder();
            ssb.append("请核对注册年级是否为真实年级,再购买(");
            String va = op.getName();
            SpannableString ss = new SpannableString(va);
            // The span runs from 0 to the name's length, so only the package name turns red inside
            // the surrounding sentence.
            ss.setSpan(new ForegroundColorSpan(mA.getResources().getColor(R.color.red)), 0, va.length(),Spannable. SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(ss);
            ssb.append(")答疑哦!");
            dialogYesNo.setContent(ssb);
            // The listener is replaced on each tap so that confirming buys the package from the
            // latest tap rather than the first.
            dialogYesNo.setListener(new MessageDialogYesNo.MessageDialogListener() {
                @Override
                public void confirm() {
                    Intent opIntent = new Intent(mA, PackageChargeActivity.class);
                    // Putting an object into an Intent extra requires OrderPackage to be
                    // Serializable or Parcelable.
                    opIntent.putExtra("package", op);
                    mA.startActivity(opIntent);
                }

                @Override
                public void cancel() {

                }
            });

            // If the dialog is already open, a new tap only updates its text and listener without
            // showing it again.
            if (!dialogYesNo.isShowing())
                dialogYesNo.showAtLocation(mA.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }
}
