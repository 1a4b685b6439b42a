/*
 * Shows the chat list screen by inflating its layout, with no other behaviour.
 */
package com.zalletix.xmpp.activity;

import android.app.Activity;
import android.os.Bundle;

import com.zalletix.xmpp.R;

public class ChatListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_list_activity);
	}

}
