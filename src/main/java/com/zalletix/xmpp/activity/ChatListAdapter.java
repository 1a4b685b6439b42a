/*
 * Binds chat-list cursor rows to views, showing the chat name, formatted time, last history text
 * and an unread-count badge. newView inflates a row and caches its child views in a ViewHolder
 * tag. bindView reuses that holder to fill the row from the cursor's current position.
 */
package com.zalletix.xmpp.activity;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletix.xmpp.R;
import com.zalletix.xmpp.util.DateUtil;

public class ChatListAdapter extends CursorAdapter {
	private LayoutInflater mInflater;

	public ChatListAdapter(Context context, Cursor c) {
		// Passing false disables auto-requery, so new data arrives only through changeCursor from
		// the loader.
		super(context, c, false);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		View layout = mInflater.inflate(R.layout.item_chat_list, null);
		holder.avatar = (ImageView) layout.findViewById(R.id.riv_avatar);
		holder.time = (TextView) layout.findViewById(R.id.tv_time);
		holder.name = (TextView) layout.findViewById(R.id.tv_name);
		holder.history = (TextView) layout.findViewById(R.id.tv_history);
		holder.hint = (TextView) layout.findViewById(R.id.tv_hint);
		holder.holderIndex = layout.findViewById(R.id.child_view);
		layout.setTag(holder);
		return layout;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		// Columns are looked up by name on each bind, so the cursor must provide chatN, time,
		// history and hint.
		String username = cursor.getString(cursor
				.getColumnIndex("chatN"));
		// The chat name and its hash are attached as tags and as the row's id, so equal names give
		// equal ids.
		holder.holderIndex.setTag(username);
		view.setId(username.hashCode());

		holder.avatar.setTag(username.hashCode());
		holder.name.setText(username);
		holder.time.setText(DateUtil.parserTime(cursor.getLong(cursor
				.getColumnIndex("time"))));
		holder.history.setText(cursor.getString(cursor
				.getColumnIndex("history")));
		int count = cursor.getInt(cursor
				.getColumnIndex("hint"));
		// A count of zero or less hides the badge entirely; for example, hint 3 shows "3" and hint
		// 0 removes the badge from the layout.
		if (count > 0) {
			holder.hint.setVisibility(View.VISIBLE);
			holder.hint.setText("" + count);
		} else {
			holder.hint.setVisibility(View.GONE);
		}

	}

	public class ViewHolder {
		public ImageView avatar;
		public TextView name;
		TextView time;
		TextView history;
		TextView hint;
		View holderIndex;
	}

}
