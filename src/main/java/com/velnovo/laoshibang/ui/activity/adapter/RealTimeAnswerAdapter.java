/*
 * Binds RealTimeAnswer records to ListView rows that show a question title, submit time, tutoring
 * length, teacher name and avatar, up to two question thumbnails, a voice clip and a rating
 * button. Row widgets are cached in a ViewHolder kept as the row's tag, so getView only refills
 * recycled rows. Thumbnails go through the Universal Image Loader singleton set up in the
 * constructor. Avatars use the app's own ImageLoader: setAvatar tags each avatar "AVATAR"+position
 * and shows any memory-cached bitmap, loadResource queues downloads with the same tags, and
 * downloadListener finds the view by tag to fill it. playingIndex, shared by getView and the sound
 * click handlers, marks which row's voice icon animates.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.QaToken;
import com.velnovo.laoshibang.datastructure.RealTimeAnswer;
import com.velnovo.laoshibang.datastructure.Teacher;
import com.velnovo.laoshibang.ui.activity.ImagePagerActivity;
import com.velnovo.laoshibang.ui.activity.RatingTeacherActivity;
import com.velnovo.laoshibang.ui.activity.RealTimeAnswerActivity;
import com.velnovo.laoshibang.ui.activity.TeacherDetailsActivity;
import com.velnovo.laoshibang.ui.widget.RingImageView;
import com.velnovo.laoshibang.ui.widget.recoder.MediaManager;
import com.velnovo.laoshibang.util.CacheFileDirUtil;
import com.velnovo.laoshibang.util.DateUtil;
import com.velnovo.laoshibang.util.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;

public class RealTimeAnswerAdapter extends DrawableCacheAdapter {

	
	private Context context;
	private ArrayList<RealTimeAnswer> list;
	private com.nostra13.universalimageloader.core.ImageLoader imageLoader;
	private AnimationDrawable animationDrawable;
	/**
	 * -1 means no row is playing; it holds the clicked position while a clip plays and returns to
	 * -1 when the clip completes or is stopped by a new click.
	 */
	private int playingIndex = -1;
	private DisplayImageOptions options;
	
	/**
	 * Appended to each question image URL before it is given to the thumbnail loader; the
	 * full-size pager receives the URLs without it.
	 */
	private String postfix_thumb = "@!velnovo-thumbnail";
	
	public RealTimeAnswerAdapter(Context context,ArrayList<RealTimeAnswer> arrayList,ListView listView) {
		super(listView);
		this.context = context;
		this.list = arrayList;
		// Initialises the shared loader singleton with default settings each time an adapter is
		// built.
		ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(context);
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);
		imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		// Pauses thumbnail loading while the list scrolls or flings and resumes when it settles;
		// this replaces any scroll listener already set on the list.
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
		// Loading, failure and empty-URI states all show the same placeholder; RGB_565 stores two
		// bytes per pixel, half of ARGB_8888.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ans_loading_img) //加载图片时的图片
		.showImageOnFail(R.drawable.ans_loading_img) //加载失败时的图片
		.showImageForEmptyUri(R.drawable.ans_loading_img)//没有图片资源时的默认图片
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a fresh row is inflated and searched with findViewById; recycled rows reuse the
		// holder stored in their tag.
		if (null == convertView) {
			convertView = View.inflate(context, R.layout.item_realtime_as, null);
			holder = new ViewHolder();
			holder.ll_show = (LinearLayout) convertView.findViewById(R.id.ll_show);
			holder.teach_riv_avatar  = (RingImageView)convertView.findViewById(R.id.teach_riv_avatar);
			holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
			holder.iv_image1 = (ImageView) convertView.findViewById(R.id.iv_image1);
			holder.class_sub = (TextView) convertView.findViewById(R.id.class_sub);
			holder.real_time = (TextView) convertView.findViewById(R.id.real_time);
			holder.soundLayout = (LinearLayout) convertView.findViewById(R.id.sound_play_layout);
			holder.soundPlay = (ImageView) convertView.findViewById(R.id.sound_drawable);
			holder.elt_cont_tv = (TextView) convertView.findViewById(R.id.elt_cont_tv);
			holder.teach_name = (TextView) convertView.findViewById(R.id.teach_name);
			holder.ans_time = (TextView) convertView.findViewById(R.id.ans_time);
			holder.evaluation_btn = (Button) convertView.findViewById(R.id.evaluation_btn);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// Set on every bind because a recycled view may still show another row's animation; only
		// the row at playingIndex gets the animated drawable.
		if (position != playingIndex){
			holder.soundPlay.setImageResource(R.drawable.ring3);
		}else{
			holder.soundPlay.setImageResource(R.drawable.sound_animation);
		}
		if(list.size()>0){
			holder.class_sub.setText(list.get(position).getClass_sub()); //标题
			long time = 0;   //时间
			// Zero or negative times fall back to 0 before formatting; tutoring time below uses
			// the same rule.
			if(list.get(position).getSubmittedTime()>0){
			    time = list.get(position).getSubmittedTime();
			}
			holder.real_time.setText(DateUtil.parseSpaceTime(time));
			long ans_time = 0;
			if(list.get(position).getTutorTime()>0){
				ans_time = list.get(position).getTutorTime();
			}
			holder.ans_time.setText("答疑时长："+DateUtil.AnsTime(ans_time));
			// Answers already rated hide the rating button.
			if(list.get(position).isRank()){
				holder.evaluation_btn.setVisibility(View.GONE);
			}else{
				holder.evaluation_btn.setVisibility(View.VISIBLE);
			}
			
			//教师姓名
			final String names = list.get(position).getTeacher_name();
			holder.teach_name.setText(names);
			//教师头像
			setAvatar(holder.teach_riv_avatar, list.get(position).getTeacher_head_url(), position);
			//点击教师头像
			holder.teach_riv_avatar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 // The teacher id goes both as an extra and inside a CALL_S2T QaToken holding
					 // a Teacher rebuilt from the row's id, avatar and name; the cast requires
					 // context to be RealTimeAnswerActivity, which receives the result under
					 // request code 110.
					 Intent it = new Intent(context,TeacherDetailsActivity.class);
					 RealTimeAnswer mAnsItem = list.get(position);
					 it.putExtra("teacherId",String.valueOf(mAnsItem.getTeacherId()));
					 Teacher tt = new Teacher();
					 tt.setId(String.valueOf(mAnsItem.getTeacherId()));
					 tt.setAvatar(mAnsItem.getTeacher_head_url());
					 tt.setNickName(mAnsItem.getTeacher_name());
					 QaToken qt = QaToken.allocate();
					 qt.setType(QaToken.QaType.CALL_S2T);
					qt.setTeacher(tt);
					 it.putExtra("TOKEN", qt);
					 ((RealTimeAnswerActivity)context).startActivityForResult(it,110);  
				}
			});
			final ArrayList<String> imageUrls = list.get(position).getAsk_url();
			// Only lists of size 1 or 2 set the image views; a null entry hides its view, and a
			// single URL always hides the second view.
			if(imageUrls.size()>0){
				//问题图片
				holder.ll_show.setVisibility(View.VISIBLE);
				
				if(imageUrls.size()==2){
					if(imageUrls.get(1)!=null){
						holder.iv_image1.setVisibility(View.VISIBLE);
						imageLoader.displayImage(imageUrls.get(1)+postfix_thumb, holder.iv_image1, options);
					}else{
						holder.iv_image1.setVisibility(View.GONE);
					}
					if(imageUrls.get(0)!=null){
						holder.iv_image.setVisibility(View.VISIBLE);
						imageLoader.displayImage(imageUrls.get(0)+postfix_thumb, holder.iv_image, options);
					}else{
						holder.iv_image.setVisibility(View.GONE);
					}
					
				}else if(imageUrls.size()==1){
					holder.iv_image1.setVisibility(View.GONE);
					if(imageUrls.get(0)!=null){
						holder.iv_image.setVisibility(View.VISIBLE);
						imageLoader.displayImage(imageUrls.get(0)+postfix_thumb, holder.iv_image, options);
					}else{
						holder.iv_image.setVisibility(View.GONE);
					}
				}
				// Both clicks open the pager over the same unsuffixed URL list, at index 0 or 1.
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
			}else{
				holder.ll_show.setVisibility(View.GONE);
			}
			//获取声音时长
			if(!list.get(position).getSoundSeconds().equals("0")){
				holder.soundLayout.setVisibility(View.VISIBLE);
				holder.elt_cont_tv.setText(list.get(position).getSoundSeconds()+"''");
				holder.soundPlay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Any clip already playing is paused and released and all rows are redrawn
						// with the static icon; then the clicked icon animates, playingIndex
						// records this row, and the completion callback stops the animation and
						// resets playingIndex so the next getView shows the static icon.
						if (MediaManager.isPlay()) {
							MediaManager.pause();
							MediaManager.release();
							playingIndex = -1;
							notifyDataSetChanged();
						}
						ImageView animationView = (ImageView) v;
						animationView.setImageResource(R.drawable.sound_animation);
						final AnimationDrawable mAnimationDrawable = (AnimationDrawable) animationView.getDrawable();
						mAnimationDrawable.start();// 播放录音动画
						playingIndex = position;
						// 播放音频
						MediaManager.playSound(
								list.get(position).getAsk_sound(),
								new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										mAnimationDrawable.stop(); // 播放录音动画结束
										playingIndex = -1;
										notifyDataSetChanged();
									}
								});
					}
				});
			}else{
				holder.soundLayout.setVisibility(View.GONE);
			}
		}
		//评分
		holder.evaluation_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sends the answer number, isAnsOver false and the row position; request code 109
				// returns the result to RealTimeAnswerActivity.
				Intent it = new Intent(context,RatingTeacherActivity.class);
				it.putExtra("tutorNumber", list.get(position).getAnswerNumber());
				it.putExtra("isAnsOver", false);
				it.putExtra("index", position);
				((RealTimeAnswerActivity) context).startActivityForResult(it,109);                                                                
				
			}
		});
		return convertView;
	}
	/**
	 * Opens the pager on the given URLs starting at index i; startActivity is used, so no result
	 * comes back.
	 */
	protected void imageBrower(int i, ArrayList<String> imageUrls) {
		Intent intent = new Intent(context, ImagePagerActivity.class);
		intent.putExtra("image_urls",imageUrls);
		intent.putExtra("image_index", i);
		context.startActivity(intent);
	}
	/**
	 * One holder per inflated row, stored as the view tag so lookups run once per row.
	 */
	public class ViewHolder {
		public  ImageView iv_image,iv_image1;
		public RingImageView teach_riv_avatar; //教师头像
		public LinearLayout ll_show,soundLayout;  //存放图片
		public TextView class_sub,real_time,elt_cont_tv,teach_name,ans_time;  //标题，时间，声音时长，教师姓名,答疑时长
		public ImageView soundPlay;
		public Button evaluation_btn; //评价
	}
	
	/**
	 * Results are posted through mListView so views are touched on the UI thread. The bitmap lands
	 * only on a view still tagged with the download's "AVATAR"+index, so a row recycled for
	 * another position is skipped. Failure, cancel and progress are ignored.
	 */
	private ImageLoader.DownloadListener downloadListener = new ImageLoader.DownloadListener() {
		
		@Override
		public void onLoad(final ImageLoader.Download download, final Bitmap bitmap) {
		  if(mListView!= null) {
			mListView.post(new Runnable() {
				
				@Override
				public void run() {
					if(bitmap != null) {
						String tag = (String)download.getTag();
						if(tag != null) {
							ImageView avatar = (ImageView)mListView.findViewWithTag(download.getTag());
							if(avatar != null) {
								avatar.setImageBitmap(bitmap);
							}
						}
					}
				}
			});
		  }
		}
		
		@Override
		public void failed(ImageLoader.Download download) {
			
		}
		
		@Override
		public void canceled(ImageLoader.Download download) {
			
		}
		
		@Override
		public void buffered(ImageLoader.Download download, int now, int total) {
			
		}
	};
	
	/**
	 * The tag is set before the cache check so a later download can find this view; without a
	 * cached bitmap the default avatar shows until downloadListener replaces it.
	 */
	private void setAvatar(ImageView avatar, String url, int position) {
		avatar.setTag("AVATAR" + position);
		Bitmap cache = ImageLoader.instance().getBitmapFromMemCache(url);
		if(cache != null) {
			avatar.setImageBitmap(cache);
		} else {
			avatar.setImageResource(R.drawable.default_avatar_t);
		}
	}
	/**
	 * Queues an avatar download for each row from start to end, both included, cached in the head
	 * directory and tagged to match setAvatar; both bounds must be valid list indexes.
	 */
	@Override
	protected void loadResource(int start, int end) {
		for(int i = start; i <= end; i++) {
			String url = list.get(i).getTeacher_head_url();
			ImageLoader.Download download = new ImageLoader.Download();
			download.setUrl(url);
			download.setCacheDirs(CacheFileDirUtil.getInstance().getHeadDir());
			download.setTag("AVATAR" + i);
			ImageLoader.instance().download(download, downloadListener);
		}
	}
	/**
	 * Leaves queued avatar downloads untouched.
	 */
	@Override
	protected void cancelTask() {
	}
	
}
