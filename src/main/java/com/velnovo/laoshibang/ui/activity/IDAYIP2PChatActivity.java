/*
 * Shows both people's avatars and the other person's nickname in a one-to-one chat screen. Before
 * the parent loads pictures, a background thread fetches the local user and the opposite user from
 * UserCache and posts each one to the handler as message 17. Message 17 looks for a cached bitmap
 * named by the avatar URL's hash and sets it on chatP2PAdapter; if there is none, it starts a
 * download. The download callback posts message 18, which decodes the saved file and picks the
 * avatar slot by comparing the block id with each user name's hash.
 */
package com.velnovo.laoshibang.ui.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;

import com.zalletix.xmpp.activity.P2PChatActivity;
import com.zalletix.xmpp.util.CacheFileDirUtil;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.obvivio.download.DownloadCallback;
import com.obvivio.download.FileBlock;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.util.ImageGrab;
import com.velnovo.laoshibang.util.UserCache;
import com.mj.userdistributed.User;

import org.jxmpp.util.XmppStringUtils;

public class IDAYIP2PChatActivity extends P2PChatActivity{

	
	@Override
	protected void loadPicture() {
		// Starts the user lookup and then lets the parent load pictures; loadUserInfo returns at
		// once because its work runs on a new thread.
		loadUserInfo();
		super.loadPicture();
	}
	
	/**
	 * Built with the no-argument constructor, so it runs messages on the looper of the thread that
	 * creates the activity. Every adapter and view update in this class goes through it.
	 */
	private Handler handler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case 17: // user info loaded
				User user = (User) msg.obj;
				String iconUrl = user.getAvatar();
				// The cache file name is the avatar URL's hashCode, so the same URL always maps to
				// the same file; a null avatar URL has no cached bitmap.
				String path = CacheFileDirUtil.getInstance().getImageCacheDir()
						+"/"+ (iconUrl == null ? 0 : iconUrl.hashCode());
				Bitmap bitmap = iconUrl == null ? null : BitmapFactory.decodeFile(path);
				// Picks the slot by matching user names. The opposite user's bitmap is passed as
				// the first argument of setAvatar and the local user's as the second, as in case
				// 18.
				if (user.getUserName().equals(
						XmppStringUtils.parseLocalpart(oppositeID))) {
					TextView menuTitle = (TextView) findViewById(R.id.menu_title);
					menuTitle.setText(user.getNickName());
					if (null != bitmap) {
						chatP2PAdapter.setAvatar(bitmap, null);
						chatP2PAdapter.notifyDataSetChanged();
					} else {
						if(!TextUtils.isEmpty(iconUrl)){
							// When the download completes, it comes back as message 18. There the
							// FileBlock id is matched against the hash of each user name to choose
							// the slot.
							ImageGrab.grabPic(user.getUserName(),iconUrl, callback);
						}

					}
				} else if (user.getUserName().equals(
						PreferencesUtil.getUserName(IDAYIP2PChatActivity.this))) {
					if (null != bitmap) {
						chatP2PAdapter.setAvatar(null, bitmap);
						chatP2PAdapter.notifyDataSetChanged();
					} else {
						if(!TextUtils.isEmpty(iconUrl)){
							ImageGrab.grabPic(user.getUserName(),iconUrl, callback);
						}

					}
				}

				break;
			case 18: // avatar download finished
				FileBlock fileBlock = (FileBlock) msg.obj;
				Bitmap bit = BitmapFactory.decodeFile(fileBlock.getSavePath());
				if (null != bit) {
					String oppositeName = XmppStringUtils.parseLocalpart(oppositeID);
					String myName = PreferencesUtil.getUserName(IDAYIP2PChatActivity.this);
					// A block whose id matches neither name hash still refreshes the adapter but
					// sets no avatar.
					if (fileBlock.getId() == myName.hashCode()) {
						 chatP2PAdapter.setAvatar(null, bit);
					}else if(fileBlock.getId() == oppositeName.hashCode()){
						 chatP2PAdapter.setAvatar(bit,null);
					}
                    chatP2PAdapter.notifyDataSetChanged();
				}
				break;
			}
		}

	};

	private void loadUserInfo() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The local user and the opposite user are looked up one after the other on this
				// thread. A null result sends no message, so that side gets no avatar or title
				// update.
				String myName = PreferencesUtil.getUserName(IDAYIP2PChatActivity.this);
				User user = UserCache.instance().getUser(myName,IDAYIP2PChatActivity.this);
				if (user != null) {
					handler.sendMessage(Message.obtain(handler,
							17, user));
				}
				User user2 = UserCache.instance().getUser(XmppStringUtils.parseLocalpart(oppositeID),IDAYIP2PChatActivity.this);
				if (user2 != null) {
					handler.sendMessage(Message.obtain(handler,
							17, user2));
				}
			}
		}).start();
	}

	private DownloadCallback callback = new DownloadCallback() {

		@Override
		public void started(FileBlock fileBlock) {

		}

		@Override
		public void restarted(FileBlock fileBlock, int position, int size,
				double speed) {

		}

		@Override
		public void pasued(FileBlock fileBlock) {

		}

		@Override
		public void failed(FileBlock fileBlock) {

		}

		@Override
		public void completed(FileBlock fileBlock) {
			// Posting to the handler moves the bitmap decode and the adapter update off the
			// download callback's thread. The other callbacks are empty, so a failed or cancelled
			// download leaves the avatar as it was.
			handler.sendMessage(handler.obtainMessage(
					18, fileBlock));
		}

		@Override
		public void canceled(FileBlock fileBlock) {

		}

		@Override
		public void buffered(FileBlock fileBlock, int position, int size,
				double speed) {

		}
	};
}
