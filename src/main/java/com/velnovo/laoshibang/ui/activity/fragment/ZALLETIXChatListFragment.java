/*
 * ZALLETIXChatListFragment binds the chat cursor to a ChatListAdapter, then fills in nicknames and
 * avatars for the visible rows. For each visible row, the "chatN" user name is looked up in
 * UserCache on its own new thread. The result is posted to mHandler as message 17, which sets the
 * nickname and either applies an avatar already in the image cache or starts a download. A
 * finished download posts message 18, which sets the avatar on the matching row. Rows are found by
 * view id: the hashCode of the user name for lookups, and the FileBlock id for downloads.
 */
package com.velnovo.laoshibang.ui.activity.fragment;

import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.zalletix.xmpp.activity.ChatListAdapter;
import com.zalletix.xmpp.activity.ChatListFragment;
import com.zalletix.xmpp.util.CacheFileDirUtil;
import com.obvivio.download.DownloadCallback;
import com.obvivio.download.FileBlock;
import com.velnovo.laoshibang.util.ImageGrab;
import com.velnovo.laoshibang.util.UserCache;
import com.mj.userdistributed.User;

public class ZALLETIXChatListFragment extends ChatListFragment {

	public ZALLETIXChatListFragment() {
	}

	public static ZALLETIXChatListFragment newInstance() {
		return new ZALLETIXChatListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onLoadFinished(Loader loader, Cursor cursor) {
		// The first load creates the adapter. Later loads only swap the cursor, so the list keeps
		// the same adapter.
		if (adapter == null) {
			adapter = new ChatListAdapter(getActivity(), cursor);
			listView.setAdapter(adapter);
		} else {
			adapter.changeCursor(cursor);
		}
		// Posted so rows are laid out before their visible positions are read.
		listView.post(new Runnable() {
			@Override
			public void run() {
				loadUserInfo();
			}
		});
	};

	private void loadUserInfo() {
		if (adapter.getCount() > 0) {
			int first = listView.getFirstVisiblePosition();
			int last = listView.getLastVisiblePosition();
			for (int i = first; i <= last; i++) {
				Cursor c = (Cursor) listView.getItemAtPosition(i);
				if (c != null) {
					final  String username = c.getString(c
							.getColumnIndex("chatN"));
					// Each visible row gets its own lookup thread every time loading finishes. The
					// User comes back through mHandler so the views are changed on the handler's
					// thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							User user = UserCache.instance().getUser(username, getActivity());
							if(user!=null){
								mHandler.sendMessage(Message.obtain(mHandler, 17,user));
							}
						}
					}).start();
				}
			}
		}
	}

	private Handler mHandler=new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case 17:
				User user=(User) msg.obj;
				String userName = user.getUserName();
				View item = listView.findViewById(userName.hashCode());
				// the row may have scrolled out of view meanwhile
				ChatListAdapter.ViewHolder holder = item == null ? null : (ChatListAdapter.ViewHolder) item.getTag();
				if(holder!=null){
					holder.name.setText(user.getNickName());
					// A null avatar is treated as an empty string. If the cached file does not
					// decode, no download is started for it.
					String avatar = user.getAvatar() == null ? "" : user.getAvatar();
					String avatarPath = CacheFileDirUtil.getInstance()
							.getImageCacheDir() + "/" + avatar.hashCode();
					Bitmap bitmap = BitmapFactory
							.decodeFile(avatarPath);
					if(bitmap!=null){
						holder.avatar.setImageBitmap(bitmap);
					}else if (!TextUtils.isEmpty(avatar)){
						ImageGrab.grabPic(userName, avatar, callback);
					}
				}
				break;
			case 18:
				FileBlock fb = (FileBlock) msg.obj;
				Bitmap bitmap = BitmapFactory
						.decodeFile(fb.getSavePath());
				if (bitmap != null) {
					View itemf = listView.findViewById(fb.getId());
					ChatListAdapter.ViewHolder holderf = itemf == null ? null : (ChatListAdapter.ViewHolder) itemf.getTag();
					if(holderf!=null){
						holderf.avatar.setImageBitmap(bitmap);
					}
				}
				break;
			}
		}
	};
	
	/**
	 * Only completion is acted on. It posts message 18 so the downloaded avatar is decoded and set
	 * in mHandler.
	 */
	private DownloadCallback callback=new DownloadCallback() {
		
		@Override
		public void started(FileBlock arg0) {
		}
		
		@Override
		public void restarted(FileBlock arg0, int arg1, int arg2, double arg3) {
		}
		
		@Override
		public void pasued(FileBlock arg0) {
		}
		
		@Override
		public void failed(FileBlock arg0) {
		}
		
		@Override
		public void completed(FileBlock arg0) {
			mHandler.sendMessage(mHandler.obtainMessage(18, arg0));
		}
		
		@Override
		public void canceled(FileBlock arg0) {
		}
		
		@Override
		public void buffered(FileBlock arg0, int arg1, int arg2, double arg3) {
		}
	};
	
}
