/*
 * Reuses the inherited cursor-backed chat list adapter, passing the context and cursor straight to
 * its constructor.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;
import android.database.Cursor;

import com.zalletix.xmpp.activity.ChatListAdapter;

/**
 * 聊天列表Adapter 继承IDAYI封装好的ChatListAdapter
 * 
 */
public class ZALLETIXChatListAdapter extends ChatListAdapter {

	public ZALLETIXChatListAdapter(Context mContext, Cursor c) {
		super(mContext, c);
	}

}
