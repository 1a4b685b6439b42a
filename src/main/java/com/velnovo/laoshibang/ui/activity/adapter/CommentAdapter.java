/*
 * Shows a list of comments with avatar, name, age and like count, and handles taps on the avatar
 * and the like icon. getView tags each row's views so later code can find them: the avatar carries
 * a position hash and its image path, the count text carries the comment id, and the like icon
 * carries its state plus the id. A like tap goes from onClick to praise, whose request handler
 * updates the matching Comment and calls animateLike. animateLike floats a copy of the heart over
 * the window's decor view and, when it ends, rewrites that row's count, icon and tag.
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
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.Comment;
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

public class CommentAdapter extends BaseAdapter implements View.OnClickListener {

	private List<Comment> mList;
	private Context mContext;
	
	private LayoutInflater inflater;
	
	private ListView mListView;

	public CommentAdapter(Context context, ListView lv){
		super();
		this.mListView = lv;
		this.mContext=context;
		inflater=LayoutInflater.from(context);
		
		// Starts empty so getCount works before setData is called.
		mList = new ArrayList<Comment>();
	}
	
	/**
	 * A null argument empties the current list in place; otherwise the caller's list is adopted as
	 * is, not copied, so later insert and praise changes land in that list.
	 */
	public void setData(List<Comment> data){
		if(data==null){
			mList.clear();
		}else{
			this.mList=data;
		}
		notifyDataSetChanged();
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
		final ViewHolder holder ;
		
		// Rows are inflated once and reused, so every view below is reset on each call, because a
		// reused row still shows its last comment.
		if(convertView == null ){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_comment, null);
			holder.avatar = (RingImageView)convertView.findViewById(R.id.riv_avatar);
			holder.name = (TextView)convertView.findViewById(R.id.tv_name);
			holder.content = (TextView)convertView.findViewById(R.id.tv_content);
			holder.time = (TextView)convertView.findViewById(R.id.tv_time);
			holder.likeIv = (ImageView)convertView.findViewById(R.id.iv_praise);
			holder.likeTv = (TextView)convertView.findViewById(R.id.tv_praise);

			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		Comment comment = mList.get(position);
		holder.name.setText(comment.getName() + (TextUtils.isEmpty(comment.getReply())  ? "" : "回复" + comment.getReply()));
		holder.content.setText(comment.getContent());
		holder.likeTv.setText("" + comment.getPraise());
		// The count view is tagged with the bare comment id; onSuccess and onAnimationEnd find it
		// with findViewWithTag(num).
		holder.likeTv.setTag(comment.getId());
		holder.time.setText(DateUtil.parseSpaceTime(comment.getTime(), System.currentTimeMillis()));
		
		String path = comment.getAvatar();
		// With no avatar path, the theme's default avatar is shown and the tag is cleared, which
		// onClick reads as a request for the default thumbnail.
		if (TextUtils.isEmpty(path)){
			TypedArray t = mContext.getTheme().obtainStyledAttributes(new int[]{R.attr.themeAvatar});
			holder.avatar.setImageDrawable(t.getDrawable(0));
			t.recycle();
			holder.avatar.setTag(null);
		}else{
			// Avatars are read from the image cache dir under the hash code of their path; a
			// missing or undecodable file gives null and falls back to the default avatar.
			String imgPath = CacheFileDirUtil.getInstance().getImageCacheDir() + "/"+ path.hashCode();
			Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
			
			if (bitmap == null){
				TypedArray t = mContext.getTheme().obtainStyledAttributes(new int[]{R.attr.themeAvatar});
				holder.avatar.setImageDrawable(t.getDrawable(0));
				t.recycle();
			}else{
				holder.avatar.setImageBitmap(bitmap);
			}
			// For position 3, "3".hashCode() is 51, so path a/b.png gives the tag 51/a/b.png;
			// onClick cuts at the first slash and gets a/b.png back, since the int prefix holds no
			// slash.
			holder.avatar.setTag(("" + position).hashCode() + "/" + path);
		}
		
		holder.avatar.setOnClickListener(this);
		
		holder.likeIv.setOnClickListener(this);
		// Restores full opacity in case this reused icon was hidden by onSuccess during an
		// animation.
		holder.likeIv.setImageAlpha(255);
		// The state prefix tells onClick whether to like or unlike, and onSuccess matches it to
		// find this icon.
		holder.likeIv.setTag((comment.isPraise() ? "1" : "0") + "iv"+ comment.getId());
		if (comment.isPraise()){
			holder.likeIv.setImageResource(R.drawable.like);
		}else{
			holder.likeIv.setImageResource(R.drawable.unlike);
		}
		return convertView;
	}
	
	public void insert(Comment comment){
		// The else pairs with this if: a reply id of "-99" puts the comment at the top, any other
		// goes right after the comment whose id equals it, and if none matches the comment is not
		// added, though the list is still refreshed.
		if (!"-99".equals(comment.getReplyId()))
		for(int i = 0; i < mList.size(); i++){
			if (comment.getReplyId().equals(mList.get(i).getId())){
				mList.add(i + 1, comment);
				break;
			}
		}
		else
			mList.add(0, comment);
		notifyDataSetChanged();
	}
	
	class ViewHolder{
		ImageView avatar;
		TextView name;
		TextView time;
		TextView content;
		ImageView likeIv;
		TextView likeTv;
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.riv_avatar:
			Intent intent = new Intent(mContext, PictureViewActivity.class);
            String tag = (String) view.getTag();
            if (tag != null){
            	// Keeps everything after the first slash, which is the avatar path set in getView.
            	tag = tag.substring(tag.indexOf("/") + 1, tag.length());
            	intent.putExtra("URL", tag);
            }else{
            	TypedArray t = mContext.getTheme().obtainStyledAttributes(new int[]{R.attr.themeAvatar});
            	intent.putExtra("THUMBNAIL", t.getResourceId(0, 0));
            	t.recycle();
            }
            Rect bound = new Rect();
            view.getGlobalVisibleRect(bound);
            intent.putExtra("BOUND", bound);
            intent.putExtra("ORIENTATION", mContext.getResources()
                    .getConfiguration().orientation);
            // Starting an activity from a Context that is not an Activity requires this flag.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
			break;
		case R.id.iv_praise:
			// tag is "1iv<id>" when already praised, "0iv<id>" otherwise
			String event = view.getTag().toString();
			// For tag 0iv42 this gives ev 0iv, id 42 and a like request; for 1iv42 it gives an
			// unlike request for 42.
			String ev = event.subSequence(0, 3).toString();
            praise(event.replace(ev, ""), !ev.startsWith("1"));
			break;

		default:
			break;
		}
	}
	
	private void praise(final String num, final Boolean praise){
		RequestParameter rp = RequestParameter.build("http://api.example/comment/like");
		rp.put("commentId", num);
		rp.put("like", praise.toString());
		NetCenter.Instance(mContext).post(rp, new ResponseHandler<Boolean>(mContext) {

			@Override
			public void onPreRequest(RequestParameter requestParameter) {
				
			}

			@Override
			public Boolean parser(String content) throws Exception {
				Boolean result = new BooleanParser().parse(content);
				// Only a true result changes the model: the comment's liked flag is set and its
				// count moves by one, so 5 becomes 6 on like or 4 on unlike.
				if (result){
					for (Comment comment : mList){
						if (num.equals(comment.getId())){
							comment.setPraise(praise);
							int p = comment.getPraise();
							p = p + (praise?1:-1);
							comment.setPraise(p);
							break;
						}
					}
				}
				return result;
			}

			@Override
			public void onSuccess(RequestParameter requestParameter,
					Boolean content) {
				try {
					if (content && mContext != null){
						// The icon still carries its old state tag, so a like looks for 0iv<id>
						// and an unlike for 1iv<id>.
						String tag = (praise?"0":"1") + "iv" + num;
						TextView tv = (TextView) mListView.findViewWithTag(num);
						ImageView iv = (ImageView) mListView.findViewWithTag(tag);
						// If the row is off screen there is nothing to animate; parser has already
						// updated the Comment, so the next getView shows the new state.
						if (tv == null || iv == null) return;
						int[] location = new int[2];
						iv.getLocationInWindow(location);
						// The real icon stays hidden while the floating copy plays at its window
						// position; onAnimationEnd shows it again.
						iv.setImageAlpha(0);
						animateLike(location, num, praise);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failureWithoutSystemException(
					RequestParameter requestParameter, Exception e) {
				if (mContext != null)
				AlertUtil.showToast(mContext, "暂时不能点赞");
			}

			@Override
			public void onPostRequest(RequestParameter requestParameter) {
				
			}
			
		});
	}
	
	/**
	 * Only one like animation runs at a time; the overlay layout and its ImageView, kept in the
	 * layout's tag, are built once and reused.
	 */
	private Animator mCurrentAnimator;
	private LinearLayout animateLL;
	
	private void animateLike(int[] location, final String num, final boolean praise){
		// Cancelling fires onAnimationCancel, which removes the overlay from the decor view;
		// without that, the addView below would throw because the overlay would still have a
		// parent.
		if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }
		ImageView iv ;
		if(animateLL == null){
			animateLL = new LinearLayout(mContext);
			android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT);
			animateLL.setLayoutParams(params);
			
			iv = new ImageView(mContext);
			iv.setImageResource(R.drawable.like);
			int margin = DensityUtil.dip2px(mContext, 8);
			int size = DensityUtil.dip2px(mContext, 40);
			iv.setPadding(margin,margin,margin,margin);
			LinearLayout.LayoutParams paramsiv = new LinearLayout.LayoutParams(size, size);
			iv.setLayoutParams(paramsiv);
			iv.setPivotX(size/2);
			iv.setPivotY(size*0.6f);
			animateLL.addView(iv);
			animateLL.setTag(iv);
		}
		iv = (ImageView) animateLL.getTag();
		android.widget.LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iv.getLayoutParams();
		// The margins put the heart's top-left corner at the tapped icon's window coordinates.
		params.leftMargin = location[0];
		params.topMargin = location[1];
		iv.setLayoutParams(params);
		
		ViewGroup viewGroup = (ViewGroup) ((Activity) mContext).getWindow().getDecorView();
		viewGroup.addView(animateLL);
		
		AnimatorSet set = new AnimatorSet();
		// A like grows the heart to twice its size and back, an unlike shrinks it to half and
		// back, while it fades from opaque to clear over the system short animation time.
		set.play(ObjectAnimator.ofFloat(iv, View.SCALE_X, 1, praise?2:0.5f,1)).with(ObjectAnimator.ofFloat(iv, View.SCALE_Y, 1,praise?2:0.5f, 1))
		.with(ObjectAnimator.ofFloat(iv, "alpha",1, 0));
		
		set.setDuration(mContext.getResources().getInteger(
                android.R.integer.config_shortAnimTime));
		set.setInterpolator(new DecelerateInterpolator());
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				String tag = (praise?"0iv":"1iv") + num;
				TextView tv = (TextView) mListView.findViewWithTag(num);
				ImageView iv = (ImageView) mListView.findViewWithTag(tag);
				if (tv != null){
					// The shown count is parsed and moved by one, so 5 becomes 6 on like; the new
					// state tag set below makes the next tap send the opposite request.
					tv.setText((Integer.parseInt(tv.getText().toString()) + (praise?1:-1)) + "");
				}
				if (iv != null){
					iv.setImageAlpha(255);
					if (praise){
						iv.setImageResource(R.drawable.like);
						iv.setTag("1iv" + num);
					}else{
						iv.setImageResource(R.drawable.unlike);
						iv.setTag("0iv" + num);
					}
				}
				ViewGroup viewGroup = (ViewGroup) ((Activity) mContext).getWindow().getDecorView();
				viewGroup.removeView(animateLL);
				mCurrentAnimator = null;
			}
			@Override
			public void onAnimationCancel(Animator animation) {
				ViewGroup viewGroup = (ViewGroup) ((Activity) mContext).getWindow().getDecorView();
				viewGroup.removeView(animateLL);
				mCurrentAnimator = null;
			}
		});
		set.start();
		mCurrentAnimator = set;
	}
}
