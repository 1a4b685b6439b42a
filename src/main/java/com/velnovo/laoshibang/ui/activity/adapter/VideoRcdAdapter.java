/*
 * Lists recommended videos and exercises from a list supplied by the caller, binding a cover
 * image, name, teacher and type mark into recycled rows. Covers go through the Universal Image
 * Loader singleton, which the constructor initializes with a default configuration and a course
 * placeholder for loading, failure and empty URIs.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.VideoRecommed;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class VideoRcdAdapter extends BaseAdapter {
	private List<VideoRecommed> list;
	private LayoutInflater inflater;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	private Context context;

	public VideoRcdAdapter(Context context, List<VideoRecommed> list) {
		inflater = LayoutInflater.from(context);
		// The caller's list is stored as given, so later changes made to it show up in the
		// adapter. A null list makes getCount throw.
		this.list = list;
		this.context = context;

		imageLoader = ImageLoader.getInstance();
		imageLoader
				.init(ImageLoaderConfiguration.createDefault(context));
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.course_default)
				.showImageOnFail(R.drawable.course_default)
				.showImageForEmptyUri(R.drawable.course_default)
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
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
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.item_course_list, null);
			holder.course_iv = (ImageView) view.findViewById(R.id.course_iv);
			holder.video_mark_iv = (ImageView) view
					.findViewById(R.id.video_mark_iv);
			holder.grade_tv = (TextView) view.findViewById(R.id.grade_tv);
			holder.video_name_tv = (TextView) view
					.findViewById(R.id.video_name_tv);
			holder.tech_name_tv = (TextView) view
					.findViewById(R.id.tech_name_tv);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// A load starts only when the URL is non-empty.
		if (!TextUtils.isEmpty(list.get(i).getImageurl())
				&& !list.get(i).getImageurl().equals("")) {
			imageLoader.displayImage(list.get(i).getImageurl(),
					holder.course_iv, options);
		}
		// Every row shows the same grade, read from preferences under "UserGrade", or an empty
		// string when none is stored.
		holder.grade_tv.setText(PreferencesUtil.getString("UserGrade", "",
				context));
		holder.video_name_tv.setText(list.get(i).getVideoname());
		if ((!TextUtils.isEmpty(list.get(i).getTcname())) && (!list.get(i).getTcname().equals(""))) {
			holder.tech_name_tv.setText("老师：" + list.get(i).getTcname());
			holder.tech_name_tv.setVisibility(View.VISIBLE);
		} else {
			holder.tech_name_tv.setText("");
			// INVISIBLE keeps the teacher line's space in the layout, unlike GONE.
			holder.tech_name_tv.setVisibility(View.INVISIBLE);
		}

		// Type 1 shows the video mark and type 2 the exercise mark; any other type leaves whatever
		// image the recycled row already had.
		if (list.get(i).getType() == 1) {
			holder.video_mark_iv.setImageResource(R.drawable.ic_video);
		} else if (list.get(i).getType() == 2) {
			holder.video_mark_iv.setImageResource(R.drawable.ic_exercises);
		}
		return view;
	}

	class ViewHolder {
		private ImageView course_iv;
		private TextView grade_tv;
		private TextView video_name_tv;
		private ImageView video_mark_iv;
		private TextView tech_name_tv;
	}

}
