/*
 * Lists recommended teachers with name, subject, rating, a presence icon with queue text, and an
 * avatar that opens the teacher's details. appendData replaces the list content rather than adding
 * to it. setAvatar tags each avatar "AVATAR"+position and uses a memory-cached bitmap if one
 * exists, loadResource downloads avatars for a range with the same tags, and downloadListener sets
 * the bitmap on whichever view still carries the tag. The adapter is itself the avatar click
 * listener, attached only once a real bitmap is shown, and onClick recovers the row position from
 * the tag.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.QaToken;
import com.velnovo.laoshibang.datastructure.RecommendTeacher;
import com.velnovo.laoshibang.datastructure.Teacher;
import com.velnovo.laoshibang.ui.activity.TeacherDetailsActivity;
import com.velnovo.laoshibang.ui.widget.RingImageView;
import com.velnovo.laoshibang.util.CacheFileDirUtil;
import com.velnovo.laoshibang.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class RecommendTeacherAdapter extends DrawableCacheAdapter implements View.OnClickListener {

	private LayoutInflater inflater;
	private List<RecommendTeacher> mList;
	private Context mContext;
	
	public RecommendTeacherAdapter(Context context, ListView listView) {
	    super(listView);
		inflater = LayoutInflater.from(context);
		mList = new ArrayList<RecommendTeacher>();
		mContext = context;
	}

	/**
	 * Clears first, so each call replaces the contents; a null list leaves the adapter empty. No
	 * change notification is sent here.
	 */
	public void appendData(List<RecommendTeacher> list) {
		clear();
		if(list != null)mList.addAll(list);
	}
	
	public void clear() {
		if(mList != null) {
			mList.clear();
		}
	}
	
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

	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
        if(convertView == null) {
        	holder = new ViewHolder();
        	convertView = inflater.inflate(R.layout.item_recommend_teacher, null);
        	holder.avatar = (RingImageView)convertView.findViewById(R.id.riv_avatar);
        	holder.name = (TextView)convertView.findViewById(R.id.tv_name);
        	holder.status = (TextView)convertView.findViewById(R.id.tv_status);
        	holder.course = (TextView)convertView.findViewById(R.id.tv_course);
        	holder.ratingTxt = (TextView)convertView.findViewById(R.id.tv_rate);
        	holder.rating = (RatingBar)convertView.findViewById(R.id.rb_rate);
        	convertView.setTag(holder);
        } else {
        	holder = (ViewHolder)convertView.getTag();
        }
        RecommendTeacher teacher = mList.get(position);
		holder.name.setText(teacher.getNickName() + "老师");
		holder.course.setText("教学科目:" + teacher.getProfessional());
		holder.rating.setRating(teacher.getRating());
		holder.ratingTxt.setText(String.format(mContext.getString(R.string.rating_format), teacher.getRating()));
		
		// presence codes: 3 do not disturb, 4 offline, 2 busy, 0 online
		int resId = R.drawable.status_leave;
        // Any presence code not tested keeps the leave icon; an online teacher (0) with people
        // queued shows busy.
        if(teacher.getPresence() == 3) {
        	resId = R.drawable.status_dnd;
        } else if(teacher.getPresence() == 4) {
        	resId = R.drawable.status_leave;
        } else if(teacher.getPresence() == 2) {
        	resId = R.drawable.status_busy;
        } else if(teacher.getPresence() == 0) {
            if(teacher.getQueueSize() > 0) {
            	resId = R.drawable.status_busy;
            } else {
            	resId = R.drawable.status_free;
            }
        }
		// Queue text wins over the busy text: presence 2 with queue 3 shows "已有3人排队" beside the
		// busy icon, while presence 2 with queue 0 shows the answering text.
		if(teacher.getQueueSize() > 0) {
			holder.status.setText(String.format("已有%1$d人排队", teacher.getQueueSize()));
		} else if(resId == R.drawable.status_busy) {
        	holder.status.setText("正在答疑中...");
        } else {
        	holder.status.setText("");
        }
		// setCompoundDrawables draws nothing without bounds, so the icon is sized to its minimum
		// width and height.
		Drawable mDrawable = parent.getResources().getDrawable(resId);
		mDrawable.setBounds(0, 0, mDrawable.getMinimumWidth(), mDrawable.getMinimumHeight());
		holder.status.setCompoundDrawables(mDrawable, null, null, null);
	    String url = teacher.getAvatar();
	    setAvatar(holder.avatar, url, position);
		return convertView;
	}
	
	/**
	 * The click listener exists only while a real bitmap is shown, so default-avatar rows stay
	 * inert, and a recycled view loses any listener from its old row.
	 */
	private void setAvatar(ImageView avatar, String url, int position) {
		avatar.setTag("AVATAR" + position);
		Bitmap cache = ImageLoader.instance().getBitmapFromMemCache(url);
		if(cache != null) {
			avatar.setImageBitmap(cache);
			avatar.setOnClickListener(this);
		} else {
			avatar.setImageResource(R.drawable.default_avatar_t);
			avatar.setOnClickListener(null);
		}
	}
	
	public class ViewHolder {
	    ImageView avatar;
	    TextView name;
	    TextView status;
	    TextView course;
	    TextView ratingTxt;
		RatingBar rating;
	}
	
    /**
     * Posted to the UI thread through mListView; a successful bitmap also makes the tagged avatar
     * clickable.
     */
    private ImageLoader.DownloadListener downloadListener = new ImageLoader.DownloadListener() {
		
		@Override
		public void onLoad(final ImageLoader.Download download, final Bitmap bitmap) {
		  if(mListView != null) {
			mListView.post(new Runnable() {
				
				@Override
				public void run() {
					if(bitmap != null) {
						String tag = (String)download.getTag();
						if(tag != null) {
							ImageView avatar = (ImageView)mListView.findViewWithTag(download.getTag());
							if(avatar != null) {
								avatar.setImageBitmap(bitmap);
								avatar.setOnClickListener(RecommendTeacherAdapter.this);
							}
						}
					}
				}
			});
		  }
		}
		
		@Override
		public void failed(final ImageLoader.Download download) {
			// A failed download removes the click listener from the avatar still carrying the tag.
			if(mListView != null) {
				mListView.post(new Runnable() {
					@Override
					public void run() {
						String tag = (String)download.getTag();
						if(tag != null) {
							ImageView avatar = (ImageView)mListView.findViewWithTag(download.getTag());
							if(avatar != null) {
								avatar.setOnClickListener(null);
							}
						}
					}
				});
			}
		}
		
		@Override
		public void canceled(ImageLoader.Download download) {
		}
		
		@Override
		public void buffered(ImageLoader.Download download, int now, int total) {
			
		}
	};
	
	/**
	 * Downloads avatars for rows start to end inclusive into the head cache directory, tagged to
	 * match setAvatar; both bounds must be valid indexes into mList.
	 */
	@Override
	protected void loadResource(int start, int end) {
		for(int i = start; i <= end; i++) {
			RecommendTeacher teacher = mList.get(i);
			ImageLoader.Download download = new ImageLoader.Download();
			download.setUrl(teacher.getAvatar());
			download.setCacheDirs(CacheFileDirUtil.getInstance().getHeadDir());
			download.setTag("AVATAR" + i);
			ImageLoader.instance().download(download, downloadListener);
		}
	}

	@Override
	protected void cancelTask() {
		// Delegates to the shared loader's cancelTask.
		ImageLoader.instance().cancelTask();
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.riv_avatar: {
			String tag = (String)view.getTag();
			if(tag != null) {
				try {
					// Strips the prefix to get the row, e.g. "AVATAR5" gives 5; a malformed tag or
					// a position no longer in mList is caught and only printed.
					int position = Integer.parseInt(tag.replace("AVATAR", ""));
					Teacher teacher = mList.get(position);
					QaToken token = QaToken.allocate();
					token.setType(QaToken.QaType.CALL_S2T);
					// The RecommendTeacher is assigned to a Teacher variable, so the row object
					// itself goes into the CALL_S2T token.
					token.setTeacher(teacher);
					Intent intent = new Intent(view.getContext(), TeacherDetailsActivity.class);
					intent.putExtra("teacherId", teacher.getId());
					intent.putExtra("TOKEN", token);
					view.getContext().startActivity(intent);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
		}
		    break;
		default:
			break;
		}
	}
}
