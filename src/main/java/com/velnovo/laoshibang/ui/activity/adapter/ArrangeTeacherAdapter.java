/*
 * Fills a teacher list with the teacher's name, subject, rating, presence status and avatar, and
 * starts a question-and-answer session from it. Avatars are drawn at once from the ImageLoader
 * memory cache or a default image. loadResource fetches them for an inclusive range of positions,
 * and downloadListener places each finished bitmap back on the UI thread. Each avatar view and its
 * download share the tag "AVATAR" plus the position, so a result reaches whichever row currently
 * shows that position. Tapping an avatar opens the teacher's details, and tapping connect starts a
 * call. Both store the chosen teacher in the shared QaToken before starting the next screen.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.QaToken;
import com.velnovo.laoshibang.datastructure.QaToken.QaType;
import com.velnovo.laoshibang.datastructure.RecommendTeacher;
import com.velnovo.laoshibang.datastructure.Teacher;
import com.velnovo.laoshibang.ui.activity.ConnectTeacherActivity;
import com.velnovo.laoshibang.ui.activity.LoginActivity;
import com.velnovo.laoshibang.ui.activity.TeacherDetailsActivity;
import com.velnovo.laoshibang.ui.widget.RingImageView;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.CacheFileDirUtil;
import com.velnovo.laoshibang.util.ImageLoader;
import com.velnovo.laoshibang.util.ImageLoader.Download;
import com.velnovo.laoshibang.util.ImageLoader.DownloadListener;
import com.velnovo.laoshibang.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class ArrangeTeacherAdapter extends DrawableCacheAdapter implements OnClickListener {

	private LayoutInflater inflater;
	private List<RecommendTeacher> mList;
	/**
	 * Shared session token: onClick sets its teacher and type before passing it to the next
	 * activity.
	 */
	private QaToken qt = null;
	/**
	 * Kept so this screen can be finished after a connect request starts.
	 */
	private Activity mActivity = null;

	private DownloadListener downloadListener = new DownloadListener() {

		@Override
		public void onLoad(final Download download, final Bitmap bitmap) {
			if (mListView != null) {
				// Posting runs the view update on the list's UI thread, since the loader may call
				// back from another thread.
				mListView.post(new Runnable() {
					public void run() {
						if (bitmap != null) {
							ImageView avatar = null;
							String tag = (String) download.getTag();
							if (tag != null) {
								avatar = (ImageView) mListView.findViewWithTag(download.getTag());
								if (avatar != null) {
									avatar.setImageBitmap(bitmap);
								}
							}
						}
					}
				});
			}
		}

		@Override
		public void failed(Download download) {
		}

		@Override
		public void buffered(Download download, int bytes, int total) {
		}

		@Override
		public void canceled(Download download) {
		}
	};

	public ArrangeTeacherAdapter(Activity context, ListView mListView, QaToken qt) {
		super(mListView);
		this.qt = qt;
		inflater = LayoutInflater.from(context);
		mList = new ArrayList<RecommendTeacher>();
		mActivity = context;
	}

	/**
	 * Replaces the contents rather than adding to them: the old list is cleared first, and a null
	 * argument leaves the adapter empty.
	 */
	public void appendData(List<RecommendTeacher> mList) {
		clear();
		if (mList != null) {
			this.mList.addAll(mList);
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
			convertView = inflater.inflate(R.layout.item_teacher1, null);
			holder.avatar = (RingImageView) convertView.findViewById(R.id.riv_avatar);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.status = (TextView) convertView.findViewById(R.id.tv_status);
			holder.course = (TextView) convertView.findViewById(R.id.tv_course);
			holder.ratingTxt = (TextView) convertView.findViewById(R.id.tv_rate);
			holder.rating = (RatingBar) convertView.findViewById(R.id.rb_rate);
			holder.connect = convertView.findViewById(R.id.bt_connect);

			// The adapter itself handles avatar taps, and onClick tells them apart by view id.
			holder.avatar.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Teacher teacher = mList.get(position);
		holder.name.setText(teacher.getFirstName());
		holder.course.setText("答疑科目:" + teacher.getProfessional());
		holder.rating.setRating(teacher.getRating());

		LayoutParams params = holder.rating.getLayoutParams();
		// Shrinks the rating bar to the small_rating dimension, set again on every bind.
		params.height = parent.getContext().getResources().getDimensionPixelSize(R.dimen.small_rating);

		holder.ratingTxt.setText(String.format(parent.getContext().getString(R.string.rating_format),
				teacher.getRating()));

		// Presence 3 gives the dnd icon, 2 busy, and 0 free, or busy if anyone is queued. Any
		// other value, including 4, keeps the leave icon. For example, presence 0 with queue size
		// 2 shows the busy icon and the text "2人排队中".
		int statusIcon = R.drawable.status_leave;
		if (teacher.getPresence() == 3) {
			statusIcon = R.drawable.status_dnd;
		} else if (teacher.getPresence() == 4) {
			statusIcon = R.drawable.status_leave;
		} else if (teacher.getPresence() == 2) {
			statusIcon = R.drawable.status_busy;
		} else if (teacher.getPresence() == 0) {
			if (teacher.getQueueSize() > 0) {
				statusIcon = R.drawable.status_busy;
			} else {
				statusIcon = R.drawable.status_free;
			}
		}
		if (teacher.getQueueSize() > 0) {
			holder.status.setText(String.format("%1$d人排队中", teacher.getQueueSize()));
		} else if (statusIcon == R.drawable.status_busy) {
			holder.status.setText("正在答疑中...");
		} else {
			holder.status.setText("");
		}
		Drawable left = parent.getResources().getDrawable(statusIcon);
		// Compound drawables need bounds, and here they take the icon's own minimum size.
		left.setBounds(0, 0, left.getMinimumWidth(), left.getMinimumHeight());
		holder.status.setCompoundDrawables(left, null, null, null);

		// Connect is enabled only for presence below 3, so dnd (3) and leave (4) teachers cannot
		// be called.
		holder.connect.setEnabled(teacher.getPresence() < 3);
		// The teacher travels with the button, so onClick needs no position lookup.
		holder.connect.setTag(teacher);
		holder.connect.setOnClickListener(this);

		String url = teacher.getAvatar();
		setAvatar(holder.avatar, url, position);

		return convertView;
	}

	private void setAvatar(ImageView avatar, String url, int position) {
		// This tag links the view to the download started in loadResource, and onClick parses the
		// position back from it.
		avatar.setTag("AVATAR" + position);
		Bitmap bitmap = ImageLoader.instance().getBitmapFromMemCache(url);
		if (bitmap != null) {
			avatar.setImageBitmap(bitmap);
		} else {
			avatar.setImageResource(R.drawable.default_avatar_t);
		}
	}

	@Override
	protected void loadResource(int first, int last) {
		// Both ends are inclusive; each position in the range starts a separate avatar download
		// with the same tag scheme as setAvatar.
		for (int i = first; i <= last; ++i) {
			Teacher teacher = mList.get(i);
			Download download = new Download();
			download.setUrl(teacher.getAvatar());
			download.setCacheDirs(CacheFileDirUtil.getInstance().getHeadDir());
			download.setTag("AVATAR" + i);
			ImageLoader.instance().download(download, downloadListener);
		}
	}

	@Override
	protected void cancelTask() {
		ImageLoader.instance().cancelTask();
	}

	public class ViewHolder {
		ImageView avatar;
		TextView name;
		TextView status;
		TextView course;
		TextView ratingTxt;
		RatingBar rating;
		View connect;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.riv_avatar: {
			String tag = (String) v.getTag();
			if (tag != null) {
				try {
					// Strips the prefix to recover the row, e.g. "AVATAR7" gives index 7. A
					// malformed tag or a position beyond a since-shrunk list is caught and only
					// logged.
					int index = Integer.parseInt(tag.replace("AVATAR", ""));
					Teacher teacher = mList.get(index);
					qt.setTeacher(teacher);
					qt.setType(QaType.CALL_S2T);
					Intent teacherIntent = new Intent(v.getContext(), TeacherDetailsActivity.class);
					teacherIntent.putExtra("teacherId", teacher.getId());
					teacherIntent.putExtra("TOKEN", qt);
					v.getContext().startActivity(teacherIntent);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
		}
			break;
		case R.id.bt_connect:
			// Without a saved login token, the user is sent to the login screen instead.
			if (PreferencesUtil.checkToken(v.getContext()) == true) {
				Teacher teacher = (Teacher) v.getTag();
				if (teacher != null) {
					qt.setTeacher(teacher);
					qt.setType(QaToken.QaType.CALL_S2T);
					// Queue and question numbers are reset so a new call starts without values
					// left from an earlier session.
					qt.setQueueNum(null);
					qt.setQuestionNum(null);
					Intent callIntent = new Intent(v.getContext(), ConnectTeacherActivity.class);
					callIntent.putExtra("TOKEN", qt);
					v.getContext().startActivity(callIntent);
					// The current screen is closed once the connect screen is launched.
					mActivity.finish();
				} else {
					AlertUtil.showToast(v.getContext(), "该老师暂时不能答疑");
				}
			} else {
				v.getContext().startActivity(new Intent(v.getContext(), LoginActivity.class));
			}
			break;
		}
	}
}
