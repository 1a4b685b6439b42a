/*
 * Binds a list of Evaluation records to rows showing a teacher name, a formatted answer time, an
 * avatar, and either a rate button or an already-rated label. getView fills each row and sets the
 * avatar from ImageLoader's memory cache or a default drawable, tagging the image view with
 * "AVATAR" plus the position. loadResource queues downloads with the same tag. The shared
 * downloadListener finds the image view by that tag, so a recycled row now showing another
 * position is not overwritten. Tapping the rate button starts RatingTeacherActivity for a result.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.Evaluation;
import com.velnovo.laoshibang.ui.activity.EvaluationTeacherActivity;
import com.velnovo.laoshibang.ui.activity.RatingTeacherActivity;
import com.velnovo.laoshibang.ui.widget.RingImageView;
import com.velnovo.laoshibang.util.CacheFileDirUtil;
import com.velnovo.laoshibang.util.DateUtil;
import com.velnovo.laoshibang.util.ImageLoader;

import java.util.ArrayList;

public  class EvaluationTeacherAdapter extends DrawableCacheAdapter {

	private ArrayList<Evaluation> list;
	/**
	 * Must be an EvaluationTeacherActivity, because the rate button casts it to start the rating
	 * screen for a result.
	 */
	private Context context;
	
	public EvaluationTeacherAdapter(Context context,
			ArrayList<Evaluation> list,ListView mListView) {
		super(mListView);
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int i) {
		return list.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int i, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		// A recycled row already carries its ViewHolder, so the findViewById lookups run only once
		// per inflated row.
		if (view == null) {
			viewHolder = new ViewHolder();
			view = View.inflate(context, R.layout.item_evaluation, null);
			viewHolder.teachName = (TextView) view
					.findViewById(R.id.elt_cont_tv);
			viewHolder.ansTime = (TextView) view.findViewById(R.id.ans_time);
			viewHolder.teach_head = (RingImageView) view
					.findViewById(R.id.teach_riv_avatar);
			viewHolder.evaled_tv = (TextView) view.findViewById(R.id.evaled_tv);
			viewHolder.evaluation_btn = (Button) view
					.findViewById(R.id.evaluation_btn);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		if (list.size() > 0) {
			viewHolder.teachName.setText(list.get(i).getTeachName());
			viewHolder.ansTime.setText(DateUtil.parseTimeYYmmDD(list.get(i).getAnsTime()));
			// getIsRank false means not yet rated, so the button shows and the label hides; true
			// does the reverse. Both branches set both views so a recycled row never keeps the
			// previous row's state.
			if(!list.get(i).getIsRank()){
				viewHolder.evaled_tv.setVisibility(View.GONE);
				viewHolder.evaluation_btn.setVisibility(View.VISIBLE);
			}else{
				viewHolder.evaluation_btn.setVisibility(View.GONE);
				viewHolder.evaled_tv.setVisibility(View.VISIBLE);
			}
			

			// Only a cached bitmap or the placeholder is shown here; network fetches are queued by
			// loadResource.
			setAvatar(viewHolder.teach_head, list.get(i).getTeachHeadUrl(), i);
		}

		// 评价教师
		viewHolder.evaluation_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(context, RatingTeacherActivity.class);
				it.putExtra("index", i);
				it.putExtra("isAnsOver", false);
				it.putExtra("tutorNumber", list.get(i).getTutorNumber());

				((EvaluationTeacherActivity) context).startActivityForResult(it,107);
			}

		});

		return view;
	}

	class ViewHolder {
		private TextView teachName;
		private TextView ansTime;
		private RingImageView teach_head;
		private TextView evaled_tv;
		private Button evaluation_btn;

	}
	
	private void setAvatar(ImageView avatar, String url, int position) {
		// Must match the tag loadResource gives the download (for position 3, "AVATAR3"), because
		// the listener finds the target view by it.
		avatar.setTag("AVATAR" + position);
		Bitmap bitmap = ImageLoader.instance().getBitmapFromMemCache(url);
		if (bitmap != null) {
			avatar.setImageBitmap(bitmap);
		} else {
			avatar.setImageResource(R.drawable.default_avatar_t);
		}
	}
	
private ImageLoader.DownloadListener downloadListener = new ImageLoader.DownloadListener() {
		
		@Override
		public void onLoad(final ImageLoader.Download download, final Bitmap bitmap) {
			if (mListView != null) {
				// The bitmap is applied through mListView.post, so the view change runs on the
				// list view's thread. Failure, cancel and progress callbacks do nothing, leaving
				// the placeholder.
				mListView.post(new Runnable() {
					
					@Override
					public void run() {
						if (bitmap != null) {
							final String tag = (String)download.getTag();
							if (tag != null) {
								// A row recycled for another position has a different tag, so this
								// returns null and the bitmap is dropped.
								ImageView v = (ImageView)mListView.findViewWithTag(download.getTag());
								if (v != null) {
									v.setImageBitmap(bitmap);
								}
							}
						}
					}
				});
			}
		}
		
		@Override
		public void failed(ImageLoader.Download download) {}
		
		@Override
		public void canceled(ImageLoader.Download download) {}
		
		@Override
		public void buffered(ImageLoader.Download download, int bufferedSize, int totalSize) {}
	};

	@Override
	protected void loadResource(int start, int end) {
		// Both ends are inclusive: start 2 and end 4 queue three downloads tagged AVATAR2, AVATAR3
		// and AVATAR4, each cached under the head directory.
		for (int i = start; i <= end; i++) {
			String headerUrl = list.get(i).getTeachHeadUrl();
			final ImageLoader.Download download = new ImageLoader.Download();
            download.setUrl(headerUrl);
            download.setCacheDirs(CacheFileDirUtil.getInstance().getHeadDir());
            download.setTag("AVATAR" + i);
            ImageLoader.instance().download(download, downloadListener);
		}
	}

	@Override
	protected void cancelTask() {}
}
