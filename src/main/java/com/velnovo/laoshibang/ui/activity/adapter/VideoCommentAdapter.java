/*
 * Shows video comments in a ListView, with one row per VideoComment holding the name, emoji-parsed
 * content, a formatted time and an avatar. Avatars go through the Universal Image Loader
 * singleton, which the constructor initializes, and each loaded image is redrawn with rounded
 * corners. The comments are kept in a LinkedList that callers can also reach through getList.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.VideoComment;
import com.velnovo.laoshibang.ui.widget.RingImageView;
import com.velnovo.laoshibang.ui.widget.emoji.ParseMsgUtil;
import com.velnovo.laoshibang.util.DrawableUitls;
import com.velnovo.laoshibang.util.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class VideoCommentAdapter extends DrawableCacheAdapter {
	private ImageLoader.DownloadListener downloadListener = new ImageLoader.DownloadListener() {

		@Override
		public void onLoad(final ImageLoader.Download download, final Bitmap bitmap) {
			if (mListView != null) {
				mListView.post(new Runnable() {

					@Override
					public void run() {
						if (bitmap != null) {
							String imgView = (String) download.getTag();
							if (imgView != null) {
								ImageView imageView = (ImageView) mListView
										.findViewWithTag(download.getTag());
								if (imageView != null) {
									imageView.setImageBitmap(bitmap);
								}
							}
						}
					}
				});
			}
		}

		@Override
		public void buffered(ImageLoader.Download download, int bufferedSize,
				int totalSize) {
		}

		@Override
		public void canceled(ImageLoader.Download download) {
		}

		@Override
		public void failed(ImageLoader.Download download) {
		}

	};
	private LayoutInflater inflater;
	private List<VideoComment> mList;
	private Context mContext;
	private DisplayImageOptions options;

	public VideoCommentAdapter(Context context, ListView lv) {
		super(lv);
		inflater = LayoutInflater.from(context);
		// getList casts this field to LinkedList, which holds because the constructor always
		// creates one.
		mList = new LinkedList<VideoComment>();
		mContext = context;
		// The shared loader gets a default configuration here, before getView can call
		// displayImage on it.
		ImageLoaderConfiguration config = ImageLoaderConfiguration
				.createDefault(context);
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);
		// One placeholder avatar covers loading, an empty URI and a failed load; images are cached
		// both in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_avatar_s)
				.showImageForEmptyUri(R.drawable.default_avatar_s)
				.showImageOnFail(R.drawable.default_avatar_s).cacheInMemory(true)
				.cacheOnDisk(true).build();
	}

	public LinkedList<VideoComment> getList() {
		// Returns the adapter's own list, so changes made through it change the rows the adapter
		// reports.
		return (LinkedList<VideoComment>) mList;
	}

	public void appendData(List<VideoComment> list) {
		if (list != null) {
			mList.addAll(list);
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
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_video_comment, null);
			holder.avatar = (RingImageView) convertView
					.findViewById(R.id.riv_avatar);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.content = (TextView) convertView
					.findViewById(R.id.tv_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		VideoComment videoComment = mList.get(position);
		holder.name.setText(videoComment.getUserName());
		holder.content.setText(ParseMsgUtil.convetToHtml(
				videoComment.getContent(), mContext));// 解析表情
		// getCtime must hold a whole number of seconds, which getDateToString converts.
		holder.time.setText(getDateToString(videoComment.getCtime()));
		String avatarUrl = videoComment.getFaceImg();
		loadImageUrl(holder.avatar, avatarUrl);
		return convertView;
	}

	private void setAvatar(ImageView avatar, String url, int position) {
		avatar.setTag("AVATAR" + position);
		Bitmap bitmap = ImageLoader.instance().getBitmapFromMemCache(url);
		Log.e("faceimg", url);
		if (bitmap != null) {
			avatar.setImageBitmap(bitmap);
			Log.e("faceimg", url);
		} else {
			avatar.setImageResource(R.drawable.default_avatar_t);
		}
	}

	@Override
	protected void loadResource(int first, int last) {
	}

	@Override
	protected void cancelTask() {
		ImageLoader.instance().cancelTask();
	}

	public class ViewHolder {
		// 评论者的头像
		ImageView avatar;
		// 评论者的姓名
		TextView name;
		// 评论时间
		TextView time;
		// 评论内容
		TextView content;
	}

	/**
	 * 将时间格式转换为"月-日 时:分"
	 * 
	 * @param time 秒为单位
	 */
	@SuppressLint("SimpleDateFormat")
	private String getDateToString(String time) {
		// Long.valueOf throws NumberFormatException for null or non-numeric text, and that
		// exception leaves getView. The seconds are multiplied by 1000 for Date, so "90" becomes
		// 90000 milliseconds.
		long t = Long.valueOf(time);
		Date d = new Date(t * 1000);// 时间转换成Date()
		Log.e("date", d.toLocaleString());// 输出Date()时间
		// The formatter uses the device's default time zone, and a new one is built on each call.
		SimpleDateFormat sf = new SimpleDateFormat("MM-dd HH:mm");

		return sf.format(d);
	}

	/**
	 * 加载图片
	 */
	private void loadImageUrl(final ImageView avatar, String url) {
		// A null or empty URL shows the default avatar without starting a load.
		if (url == null || TextUtils.isEmpty(url)) {
			// Cancelling first stops an earlier load started for this recycled view from later
			// replacing the default avatar.
			com.nostra13.universalimageloader.core.ImageLoader.getInstance()
					.cancelDisplayTask(avatar);
			avatar.setImageResource(R.drawable.default_avatar_s);
		} else {
			// The options supply placeholders while loading and on failure. When loading
			// completes, the listener replaces the image with the result of
			// DrawableUitls.getRoundedCornerBitmap at radius 62.
			com.nostra13.universalimageloader.core.ImageLoader.getInstance()
					.displayImage(url, avatar, options,
							new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									if (loadedImage != null) {
										Bitmap b = DrawableUitls
												.getRoundedCornerBitmap(
														loadedImage, 62.0F);
										avatar.setImageBitmap(b);
									}
								}
							});
		}
	}
}
