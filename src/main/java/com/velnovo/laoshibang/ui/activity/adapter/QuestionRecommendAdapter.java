/*
 * Binds recommended questions into list rows, showing the asker, grade and course, content, answer
 * info, an optional picture and a like count. Pictures and avatars are read from the image cache
 * directory, using the URL's hashCode as the file name, with drawable or theme fallbacks. All
 * clicks go through one onClick, chosen by view id. Avatar and picture taps open
 * PictureViewActivity with the view's on-screen bounds. A row tap is forwarded to the ListView.
 * The like icon posts a like or unlike request. Like state is stored in view tags: "1iv"/"0iv" +
 * question number on the icon, and the number alone on the count text. This lets the network
 * callback and the animation find the current views with findViewWithTag. The like animation is
 * added to the Activity's decor view, so the context must be an Activity.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.RecommendQ;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BooleanParser;
import com.velnovo.laoshibang.ui.activity.PictureViewActivity;
import com.velnovo.laoshibang.ui.widget.RingImageView;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.CacheFileDirUtil;
import com.velnovo.laoshibang.util.DateUtil;
import com.velnovo.laoshibang.util.DensityUtil;
import com.mj.ahttp.RequestParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * As the ViewFactory, this class supplies the ImageSwitcher's child views through makeView.
 */
public class QuestionRecommendAdapter extends BaseAdapter implements View.OnClickListener, ViewSwitcher.ViewFactory{


	private Context mContext;
	private LayoutInflater inflater;
	private List<RecommendQ> mList;
	private ListView mListView;
	/**
	 * Holds the like animation that is running, if any. It is cancelled before a new one starts
	 * and cleared when that animation ends or is cancelled.
	 */
	private Animator mCurrentAnimator;
	/**
	 * Overlay built once on first use and reused. It keeps its single icon ImageView in its own
	 * tag.
	 */
	private LinearLayout animateLL;

	public QuestionRecommendAdapter(Context context,ListView listView) {
		mListView = listView;
		inflater = LayoutInflater.from(context);
		mContext = context;
		mList = new ArrayList<>();
	}

	public void appendData(List<RecommendQ> list) {
		if (list != null) {
			mList.addAll(list);
		}
	}

	public void clear(){
		if(mList!=null){mList.clear();}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null outside 0..count-1, whereas getView indexes the list directly.
		if (position < getCount() && position >= 0) {
			return mList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	public class ViewHolder {
		TextView historyTime;
		TextView name;
		TextView gradeCourse;
		TextView content;
		TextView answerInfo;
		TextView type;
		public ImageSwitcher pic;
		public ImageView avatar;
		View picSelect;
		ImageView likeIv;
		TextView likeTv;
		View itemView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.item_request, null);
			holder.historyTime = (TextView) convertView.findViewById(R.id.tv_history_time);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			//年级科目
			holder.gradeCourse = (TextView) convertView.findViewById(R.id.tv_grade_subject);
			holder.answerInfo = (TextView) convertView.findViewById(R.id.tv_answer_info);
			holder.type = (TextView) convertView.findViewById(R.id.tv_is_answer);

			//问题
			holder.content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.pic = (ImageSwitcher) convertView.findViewById(R.id.iv_content);
			//头像


			holder.avatar = (RingImageView) convertView.findViewById(R.id.riv_avatar);

			// The factory must be set before getCurrentView is used below, because the switcher
			// builds its children from makeView.
			holder.pic.setFactory(this);
			holder.pic.setInAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in));
			holder.pic.setOutAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out));

			holder.picSelect = convertView.findViewById(R.id.v_pic_select);


			//赞
			holder.likeIv = (ImageView) convertView.findViewById(R.id.iv_praise);
			holder.likeTv = (TextView) convertView.findViewById(R.id.tv_praise);
			holder.itemView = convertView.findViewById(R.id.rl_item);



			// The listener is attached once at inflation. The position it needs is refreshed on
			// every bind through the tag set below.
			holder.itemView.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// onClick reads this tag back as an Integer for the rl_item case.
		holder.itemView.setTag(position);
		RecommendQ recommendQ = mList.get(position);

		convertView.setId(recommendQ.getId().hashCode());
		holder.name.setText(recommendQ.getAsker());
		holder.gradeCourse.setText(recommendQ.getGrade() + "-" + recommendQ.getCourse());
		holder.content.setText(recommendQ.getContent());
		holder.type.setText(recommendQ.getAnswerStatus());
		// The count is shown as plain digits, because the animation's end handler parses this text
		// back with Integer.parseInt.
		holder.likeTv.setText(recommendQ.getPraise() + "");
		// Tagging the count with the bare question number lets the praise callbacks find it with
		// findViewWithTag(num).
		holder.likeTv.setTag(recommendQ.getNum());
		String url = recommendQ.getPic();
		// With no picture, both views are hidden and their tags cleared, so a recycled row does
		// not keep the previous item's URL.
		if (TextUtils.isEmpty(url)) {
			holder.pic.setVisibility(View.GONE);
			holder.picSelect.setVisibility(View.GONE);
			holder.pic.setTag(null);
			holder.picSelect.setTag(null);
			holder.picSelect.setOnClickListener(null);
		} else {
			holder.pic.setVisibility(View.VISIBLE);
			holder.picSelect.setVisibility(View.VISIBLE);
			// The cache file path is the cache directory, then '/', then url.hashCode(). A URL
			// hashing to 12345 is read from "<cacheDir>/12345".
			String imgPath = CacheFileDirUtil.getInstance().getImageCacheDir()
					+ '/' + url.hashCode();
			// decodeFile returns null when the file is missing or cannot be decoded, which falls
			// back to img_ad.
			Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_ad);
			}
			((ImageView) holder.pic.getCurrentView()).setImageBitmap(bitmap);
			holder.pic.setTag(recommendQ.getId().hashCode() + "/" + url);

			// onClick passes this URL on as the "URL" extra.
			holder.picSelect.setTag(url);
		}
		holder.picSelect.setOnClickListener(this);


		String headUrl = recommendQ.getAskerAvatar();
		if (TextUtils.isEmpty(headUrl)) {
			// Resolves the default avatar from the current theme's themeAvatar attribute. The
			// TypedArray is recycled once the drawable is read.
			TypedArray typedArray = mContext.getTheme().obtainStyledAttributes(new int[]{R.attr.themeAvatar});
			holder.avatar.setImageDrawable(typedArray.getDrawable(0));
			typedArray.recycle();
			holder.avatar.setTag(null);
		} else {
			String avatarPath = CacheFileDirUtil.getInstance().getImageCacheDir()
					+ '/' + headUrl.hashCode();
			Bitmap bitmap = BitmapFactory.decodeFile(avatarPath);

			if (bitmap == null) {
				TypedArray typedArray = mContext.getTheme().obtainStyledAttributes(new int[]{R.attr.themeAvatar});

				holder.avatar.setImageDrawable(typedArray.getDrawable(0));
				typedArray.recycle();
			} else {
				holder.avatar.setImageBitmap(bitmap);

			}
			// The URL is tagged even when no cached file exists yet, so tapping still opens it.
			// The empty-URL case tags null, and onClick then sends the theme thumbnail instead.
			holder.avatar.setTag(headUrl);
		}
		holder.avatar.setOnClickListener(this);

		holder.likeIv.setOnClickListener(this);
		// The alpha is reset because onSuccess sets it to 0 while the like animation runs. A
		// recycled row would otherwise keep an invisible icon.
		holder.likeIv.setImageAlpha(255);
		// A liked question with number "42" gets the tag "1iv42", an unliked one "0iv42". onClick
		// splits this tag back into state and number.
		holder.likeIv.setTag((recommendQ.isPraise() ? "1iv" : "0iv") + recommendQ.getNum());
		if (recommendQ.isPraise()) {
			holder.likeIv.setImageResource(R.drawable.like);
		} else {
			holder.likeIv.setImageResource(R.drawable.unlike);
		}
		String teacher = recommendQ.getTeacher();


		// Shows the time since the answer, measured against the current time, followed by the
		// teacher's name.
		holder.answerInfo.setText(DateUtil.parseSpaceTime(recommendQ.getAnswerTime(), System.currentTimeMillis()) + " " + teacher);


		return convertView;
	}

	@Override
	public View makeView() {
		// Each switcher child fills its parent and centre-crops the picture.
		ImageView imageView = new ImageView(mContext);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView
				.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return imageView;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Routing is by layout id, so each clickable child keeps its inflated id.
		switch (v.getId()) {
			case R.id.riv_avatar:
				intent = new Intent(mContext, PictureViewActivity.class);

				String url = (String)v.getTag();
				if(url != null){
					intent.putExtra("URL", url);
				}else{
					TypedArray typedArray = mContext.getTheme().obtainStyledAttributes(new int[]{R.attr.themeAvatar});
					// Sends the theme avatar's resource id when the row has no avatar URL; 0 if
					// the attribute is not a resource.
					intent.putExtra("THUMBNAIL", typedArray.getResourceId(0, 0));
					typedArray.recycle();
				}

				// The view's on-screen rectangle and the current orientation go with the image to
				// the viewer.
				Rect bound = new Rect();
				v.getGlobalVisibleRect(bound);
				intent.putExtra("BOUND", bound);
				intent.putExtra("ORIENTATION", mContext.getResources().getConfiguration().orientation);
				// FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
				// Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
				break;
			case R.id.v_pic_select:
				Rect startBounds = new Rect();
				v.getGlobalVisibleRect(startBounds);

				intent = new Intent(mContext, PictureViewActivity.class);
				intent.putExtra("BOUND", startBounds);
				intent.putExtra("URL", v.getTag().toString());
				intent.putExtra("ORIENTATION", mContext.getResources().getConfiguration().orientation);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
				break;
			case R.id.iv_praise:
				// For the tag "0iv42", iv is "0iv" and the number is "42". Because iv does not
				// start with "1", this sends a like (true). The tag "1iv42" sends an unlike
				// (false).
				String tag = v.getTag().toString();
				String iv = tag.subSequence(0, 3).toString();
				praise(tag.replace(iv, ""), !iv.startsWith("1"));
				break;

			case R.id.rl_item:
				// Passes the position as both position and id, matching getItemId.
				mListView.performItemClick(mListView, (Integer)v.getTag(), (Integer)v.getTag());
				break;
			default:
				break;
		}
	}

	//点赞
	private void praise(final String num, final Boolean praise) {

		// Posts the question number and "true" or "false" for like or unlike.
		RequestParameter parameter = RequestParameter
				.build("http://api.example/question/like");
		parameter.put("questionNumber", num);
		parameter.put("like", praise.toString());
		NetCenter.Instance(mContext).post(parameter,
				new ResponseHandler<Boolean>(mContext) {
					@Override
					public Boolean parser(String response) throws Exception {
						// On success, the first item in mList with this number has its liked flag
						// and count updated, so the next bind shows the new state. A count of 3
						// becomes 4 on like, or 2 on unlike.
						Boolean success = new BooleanParser().parse(response);

						if (success) {
							for (RecommendQ recommendQ : mList) {
								if (num.equals(recommendQ.getNum())) {
									recommendQ.setPraise(praise);
									int count = recommendQ.getPraise();
									recommendQ.setPraise(count + (praise ? 1 : -1));
									break;
								}
							}
						}
						return success;
					}

					@Override
					public void onSuccess(RequestParameter param,
										  Boolean response) {
						try {
							if (response && mContext != null) {
								// The icon still carries its pre-click tag here: liking looks for
								// "0iv"+num, unliking for "1iv"+num.
								String tag = (praise ? "0" : "1") + "iv" + num;
								TextView textView = (TextView) mListView
										.findViewWithTag(num);
								ImageView imageView = (ImageView) mListView
										.findViewWithTag(tag);
								// If either view has scrolled out of the list, nothing is
								// animated. The model is already updated, so the next bind is
								// still correct.
								if (textView != null && imageView != null) {
									int location[] = new int[2];
									imageView.getLocationInWindow(location);
									// The real icon is hidden while the overlay copy animates at
									// the same window position.
									imageView.setImageAlpha(0);


									animateLike(location, num, praise);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onPreRequest(RequestParameter param) {

					}

					@Override
					public void onPostRequest(RequestParameter param) {

					}

					@Override
					public void failureWithoutSystemException(
							RequestParameter param, Exception e) {
						// On failure, only a toast is shown; the model and the views keep their
						// previous state.
						if (mContext != null)
							AlertUtil.showToast(mContext, "暂时不能点赞");
					}
				});

	}

	/**
	 * Cancelling the previous animation triggers its end handler as well as its cancel handler.
	 * Its count and icon are therefore applied, and its overlay removed, before this one starts.
	 */
	private void animateLike(final int[] location, final String num, final boolean praise) {

		if (mCurrentAnimator != null) {
			mCurrentAnimator.cancel();
		}

		// The overlay is a full-size LinearLayout holding a 40dp like icon with 8dp padding. The
		// icon pivots at its horizontal centre and 60% of its height. At density 2 this gives size
		// 80px, padding 16px and pivot (40, 48).
		if (animateLL == null) {
			animateLL = new LinearLayout(mContext);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(-1, -1);
			animateLL.setLayoutParams(llp);

			ImageView imageView = new ImageView(mContext);
			imageView.setImageResource(R.drawable.like);
			int padding = DensityUtil.dip2px(mContext, 8);
			int size = DensityUtil.dip2px(mContext, 40);
			imageView.setPadding(padding, padding, padding, padding);
			LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(size, size);
			imageView.setLayoutParams(ilp);
			imageView.setPivotX(size / 2);
			imageView.setPivotY(0.6f * size);

			animateLL.addView(imageView);
			animateLL.setTag(imageView);
		}

		// Margins equal to the real icon's window location place the overlay icon over it. The
		// overlay is then added to the Activity's decor view.
		ImageView imageView = (ImageView) animateLL.getTag();
		LinearLayout.LayoutParams ilp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
		ilp.leftMargin = location[0];
		ilp.topMargin = location[1];
		imageView.setLayoutParams(ilp);

		((ViewGroup)((Activity) mContext).getWindow().getDecorView()).addView(animateLL);

		AnimatorSet animatorSet = new AnimatorSet();
		// Liking scales 1→2→1 and unliking 1→0.5→1, while alpha fades from 1 to 0 over the
		// platform's short animation time.
		AnimatorSet.Builder builder = animatorSet.play(ObjectAnimator.ofFloat(imageView, View.SCALE_X, 1.0f, praise?2.0f:0.5f, 1.0f));
		builder.with(ObjectAnimator.ofFloat(imageView, View.SCALE_Y, 1.0f, praise?2.0f:0.5f, 1.0f))
				.with(ObjectAnimator.ofFloat(imageView, "alpha", 1.0f, 0.0f));
		animatorSet.setDuration(mContext.getResources().getInteger(android.R.integer.config_shortAnimTime));
		animatorSet.setInterpolator(new DecelerateInterpolator());
		animatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Finds the views by the pre-click tag. The displayed count is adjusted by ±1, so
				// "3" becomes "4" on like. The icon is switched to the new image and tag, for
				// example "0iv42" to "1iv42", and made visible again.
				String tag = (praise ? "0iv" : "1iv") + num;
				TextView textView = (TextView) mListView.findViewWithTag(num);
				ImageView imageView = (ImageView) mListView.findViewWithTag(tag);
				if (textView != null) {
					int count = Integer.parseInt(textView.getText().toString());
					textView.setText((count + (praise?1:-1)) + "");
				}
				if (imageView != null) {
					imageView.setImageAlpha(255);
					if (praise) {
						imageView.setImageResource(R.drawable.like);
						imageView.setTag("1iv" + num);
					} else {
						imageView.setImageResource(R.drawable.unlike);
						imageView.setTag("0iv" + num);
					}
				}

				((ViewGroup)((Activity) mContext).getWindow().getDecorView()).removeView(animateLL);
				// The overlay is removed just above, and the field is cleared so a later
				// animateLike does not cancel a finished set.
				mCurrentAnimator = null;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				((ViewGroup)((Activity) mContext).getWindow().getDecorView()).removeView(animateLL);
				// On cancel, only the overlay is removed and the field cleared; the end handler
				// applies the count and icon update.
				mCurrentAnimator = null;
			}
		});
		animatorSet.start();

		// Stored after start so the next like can cancel it.
		mCurrentAnimator = animatorSet;
	}

}
