/*
 * Binds RealTimeAnswer records to rows showing class and subject, submission time, a status label,
 * up to two question thumbnails and an optional voice clip. Thumbnails load through Universal
 * Image Loader with memory and disk caching. The constructor pauses loading while the list scrolls
 * or flings. Tapping a thumbnail opens ImagePagerActivity at index 0 or 1 with the whole URL list.
 * Voice playback goes through MediaManager. playingIndex records the playing row so getView
 * animates that row's icon only; completion, or a tap while playing, sets it back to -1 and
 * redraws the list.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.RealTimeAnswer;
import com.velnovo.laoshibang.ui.activity.ImagePagerActivity;
import com.velnovo.laoshibang.ui.widget.recoder.MediaManager;
import com.velnovo.laoshibang.util.DateUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;

public class LimitTimeAnsAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<RealTimeAnswer> list;
	// ImageLoader to load the ASK image from the network
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * -1 means no clip is playing; otherwise it is the position of the row whose sound icon should
	 * animate.
	 */
	private int playingIndex = -1;
	private AnimationDrawable animationDrawable;
	// 缩略图的后缀，用以压缩图片
	private String postfix_thumb = "@!velnovo-thumbnail";

	public LimitTimeAnsAdapter(Context context,
			ArrayList<RealTimeAnswer> list, ListView mListView) {
		this.context = context;
		this.list = list;
		imageLoader = ImageLoader.getInstance();
		// Replaces any scroll listener already set on the list view; the two true flags pause
		// loading during both touch scrolling and flinging.
		mListView.setOnScrollListener(new PauseOnScrollListener(imageLoader,
				true, true));
		// The same loading drawable covers loading, failure and an empty URI. RGB_565 uses two
		// bytes per pixel instead of ARGB_8888's four.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ans_loading_img)
				.showImageOnFail(R.drawable.ans_loading_img)
				.showImageForEmptyUri(R.drawable.ans_loading_img)
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int i) {
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int i, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		if (view == null) {
			view = View.inflate(context, R.layout.item_limit_time_ans, null);
			holder = new ViewHolder();
			holder.ll_show = (LinearLayout) view.findViewById(R.id.ll_show);
			holder.class_sub = (TextView) view.findViewById(R.id.class_sub);
			holder.real_time = (TextView) view.findViewById(R.id.real_time);
			holder.playLayout = (LinearLayout) view
					.findViewById(R.id.sound_play_layout);
			holder.soundPlay = (ImageView) view.findViewById(R.id.sound_drawable);
			holder.elt_cont_tv = (TextView) view.findViewById(R.id.elt_cont_tv);
			holder.teach_name = (TextView) view.findViewById(R.id.teach_name);
			holder.is_ans_tv = (TextView) view.findViewById(R.id.is_ans_tv);
			holder.iv_image = (ImageView) view.findViewById(R.id.iv_image);
			holder.iv_image1 = (ImageView) view.findViewById(R.id.iv_image1);
			holder.isImg = (ImageView) view.findViewById(R.id.isImg);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Set before the data bind so a recycled row that was animating goes back to the static
		// ring3 icon unless it is the playing row.
		if(i != playingIndex){
			holder.soundPlay.setImageResource(R.drawable.ring3);
		}else{
			holder.soundPlay.setImageResource(R.drawable.sound_animation);
		}
		if (list.size() > 0) {
			holder.class_sub.setText(list.get(i).getClass_sub());
			holder.real_time.setText(DateUtil.parseSpaceTime(list.get(i)
					.getSubmittedTime()));
			
			
			// Hidden first so only the resolved case below can show it, even on a recycled row.
			holder.isImg.setVisibility(View.GONE);
			// Status 4 gets the invalid label and 5 the answered label, with the unviewed marker
			// shown when isViewed is false; any other value reads as waiting.
			switch (list.get(i).getResolverstatus()) {
			case 4:
				holder.is_ans_tv.setText("无效");
				break;
			case 5:
				if (!list.get(i).isViewed()) {
					holder.isImg.setVisibility(View.VISIBLE);
				} else {
					holder.isImg.setVisibility(View.GONE);
				}

				holder.is_ans_tv.setText("已解答");
				break;
			default:
				holder.is_ans_tv.setText("等待解答");
				break;
			}

			// Each URL gets postfix_thumb appended so the thumbnail is requested; a null entry
			// hides its image view instead.
			final ArrayList<String> imageUrls = list.get(i).getAsk_url();
			if (imageUrls.size() > 0) {
				holder.ll_show.setVisibility(View.VISIBLE);
				// With two URLs, index 1 goes to iv_image1 and index 0 to iv_image, matching the
				// positions the click listeners pass to imageBrower.
				if (imageUrls.size() == 2) {
					if (imageUrls.get(1) != null) {
						holder.iv_image1.setVisibility(View.VISIBLE);
						imageLoader.displayImage(imageUrls.get(1)+postfix_thumb, holder.iv_image1,
								options);
					} else {
						holder.iv_image1.setVisibility(View.GONE);
					}

					if (imageUrls.get(0) != null) {
						holder.iv_image.setVisibility(View.VISIBLE);
						imageLoader.displayImage(imageUrls.get(0)+postfix_thumb, holder.iv_image,
								options);
					} else {
						holder.iv_image.setVisibility(View.GONE);
					}

				} else if (imageUrls.size() == 1) {
					holder.iv_image1.setVisibility(View.GONE);
					if (imageUrls.get(0) != null) {
						holder.iv_image.setVisibility(View.VISIBLE);
						imageLoader.displayImage(imageUrls.get(0)+postfix_thumb, holder.iv_image,
								options);
					} else {
						holder.iv_image.setVisibility(View.GONE);
					}

				}

				// Both listeners pass the URL list without the thumbnail suffix, so the pager gets
				// the unsuffixed addresses.
				holder.iv_image.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						imageBrower(0, imageUrls);
					}
				});

				holder.iv_image1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						imageBrower(1, imageUrls);
					}
				});

			} else {
				holder.ll_show.setVisibility(View.GONE);
			}
			// A duration of "0" means there is no voice clip; otherwise it is shown followed by
			// two apostrophes, e.g. "12''" for 12.
			if (!list.get(i).getSoundSeconds().equals("0")) {
				holder.elt_cont_tv.setText(list.get(i).getSoundSeconds() + "''");
				holder.playLayout.setVisibility(View.VISIBLE);

				holder.soundPlay.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A clip still playing is stopped and released first, and the list is
						// redrawn so the previous row's icon no longer animates.
						if(MediaManager.isPlay()){
							MediaManager.pause();
							MediaManager.release();
							playingIndex = -1;
							notifyDataSetChanged();
						}
						final ImageView iv = (ImageView)v;
						iv.setImageResource(R.drawable.sound_animation);
						// The cast requires sound_animation to be an animation drawable. The
						// reference is kept so the completion callback stops this same animation.
						final AnimationDrawable mAnimationDrawable = (AnimationDrawable) iv.getDrawable();
						mAnimationDrawable.start();
						playingIndex  = i;
						MediaManager.playSound(list.get(i).getAsk_sound(), new MediaPlayer.OnCompletionListener() {
							  
				            @Override
				            public void onCompletion(MediaPlayer mp) {
				            	mAnimationDrawable.stop();
								playingIndex = -1;
								notifyDataSetChanged();
				            }
				        });
						
					}
				});

			} else {
				holder.playLayout.setVisibility(View.GONE);
			}

		}
		return view;
	}

	public class ViewHolder {
		public TextView class_sub;
		public TextView real_time;
		public TextView elt_cont_tv;
		public LinearLayout playLayout;
		public TextView teach_name;
		public TextView is_ans_tv;
		public LinearLayout ll_show;
		public ImageView iv_image;
		public ImageView iv_image1;
		public ImageView isImg;
		public ImageView soundPlay;
		
	}

	/**
	 * Passes every question image URL and the tapped index, which selects the starting page.
	 */
	protected void imageBrower(int position, ArrayList<String> urls2) {
		Intent intent = new Intent(context, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls2);
		intent.putExtra("image_index", position);
		context.startActivity(intent);
	}

}
