package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;
import android.widget.ListView;

/**
 * The answer message list of MessageFragment, which loads no messages itself: QaMsgAdapter with a
 * list view of its own for the scroll-driven avatar loading.
 */
public class AnswerMsgAdapter extends QaMsgAdapter {

	public AnswerMsgAdapter(Context context) {
		// A fresh ListView for each adapter, attached to no screen.
		super(context, new ListView(context));
	}
}
