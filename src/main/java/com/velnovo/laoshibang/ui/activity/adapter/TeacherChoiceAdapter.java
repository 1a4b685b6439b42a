/*
 * Lists teachers that the caller appends and tracks one chosen teacher, whose row shows a checked
 * radio button. getView fills each row from the Teacher fields. The avatar comes from the image
 * cache file named after the URL's hash, with a default picture when that file is missing.
 * choiceItem stores the choice and redraws every row so the radio buttons follow it.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.Teacher;
import com.velnovo.laoshibang.util.CacheFileDirUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Recommended teachers to ask, one of which may be chosen. An avatar already in the image cache
 * is shown; the avatar view is tagged "<position hash>/<url>", as the screen's downloads expect.
 */
public class TeacherChoiceAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Teacher> mList = new ArrayList<Teacher>();
	/**
	 * Compared by identity in getView, so the chosen teacher must be the very object held in the
	 * list, not an equal copy.
	 */
	private Teacher choice;

	public TeacherChoiceAdapter(Activity activity, ListView listView) {
		inflater = LayoutInflater.from(activity);
	}

	/**
	 * Appends without clearing and without notifying, so the caller must call notifyDataSetChanged
	 * before the new rows show.
	 */
	public void appendData(List<Teacher> list) {
		if (list != null) {
			mList.addAll(list);
		}
	}

	public void choiceItem(Teacher teacher) {
		choice = teacher;
		notifyDataSetChanged();
	}

	public Teacher getChoice() {
		return choice;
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
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_teacher_choice, null);
		}
		Teacher teacher = mList.get(position);
		// The first name wins over the full name, and a teacher with neither gets an empty label
		// instead of "null老师".
		String name = teacher.getFirstName() != null ? teacher.getFirstName() : teacher.getName();
		((TextView) convertView.findViewById(R.id.tv_name)).setText(name == null ? "" : name + "老师");
		((TextView) convertView.findViewById(R.id.tv_course)).setText(
				teacher.getProfessional() == null ? "" : "答疑科目:" + teacher.getProfessional());
		((RadioButton) convertView.findViewById(R.id.rb_choice)).setChecked(teacher == choice);
		ImageView avatar = (ImageView) convertView.findViewById(R.id.riv_avatar);
		String url = teacher.getAvatar();
		// The tag pairs the hash of the position's decimal string with the URL; e.g. position 3
		// gives "51/" plus the URL, since "3".hashCode() is 51, and a recycled row has its tag
		// overwritten.
		avatar.setTag(String.valueOf(position).hashCode() + "/" + url);
		// A missing or undecodable cache file makes decodeFile return null, which falls through to
		// the default avatar.
		Bitmap bmp = url == null ? null
				: BitmapFactory.decodeFile(CacheFileDirUtil.getInstance().getImageCacheDir() + "/" + url.hashCode());
		if (bmp != null) {
			avatar.setImageBitmap(bmp);
		} else {
			avatar.setImageResource(R.drawable.default_avatar_t);
		}
		return convertView;
	}
}
