package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;
import android.widget.ListView;

/**
 * The system message list of MessageFragment, which loads no messages itself: SysMsgAdapter with a
 * list view of its own for the scroll-driven avatar loading.
 */
public class SystemMsgAdapter extends SysMsgAdapter {

	public SystemMsgAdapter(Context context) {
		// This ListView is created here and is never the one shown on screen.
		super(context, new ListView(context));
	}
}
