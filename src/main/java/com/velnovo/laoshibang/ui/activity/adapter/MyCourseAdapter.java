/*
 * Shows a course list as rows with a subject icon, grade plus subject text and a checkbox visible
 * only in delete mode. appendData replaces the rows and changeDeleteMode flips the mode; checkbox
 * taps and selectedAll build a selection in mDeleteList. Each selection change is sent to the
 * supplied Handler as what 64 together with that list. doRemove sends copies of the selected
 * courses as what 65, removes them from the rows, clears the selection and leaves delete mode.
 * Neither appendData nor changeDeleteMode redraws the list, so callers refresh it after them.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.CourseCatalog;

import java.util.ArrayList;
import java.util.List;

/**
 * 课程表Adapter
 * 
 */
public class MyCourseAdapter extends BaseAdapter {

	private final String TAG = MyCourseAdapter.class.getSimpleName();
	// 适配器上下文对象
	private Context context;
	// 布局加载器
	private LayoutInflater inflater;
	// 课程列表
	private List<CourseCatalog> mList;
	// 删除模式
	private boolean isDeleteMode = false;
	// 要删除的Item
	private static List<CourseCatalog> mDeleteList;
	// 更新订阅课程异步消息发送器
	private Handler handler;
	
	public MyCourseAdapter(Context context, Handler handler) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		mList = new ArrayList<CourseCatalog>();
		mDeleteList = new ArrayList<CourseCatalog>();
		this.handler = handler;
	}
	
	/**
	 * 追加数据
	 * 
	 * @param mList
	 *            课程列表
	 */
	public void appendData(List<CourseCatalog> mList) {
		// Clears first, so the list ends up holding only the given courses; null leaves it empty.
		clear();
		if (mList != null) {
			this.mList.addAll(mList);
		}
	}

	/**
	 * 清理数据
	 */
	public void clear() {
		if (mList != null) {
			mList.clear();
		}
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_course_catalog, null);
			holder.mCB = (CheckBox) convertView
					.findViewById(R.id.item_course_catalog_checkbox);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.item_course_catalog_icon);
			holder.desc = (TextView) convertView
					.findViewById(R.id.item_course_catalog_desc);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final CourseCatalog cc = mList.get(position);
		String gradeName = cc.getGrade();
		String subjectName = cc.getSubject();
		// The icon comes from the first subject keyword found, in the order listed. An empty
		// subject, or one matching none, leaves whatever icon the view already had.
		if (TextUtils.isEmpty(subjectName) == false) {
			if (subjectName.contains("语文")) {
				holder.icon.setImageResource(R.drawable.yw);
			} else if (subjectName.contains("数学")) {
				holder.icon.setImageResource(R.drawable.math);
			} else if (subjectName.contains("英语")) {
				holder.icon.setImageResource(R.drawable.english);
			} else if (subjectName.contains("地理")) {
				holder.icon.setImageResource(R.drawable.geographic);
			} else if (subjectName.contains("历史")) {
				holder.icon.setImageResource(R.drawable.history);
			} else if (subjectName.contains("政治")) {
				holder.icon.setImageResource(R.drawable.political);
			} else if (subjectName.contains("化学")) {
				holder.icon.setImageResource(R.drawable.chemical);
			} else if (subjectName.contains("生物")) {
				holder.icon.setImageResource(R.drawable.biological);
			} else if (subjectName.contains("物理")) {
				holder.icon.setImageResource(R.drawable.physical);
			}
		}
		holder.desc.setText(gradeName + subjectName);
		if (isDeleteMode) {
			holder.mCB.setVisibility(View.VISIBLE);
		} else {
			holder.mCB.setVisibility(View.GONE);
		}
		// Checked state comes from mDeleteList rather than the recycled checkbox, so reused rows
		// show the right selection.
		if (mDeleteList.contains(mList.get(position))) {
			holder.mCB.setChecked(true);
		} else {
			holder.mCB.setChecked(false);
		}
		// The course is stored on the checkbox so the listener reads the course of the row at
		// click time.
		holder.mCB.setTag(cc);
		holder.mCB.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				final CourseCatalog cc = (CourseCatalog)v.getTag();
				// Each tap toggles membership, then the live selection list itself is sent with
				// what 64, so the Handler holds the same object that later changes.
				if (!mDeleteList.contains(cc)) {
					mDeleteList.add(cc);
				} else {
					mDeleteList.remove(cc);
				}
				
				sendUpdateMsg(mDeleteList, 64);
			}
		});
		return convertView;
	}

	/**
	 * 切换删除模式
	 */
	public void changeDeleteMode() {
		isDeleteMode = !isDeleteMode;
	}

	/**
	 * 获取是否为删除模式
	 */
	public boolean getMode() {
		return isDeleteMode;
	}

	/**
	 * 全选或取消全选
	 * 
	 * @param isSelected 是否全选
	 */
	public void selectedAll(boolean isSelected) {
		// True copies every current row into the selection and false leaves it empty; either way
		// the list is redrawn and the selection sent with what 64.
		mDeleteList.clear();
		if (isSelected) {
			for (int i = 0; i < mList.size(); i++) {
				mDeleteList.add(mList.get(i));
			}
		}
		notifyDataSetChanged();
		
		sendUpdateMsg(mDeleteList, 64);
	}

	/**
	 * 删除
	 */
	public void doRemove() {
		// A selection larger than the row list is only logged, and nothing is removed.
		if (mDeleteList.size() > mList.size()) {
			Log.i(TAG, "删除数组越界");
		} else {
			// A new list of copies built from grade, subject and path, so the message content is
			// unaffected when mDeleteList is cleared right after sending.
			List<CourseCatalog> ml = new ArrayList<CourseCatalog>();
			for (CourseCatalog c : mDeleteList) {
				CourseCatalog cc = new CourseCatalog(c.getGrade(), c.getSubject(), c.getPath());
				ml.add(cc);
			}
			sendUpdateMsg(ml, 65);
			// removeAll matches by equals, so every row equal to a selected course goes,
			// duplicates included.
			mList.removeAll(mDeleteList);
			mDeleteList.clear();
			isDeleteMode = false;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * 发送异步消息给Handler处理，更新订阅列表
	 * @param lst 订阅数据列表
	 * @param what 命令
	 */
	private void sendUpdateMsg(List<CourseCatalog> lst, int what) {
		// handler must be non-null, since every selection change and every removal sends through
		// it.
		final Message msg = Message.obtain();
		msg.what = what;
		msg.obj = lst;
		handler.sendMessage(msg);
	}
	
	// 视图缓存
	class ViewHolder {
		CheckBox mCB;
		ImageView icon;
		TextView desc;
	}
}
