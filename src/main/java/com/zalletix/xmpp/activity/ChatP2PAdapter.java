/*
 * Binds rows of a chat message cursor to list item views, choosing one of eight layouts from
 * whether a message is remote and what kind of content it holds, so the other party's messages use
 * left layouts and local ones use right layouts. getItemViewType drives both newView, which
 * inflates a layout and caches its child views in a holder tag, and bindView, which fills those
 * views from the current row and stores click data in view tags. Clicks on image, audio and call
 * items return to onClick, which reads those tags. The shared playPath field links uiPlay with the
 * play animation drawn in bindView, and a Handler created in the constructor runs deferred
 * playback and database work.
 */
package com.zalletix.xmpp.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.zalletix.xmpp.R;
import com.zalletix.xmpp.XMessage;
import com.zalletix.xmpp.activity.widget.RingImageView;
import com.zalletix.xmpp.component.media.AudioMessage;
import com.zalletix.xmpp.qa.Call;
import com.zalletix.xmpp.sqlite.DBHelper;
import com.zalletix.xmpp.util.CacheFileDirUtil;
import com.obvivio.download.DownloadCallback;
import com.obvivio.download.DownloadCenter;
import com.obvivio.download.FileBlock;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is the click listener for every clickable item view and the view factory for every
 * image switcher, so all rows share its fields.
 */
public class ChatP2PAdapter extends CursorAdapter implements View.OnClickListener, ViewSwitcher.ViewFactory {

	/**
	 * View type ids. ListView requires each one to be below getViewTypeCount(). The value 0 is
	 * also the fallback type that getItemViewType returns.
	 */
	protected final int TEXT_LEFT = 0;
	protected final int TEXT_RIGHT = 1;
	protected final int IMAGE_LEFT = 2;
	protected final int IMAGE_RIGHT = 3;
	protected final int AUDIO_LEFT = 4;
	protected final int AUDIO_RIGHT = 5;
	protected final int CALL_LEFT = 6;
	protected final int CALL_RIGHT = 7;

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Drawn on right-hand (local) rows, while avatarOpposite is drawn on left-hand (remote) rows.
	 * Both stay null until setAvatar is called, and a row bound while one is null keeps whatever
	 * image its recycled view already had.
	 */
	private Bitmap avatar;
	private Bitmap avatarOpposite;
	private AudioMessage audioMessage;
	/**
	 * Created on the thread that builds the adapter, so posted runnables run on that thread's
	 * looper. play and onClick use it for playback and for marking messages read.
	 */
	private Handler mHandler;

	/**
	 * autoRequery is false, so database changes do not requery the cursor on their own.
	 */
	public ChatP2PAdapter(Context context, Cursor c, AudioMessage am) {
		super(context, c, false);
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
		this.audioMessage = am;
		mHandler = new Handler();
	}

	/**
	 * A null argument leaves the existing bitmap in place, so either side can be updated alone. No
	 * rebind is triggered here, so visible rows show a new avatar only when they are next bound.
	 */
	public void setAvatar(Bitmap avatarOpposite, Bitmap avatar) {
		if (avatarOpposite != null)
			this.avatarOpposite = avatarOpposite;
		if (avatar != null)
			this.avatar = avatar;
	}

	/**
	 * Audio path currently shown as playing. bindView compares it with each audio row's local path
	 * to decide which play animation runs, and null means none runs.
	 */
	private String playPath;

	/**
	 * Every visible row is rebound. The audio row whose computed local path equals path starts
	 * animating, and all others stop at frame 0, so passing null stops them all.
	 */
	public void uiPlay(String path) {
		playPath = path;
		notifyDataSetChanged();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View convertView = null;
		int type = getItemViewType(cursor.getPosition());
		switch (type) {
		case TEXT_LEFT:
			ViewHolderText holderText = new ViewHolderText();
			convertView = mInflater.inflate(R.layout.item_chat_text_left, null);
			holderText.avatar = (RingImageView) convertView.findViewById(R.id.riv_avatar);
			holderText.text = (TextView) convertView.findViewById(R.id.tv_text);
			convertView.setTag(holderText);
			break;
		case TEXT_RIGHT:
			ViewHolderText holderTextRight = new ViewHolderText();
			convertView = mInflater.inflate(R.layout.item_chat_text_right, null);
			holderTextRight.avatar = (RingImageView) convertView.findViewById(R.id.riv_avatar);
			holderTextRight.text = (TextView) convertView.findViewById(R.id.tv_text);
			convertView.setTag(holderTextRight);
			break;
		case IMAGE_LEFT:
			ViewHolderImage holderImageLeft = new ViewHolderImage();
			convertView = mInflater.inflate(R.layout.item_chat_image_left, null);
			holderImageLeft.avatar = (RingImageView) convertView.findViewById(R.id.riv_avatar);
			holderImageLeft.pb = (ProgressBar) convertView.findViewById(R.id.pb_loading);
			holderImageLeft.image = (ImageSwitcher) convertView.findViewById(R.id.iv_content);
			// setFactory makes the switcher call makeView for its child ImageViews. bindView later
			// fills the current one through getCurrentView.
			holderImageLeft.image.setFactory(this);
			holderImageLeft.image.setOnClickListener(this);
			holderImageLeft.image.setInAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in));
			holderImageLeft.image.setOutAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out));
			convertView.setTag(holderImageLeft);
			break;
		case IMAGE_RIGHT:
			ViewHolderImage holderImageRight = new ViewHolderImage();
			convertView = mInflater.inflate(R.layout.item_chat_image_right, null);
			holderImageRight.avatar = (RingImageView) convertView.findViewById(R.id.riv_avatar);
			holderImageRight.pb = (ProgressBar) convertView.findViewById(R.id.pb_loading);
			holderImageRight.image = (ImageSwitcher) convertView.findViewById(R.id.iv_content);
			holderImageRight.image.setFactory(this);
			holderImageRight.image.setOnClickListener(this);
			holderImageRight.image.setInAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in));
			holderImageRight.image.setOutAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out));
			convertView.setTag(holderImageRight);
			break;
		case AUDIO_LEFT:
			ViewHolderAudio audioLeft = new ViewHolderAudio();
			convertView = mInflater.inflate(R.layout.item_chat_audio_left, null);
			audioLeft.avatar = (RingImageView) convertView.findViewById(R.id.riv_avatar);
			audioLeft.audio = (ImageView) convertView.findViewById(R.id.iv_audio_play);
			audioLeft.audioV = convertView.findViewById(R.id.ll_audio_play);
			// The whole audio container is the click target. bindView stores the audio path on it
			// so that onClick can hand that path to play.
			audioLeft.audioV.setOnClickListener(this);
			audioLeft.time = (TextView) convertView.findViewById(R.id.tv_time);
			audioLeft.pb = (ProgressBar) convertView.findViewById(R.id.pb_loading);
			convertView.setTag(audioLeft);
			break;
		case AUDIO_RIGHT:
			ViewHolderAudio audioRight = new ViewHolderAudio();
			convertView = mInflater.inflate(R.layout.item_chat_audio_right, null);
			audioRight.avatar = (RingImageView) convertView.findViewById(R.id.riv_avatar);
			audioRight.audio = (ImageView) convertView.findViewById(R.id.iv_audio_play);
			audioRight.audioV = convertView.findViewById(R.id.ll_audio_play);
			audioRight.audioV.setOnClickListener(this);
			audioRight.time = (TextView) convertView.findViewById(R.id.tv_time);
			audioRight.pb = (ProgressBar) convertView.findViewById(R.id.pb_loading);
			convertView.setTag(audioRight);
			break;
		case CALL_LEFT:
			ViewHolderCall callLeft = new ViewHolderCall();
			convertView = mInflater.inflate(R.layout.item_chat_call_left, null);
			callLeft.title = (TextView) convertView.findViewById(R.id.tv_title);
			callLeft.avatar = (RingImageView) convertView.findViewById(R.id.riv_avatar);
			callLeft.redMark = convertView.findViewById(R.id.v_status);
			callLeft.panel = convertView.findViewById(R.id.ll_call);
			// Panel clicks reach onClick, which parses the call data that bindView leaves in the
			// panel's tag.
			callLeft.panel.setOnClickListener(this);
			convertView.setTag(callLeft);
			break;
		case CALL_RIGHT:
			ViewHolderCall callRight = new ViewHolderCall();
			convertView = mInflater.inflate(R.layout.item_chat_call_right, null);
			callRight.avatar = (RingImageView) convertView.findViewById(R.id.riv_avatar);
			callRight.title = (TextView) convertView.findViewById(R.id.tv_title);
			callRight.redMark = convertView.findViewById(R.id.v_status);
			callRight.panel = convertView.findViewById(R.id.ll_call);
			callRight.panel.setOnClickListener(this);
			convertView.setTag(callRight);
			break;
		default:
			break;
		}
		return convertView;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		int type = getItemViewType(cursor.getPosition());
		String id = cursor.getString(cursor.getColumnIndex("_id"));
		// Gives the row view an id derived from the message id. For example, an id of "abc"
		// becomes 96354, and two different ids may share the same hash.
		view.setId(id.hashCode());
		// The status column is interpreted per type below: 1 shows the image spinner, SENDING
		// hides the audio controls, and -1 shows the call mark on left rows.
		int t = cursor.getInt(cursor.getColumnIndex("status"));
		switch (type) {
		case TEXT_LEFT:
			ViewHolderText textLeft = (ViewHolderText) view.getTag();
			textLeft.text.setText(cursor.getString(cursor.getColumnIndex("content")));
			if (avatarOpposite != null)
				textLeft.avatar.setImageBitmap(avatarOpposite);
			break;
		case TEXT_RIGHT:
			ViewHolderText textRight = (ViewHolderText) view.getTag();
			if (avatar != null)
				textRight.avatar.setImageBitmap(avatar);
			textRight.text.setText(cursor.getString(cursor.getColumnIndex("content")));
			break;
		case IMAGE_LEFT:
			ViewHolderImage imageLeft = (ViewHolderImage) view.getTag();
			if (avatarOpposite != null)
				imageLeft.avatar.setImageBitmap(avatarOpposite);
			// Prefers the local cache path. When that is empty or does not decode, the image is
			// loaded from the image cache dir under the hash of the remote file URL, and the tag
			// then carries the URL so that onClick opens the remote image. A file that is missing
			// decodes to null, which clears any bitmap left by a recycled view.
			String cache = cursor.getString(cursor.getColumnIndex("cache"));
			Bitmap bitmap = null;
			if (!TextUtils.isEmpty(cache)) {
				bitmap = BitmapFactory.decodeFile(cache);
			}
			if (bitmap == null) {
				String url = cursor.getString(cursor.getColumnIndex("file"));
				// For example, a URL whose hashCode is -12345 maps to the image cache dir plus
				// "/-12345", and the minus sign stays in the file name.
				String path = CacheFileDirUtil.getInstance().getImageCacheDir() + "/" + url.hashCode();
				bitmap = BitmapFactory.decodeFile(path);
				Log.e("adapter", "url:" + url + " path:" + path);
				imageLeft.image.setTag(new String[] { id, url });
			} else
				imageLeft.image.setTag(new String[] { id, cache });
			((ImageView) imageLeft.image.getCurrentView()).setImageBitmap(bitmap);
			// Status 1 shows the loading spinner over the image, and any other value hides it.
			if (t == 1) {
				imageLeft.pb.setVisibility(View.VISIBLE);
			} else {
				imageLeft.pb.setVisibility(View.GONE);
			}
			break;
		case IMAGE_RIGHT:
			ViewHolderImage imageRight = (ViewHolderImage) view.getTag();
			if (avatar != null)
				imageRight.avatar.setImageBitmap(avatar);
			String cacheR = cursor.getString(cursor.getColumnIndex("cache"));
			Bitmap bitmapR = null;
			if (!TextUtils.isEmpty(cacheR)) {
				bitmapR = BitmapFactory.decodeFile(cacheR);
			}
			if (bitmapR == null) {
				String url = cursor.getString(cursor.getColumnIndex("file"));
				String path = CacheFileDirUtil.getInstance().getImageCacheDir() + "/" + url.hashCode();
				bitmapR = BitmapFactory.decodeFile(path);
				imageRight.image.setTag(new String[] { id, url });
			} else
				imageRight.image.setTag(new String[] { id, cacheR });
			((ImageView) imageRight.image.getCurrentView()).setImageBitmap(bitmapR);
			if (t == 1)
				imageRight.pb.setVisibility(View.VISIBLE);
			else
				imageRight.pb.setVisibility(View.GONE);
			break;
		case AUDIO_LEFT:
			ViewHolderAudio audioLeft = (ViewHolderAudio) view.getTag();
			if (avatarOpposite != null)
				audioLeft.avatar.setImageBitmap(avatarOpposite);
			// While a message is sending, the time and play icon are hidden and the method returns
			// early. No path, duration or animation is set for this row, and its tags keep
			// whatever a recycled view held.
			if (t == XMessage.Status.SENDING.getV()) {
				audioLeft.pb.setVisibility(View.GONE);
				audioLeft.time.setVisibility(View.GONE);
				audioLeft.audio.setVisibility(View.GONE);
				return;
			} else {
				audioLeft.pb.setVisibility(View.GONE);
				audioLeft.time.setVisibility(View.VISIBLE);
				audioLeft.audio.setVisibility(View.VISIBLE);
			}
			String path = cursor.getString(cursor.getColumnIndex("cache"));
			String pPath;
			// Falls back to the remote file when the cache path is empty or the file no longer
			// exists. pPath then becomes the local name that decodeVoiceCache gives that URL, and
			// it is this name that is compared with playPath. The tags keep the URL so that play
			// can download the file.
			if (TextUtils.isEmpty(path) || !new File(path).exists()) {
				path = cursor.getString(cursor.getColumnIndex("file"));
				pPath = CacheFileDirUtil.getInstance().decodeVoiceCache(path);
			} else
				pPath = path;
			audioLeft.audio.setTag(path);
			audioLeft.audioV.setTag(path);
			try {
				String attach = cursor.getString(cursor.getColumnIndex("attach"));
				JSONObject object = new JSONObject(attach);
				// The duration is in milliseconds and is truncated to whole seconds. For example,
				// 4500 shows as 4 followed by a double quote, and a missing key gives 0.
				audioLeft.time.setText(object.optInt("duration") / 1000 + "\"");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The play icon's background must be an AnimationDrawable for this cast. Only the row
			// whose local path equals playPath animates, and every other row is reset to its first
			// frame.
			AnimationDrawable animationDrawable = (AnimationDrawable) audioLeft.audio.getBackground();
			if (pPath.equals(playPath)) {
				animationDrawable.start();
			} else {
				animationDrawable.stop();
				animationDrawable.selectDrawable(0);
			}
			break;
		case AUDIO_RIGHT:
			ViewHolderAudio audioRight = (ViewHolderAudio) view.getTag();
			if (avatar != null)
				audioRight.avatar.setImageBitmap(avatar);
			// Same sending, path, duration and animation handling as the left audio row, with the
			// local avatar.
			if (t == XMessage.Status.SENDING.getV()) {
				audioRight.pb.setVisibility(View.GONE);
				audioRight.time.setVisibility(View.GONE);
				audioRight.audio.setVisibility(View.GONE);
				return;
			} else {
				audioRight.pb.setVisibility(View.GONE);
				audioRight.time.setVisibility(View.VISIBLE);
				audioRight.audio.setVisibility(View.VISIBLE);
			}
			String path2 = cursor.getString(cursor.getColumnIndex("cache"));
			String pPath2;
			if (TextUtils.isEmpty(path2) || !new File(path2).exists()) {
				path2 = cursor.getString(cursor.getColumnIndex("file"));
				pPath2 = CacheFileDirUtil.getInstance().decodeVoiceCache(path2);
			} else
				pPath2 = path2;
			audioRight.audio.setTag(path2);
			audioRight.audioV.setTag(path2);
			try {
				String attach = cursor.getString(cursor.getColumnIndex("attach"));
				JSONObject object = new JSONObject(attach);
				audioRight.time.setText(object.optInt("duration") / 1000 + "\"");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			AnimationDrawable animationDrawable2 = (AnimationDrawable) audioRight.audio.getBackground();
			if (pPath2.equals(playPath)) {
				animationDrawable2.start();
			} else {
				animationDrawable2.stop();
				animationDrawable2.selectDrawable(0);
			}
			break;
		case CALL_LEFT:
			ViewHolderCall callLeft = (ViewHolderCall) view.getTag();
			if (avatarOpposite != null)
				callLeft.avatar.setImageBitmap(avatarOpposite);
			// For call rows, the cache column holds a Call.Action name, and each known action gets
			// a fixed label. A name outside the enum throws IllegalArgumentException, and the raw
			// text is shown instead.
			String action = cursor.getString(cursor.getColumnIndex("cache"));
			try {
				switch (Call.Action.valueOf(action)) {
				case request:
					callLeft.title.setText("请求答疑");
					break;
				case cancel:
					callLeft.title.setText("取消了答疑");
					break;
				case reject:
					callLeft.title.setText("拒绝了答疑");
					break;
				case finish:
					callLeft.title.setText("答疑成功");
					break;
				case missing:
					callLeft.title.setText("未接答疑");
					break;
				default:
					break;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				callLeft.title.setText(action);
			}
			// Status -1 shows the status mark on a left call row. Right call rows always hide it.
			if (t == -1) {
				callLeft.redMark.setVisibility(View.VISIBLE);
			} else {
				callLeft.redMark.setVisibility(View.GONE);
			}
			// The file column holds the serialized call, which onClick later passes to Call.parse.
			callLeft.panel.setTag(cursor.getString(cursor.getColumnIndex("file")));
			break;
		case CALL_RIGHT:
			ViewHolderCall callRight = (ViewHolderCall) view.getTag();
			if (avatar != null)
				callRight.avatar.setImageBitmap(avatar);
			// Same action-to-label mapping as the left call row, including the raw-text fallback.
			String actionR = cursor.getString(cursor.getColumnIndex("cache"));

			try {
				switch (Call.Action.valueOf(actionR)) {
				case request:
					callRight.title.setText("请求答疑");
					break;
				case cancel:
					callRight.title.setText("取消了答疑");
					break;
				case reject:
					callRight.title.setText("拒绝了答疑");
					break;
				case finish:
					callRight.title.setText("答疑成功");
					break;
				case missing:
					callRight.title.setText("未接答疑");
					break;
				default:
					break;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				callRight.title.setText(actionR);
			}
			callRight.redMark.setVisibility(View.GONE);
			callRight.panel.setTag(cursor.getString(cursor.getColumnIndex("file")));
			break;
		default:
			break;
		}
	}

	/**
	 * Holders are stored as the row view's tag so that bindView can skip findViewById on each
	 * bind.
	 */
	public class ViewHolderText {
		RingImageView avatar;
		TextView text;
	}

	public class ViewHolderImage {
		RingImageView avatar;
		ProgressBar pb;
		ImageSwitcher image;
	}

	/**
	 * audio is the animated icon and audioV is the clickable container, and bindView puts the same
	 * path tag on both.
	 */
	public class ViewHolderAudio {
		RingImageView avatar;
		ImageView audio;
		View audioV;
		ProgressBar pb;
		TextView time;
	}

	public class ViewHolderCall {
		public RingImageView avatar;
		public View redMark;
		public View panel;
		public TextView title;
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.iv_content) {
			// Element 1 of the tag set in bindView is either the remote URL or the local cache
			// path.
			String url = ((String[]) v.getTag())[1];
			// visible bounds of the thumbnail on screen
			Rect startBounds = new Rect();
			v.getGlobalVisibleRect(startBounds);

			// The viewer receives the thumbnail's on-screen bounds, the image source and the
			// current orientation. FLAG_ACTIVITY_NEW_TASK is required when mContext is not an
			// Activity.
			Intent intent = new Intent(mContext, PictureViewActivity.class);
			intent.putExtra("BOUND", startBounds);
			if (url.startsWith("http://")) {
				Log.e("", "url tag:" + url);
				intent.putExtra("URL", url);
			} else
				intent.putExtra("THUMBNAIL", url);

			intent.putExtra("ORIENTATION", mContext.getResources().getConfiguration().orientation);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} else if (viewId == R.id.ll_audio_play) {
			play(v.getTag().toString());
		} else if (viewId == R.id.ll_call) {
			Intent intent = new Intent("com.velnovo.makecall");
			// The tag holds the serialized call taken from the file column. The call screen starts
			// first, and marking the message READ is then posted to the handler so that it runs
			// after this click returns, followed by a rebind.
			Call call = Call.parse(v.getTag().toString());
			intent.putExtra("QUESTION", call.getQuestionNum());
			intent.putExtra("CONTACT", call.getRequester());
			mContext.startActivity(intent);
			final String id1 = call.getId();
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					Map<String, String> m = new HashMap<String, String>();
					m.put("status", XMessage.Status.READ.getV() + "");
					DBHelper.getInstance(mContext).updateMessage(id1, m);
					notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * A path containing "://" counts as remote. If getVoiceCache finds no local copy, the file is
	 * downloaded to the decodeVoiceCache path and played on completion; otherwise the cached copy
	 * plays. Other paths are played as given. Playback is always posted to mHandler, so it runs on
	 * the handler's thread whichever thread calls completed, and nothing happens when audioMessage
	 * is null.
	 */
	private void play(final String path) {
		if (audioMessage != null) {
			if (path.contains("://")) {
				if (CacheFileDirUtil.getInstance().getVoiceCache(path) == null) {
					DownloadCenter.instance().downFile(new FileBlock(path, CacheFileDirUtil.getInstance().decodeVoiceCache(path), new DownloadCallback() {

						@Override
						public void started(FileBlock fileBlock) {
						}

						@Override
						public void restarted(FileBlock fileBlock, int receivedBytes, int receivedSpeed, double percent) {
						}

						@Override
						public void pasued(FileBlock fileBlock) {
						}

						// Only completion triggers playback. A failed, paused or canceled download
						// plays nothing.
						@Override
						public void failed(FileBlock fileBlock) {
						}

						@Override
						public void completed(final FileBlock fileBlock) {
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									audioMessage.play(fileBlock.getSavePath());
								}
							});
						}

						@Override
						public void canceled(FileBlock fileBlock) {
						}

						@Override
						public void buffered(FileBlock fileBlock, int receivedBytes, int receivedSpeed, double percent) {
						}
					}));
				} else {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							audioMessage.play(CacheFileDirUtil.getInstance().decodeVoiceCache(path));
						}
					});
				}
			} else {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						audioMessage.play(path);
					}
				});
			}
		}
	}

	@Override
	public View makeView() {
		final ImageView i = new ImageView(mContext);
		i.setScaleType(ImageView.ScaleType.CENTER_CROP);
		final float density = mContext.getResources().getDisplayMetrics().density;
		final int w = (int) (48 * density);
		i.setMinimumHeight(w);
		i.setMinimumWidth(w);
		i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return i;
	}

	@Override
	public int getItemViewType(int position) {
		int itemType = 0;
		Cursor c = (Cursor) getItem(position);
		if (c != null) {
			int remote = c.getInt(c.getColumnIndex("isRemote"));
			int t = c.getInt(c.getColumnIndex("contentT"));
			if (remote == 1) {
				switch (t) {
				case 1:
					break;
				case 2:
					itemType = IMAGE_LEFT;
					break;
				case 3:
					itemType = AUDIO_LEFT;
					break;
				case 4:
				case 5:
				case 6:
				case 7:
					itemType = CALL_LEFT;
					break;
				}
			} else {
				switch (t) {
				case 1:
					itemType = TEXT_RIGHT;
					break;
				case 2:
					itemType = IMAGE_RIGHT;
					break;
				case 3:
					itemType = AUDIO_RIGHT;
					break;
				case 4:
				case 5:
				case 6:
				case 7:
					itemType = CALL_RIGHT;
					break;
				}
			}
		}
		return itemType;
	}

	@Override
	public int getViewTypeCount() {
		return 8;
	}

}
