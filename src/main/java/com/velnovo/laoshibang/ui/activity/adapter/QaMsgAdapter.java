/*
 * Shows question/answer messages in a list, each row with an avatar, sender name, time, content
 * and an unread badge. Avatars come from the image loader's memory cache when getView binds the
 * row. Otherwise a placeholder is shown, and loadResource queues downloads for a range of
 * positions. Each avatar view and its download share the tag "AVATAR" + position. The download
 * listener uses that tag to find the row's view in the list, once the list has been set up by the
 * parent adapter.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.MessageAsk;
import com.velnovo.laoshibang.util.CacheFileDirUtil;
import com.velnovo.laoshibang.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class QaMsgAdapter extends DrawableCacheAdapter implements View.OnClickListener {

	/**
	 * Created empty in the constructor and only appended to, cleared or shrunk afterwards.
	 */
	private List<MessageAsk> mList;
	private LayoutInflater inflater;

	public QaMsgAdapter(Context context, ListView listView) {
		super(listView);
		inflater = LayoutInflater.from(context);
		mList = new ArrayList<>();
	}

	public void appendData(List<MessageAsk> list) {
		if (list != null) {
			mList.addAll(list);
		}
	}
	
	public void clear() {
		if (mList != null) { mList.clear(); }
	}
	
	/**
	 * An out-of-range position throws IndexOutOfBoundsException from the list.
	 */
	public void remove(int position){
		if (mList != null) {mList.remove(position);}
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

	/**
	 * The tag set here must match the tag loadResource gives the download, or the finished bitmap
	 * cannot find this view. A memory-cache miss shows the placeholder until the download listener
	 * replaces it.
	 */
	private void setAvatar(ImageView imageView, String headUrl, int position) {
		imageView.setTag(AVATAR_TAG + position);

		Bitmap bitmap = ImageLoader.instance()
				.getBitmapFromMemCache(headUrl);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(R.drawable.default_msg_content);
		}
	}

	/**
	 * Prefix for avatar view tags and download tags; position 5 gives "AVATAR5".
	 */
	private static final String AVATAR_TAG = "AVATAR";
	private ImageLoader.DownloadListener downloadListener = new ImageLoader.DownloadListener() {
		@Override
		public void onLoad(final ImageLoader.Download download, final Bitmap bitmap) {
			if (mListView != null) {
				// View.post runs the update on the list's UI thread.
				mListView.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null) {
							String tag = (String) download.getTag();
							if (tag != null) {
								// A recycled row carries its new position's tag, so a stale
								// download finds no view and its bitmap is dropped. A download for
								// "AVATAR5" finds nothing once that view is retagged "AVATAR12".
								ImageView imageView = (ImageView) mListView
										.findViewWithTag(download.getTag());
								if (imageView != null) {
									imageView.setImageBitmap(bitmap);
									imageView.setOnClickListener(QaMsgAdapter.this);
								}
							}
						}
					}
				});
			}
		}


		@Override
		public void buffered(ImageLoader.Download download, int buffSize,
							 int totalSize) {
		}

		@Override
		public void failed(final ImageLoader.Download download) {
			if (mListView != null) {
				mListView.post(new Runnable() {
					@Override
					public void run() {
							String tag = (String) download.getTag();
							if (tag != null) {
								ImageView imageView = (ImageView) mListView
										.findViewWithTag(download.getTag());
								if (imageView != null) {
									// A failed avatar loses its click handler, so only loaded
									// avatars react to taps.
									imageView.setOnClickListener(null);
								}
							}
					}
				});
			}
		}

		@Override
		public void canceled(ImageLoader.Download download) {
		}
	};

	/**
	 * The range is inclusive at both ends: start 3, end 7 queues five downloads, tagged "AVATAR3"
	 * to "AVATAR7".
	 */
	@Override
	protected void loadResource(int start, int end) {
		for (int i = start; i <= end; i++) {
			MessageAsk content = mList.get(i);
			ImageLoader.Download download = new ImageLoader.Download();
			download.setUrl(content.getImageUrl());
			download.setCacheDirs(CacheFileDirUtil.getInstance().getHeadDir());
			download.setTag(AVATAR_TAG + i);
			ImageLoader.instance().download(download, downloadListener);

		}
	}

	@Override
	protected void cancelTask() {
		ImageLoader.instance().cancelTask();
	}

	@Override
	public void onClick(View v) {

	}

	class ViewHolder {
		ImageView iv_qamsg_head;
		ImageView iv_qamsg_bread;
		TextView tv_teacher_name;
		TextView tv_date_qa;
		TextView tv_content_qa;
	}

	/**
	 * Rows are inflated once and reused through the ViewHolder stored in the row's tag.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_qa_msg1, null);
			holder.iv_qamsg_head = (ImageView) convertView.findViewById(R.id.iv_qamsg_head);
			holder.iv_qamsg_bread = (ImageView) convertView.findViewById(R.id.iv_qamsg_bread);
			holder.tv_teacher_name = (TextView) convertView.findViewById(R.id.tv_teacher_name);
			holder.tv_date_qa = (TextView) convertView.findViewById(R.id.tv_date_qa);
			holder.tv_content_qa = (TextView) convertView.findViewById(R.id.tv_content_qa);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MessageAsk messageAsk = mList.get(position);
		String headUrl = messageAsk.getImageUrl();
		setAvatar(holder.iv_qamsg_head, headUrl, position);
		holder.tv_teacher_name.setText(messageAsk.getUsername());
		holder.tv_date_qa.setText(messageAsk.getContentTime());
		holder.tv_content_qa.setText(messageAsk.getContent());

		// Both branches set the badge and both text colours, so a recycled row never keeps the
		// previous item's read or unread look. Viewed messages hide the badge and use lighter grey
		// text.
		if (messageAsk.getbViewed()) {
			holder.iv_qamsg_bread.setVisibility(View.GONE);
			holder.tv_teacher_name.setTextColor(Color.rgb(153, 153, 153));
			holder.tv_content_qa.setTextColor(Color.rgb(170, 170, 170));
		} else {
			holder.iv_qamsg_bread.setVisibility(View.VISIBLE);
			holder.tv_teacher_name.setTextColor(Color.rgb(51, 51, 51));
			holder.tv_content_qa.setTextColor(Color.rgb(102, 102, 102));
		}
		return convertView;
	}

}
