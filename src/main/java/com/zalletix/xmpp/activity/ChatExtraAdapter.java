/*
 * Supplies a grid of extra chat actions, each an icon with a title. A tap on an icon becomes an
 * item click on the owning GridView. The icons and titles live in two parallel arrays fixed by the
 * constructor, and the three-argument constructor leaves out the third entry.
 */
package com.zalletix.xmpp.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletix.xmpp.R;
import com.velnovo.laoshibang.ui.widget.RoundImageView;

public class ChatExtraAdapter extends BaseAdapter implements View.OnClickListener {
	private Context mContext;
	private LayoutInflater mInflater;
	private GridView mGridView;
	private int[] icons;
	private String[] titles;

	/**
	 * Icons and titles are indexed by position, so both arrays must stay the same length; getCount
	 * reads only the icon array.
	 */
	public ChatExtraAdapter(Context context, GridView mGridView) {
		this.mGridView = mGridView;
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
		icons = new int[] { R.drawable.chat_image, R.drawable.chat_camera,
				R.drawable.chat_call };
		titles = new String[] { "照片", "相机", "呼叫老师" };
	}

	public ChatExtraAdapter(Context context, GridView mGridView,
			boolean special) {
		this.mGridView = mGridView;
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
		icons = new int[] { R.drawable.chat_image, R.drawable.chat_camera };
		titles = new String[] { "照片", "相机" };
	}

	@Override
	public int getCount() {
		return icons.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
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
			convertView = mInflater.inflate(
					R.layout.item_chat_extra_function, null);
			holder.icon = (RoundImageView) convertView
					.findViewById(R.id.riv_icon);
			// Stroke and radius are given in dp, so at density 2.0 the stroke is 4 px and the
			// corner radius 8 px.
			float density = mContext.getResources().getDisplayMetrics().density;
			holder.icon.setStrokeWidth(density * 2);
			holder.icon.setRectRadius(density * 4);
			holder.icon.setOnClickListener(this);
			holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The position is stored on the icon on every bind because a recycled row may now show a
		// different entry; onClick reads it back.
		holder.icon.setTag(position);
		holder.icon.setImageResource(icons[position]);
		holder.name.setText(titles[position]);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// The tagged position is passed as both position and id, matching getItemId, so icon taps
		// reach the GridView's item click listener as ordinary item clicks.
		mGridView.performItemClick(mGridView, (Integer) v.getTag(),
				(Integer) v.getTag());
	}

	class ViewHolder {
		RoundImageView icon;
		TextView name;
	}
}
