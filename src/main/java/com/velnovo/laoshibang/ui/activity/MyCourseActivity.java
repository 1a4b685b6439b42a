/*
 * Lists downloaded courses read from DBManager in a pull-to-refresh list, shows SD card total and
 * free space, and offers a delete mode with select-all and batch removal. The list reloads after a
 * pull-down, a new intent or a return from the course screen. The adapter is given mHandler, and
 * the message codes handled in handleMessage update the bottom bar, the delete button, removal and
 * the storage label. Removal drops the database rows first, then deletes each course directory on
 * a worker thread, and the database is saved on a worker thread when the activity is destroyed.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.CourseCatalog;
import com.velnovo.laoshibang.download.DBManager;
import com.velnovo.laoshibang.download.DownloadUtils;
import com.velnovo.laoshibang.ui.activity.adapter.MyCourseAdapter;
import com.velnovo.laoshibang.util.DeviceStoreUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的课程Activity，提供以下功能<br/>
 * 1.你所下载的课程列表<br/>
 * 2.SD卡占用空间展示<br/>
 * 3.支持批量删除已下载课程<br/>
 */
public class MyCourseActivity extends BaseActivity {

	/**
	 * 更新其它控件UI
	 */
	private final int MSG_UPDATE_BOTTOM_LAYOUT = 0x30;

	/**
	 * 更新删除按钮状态
	 */
	private final int MSG_UPDATE_DELETE_STATUS = 0x40;

	/**
	 * 删除条目
	 */
	private final int MSG_DO_REMOVE = 0x41;

	/**
	 * 更新存储数据信息
	 */
	private final int MSG_UPDATW_STORAGE_INFO = 0x42;

	/**
	 * 课程列表
	 */
	private PullToRefreshListView mListView;

	/**
	 * 底部删除按钮
	 */
	private TextView btDelete;

	/**
	 * 底部全选按钮
	 */
	private LinearLayout btSelectAll;

	/**
	 * 全选按钮
	 */
	private CheckBox mSelectAllCB;

	/**
	 * SD卡空间大小
	 */
	private TextView mDeviceInfo;

	/**
	 * 底部编辑状态布局
	 */
	private LinearLayout operationLayout;

	/**
	 * 我的课程列表适配器
	 */
	private MyCourseAdapter mAdapter;

	/**
	 * 条目数据
	 */
	private List<CourseCatalog> mList = new ArrayList<CourseCatalog>();

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_course);
		// 初始化View
		initView();
		// setRefreshing triggers the pull-down listener, which waits another 300 ms before
		// loading, so the first load comes about 600 ms after onCreate.
		mListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.setRefreshing();
			}
		}, 300);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An existing instance brought forward reloads the list directly, without the refresh
		// animation.
		loadCourseFromDB();
	}

	private void initView() {
		setMenuVisibility(View.VISIBLE);
		setMenuTitle("我的课程");
		setMenuLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mDeviceInfo = (TextView) findViewById(R.id.user_course_store_layout);
		operationLayout = (LinearLayout) findViewById(R.id.user_course_operation_layout);
		btSelectAll = (LinearLayout) findViewById(R.id.btn_course_select_all_layout);
		mSelectAllCB = (CheckBox) findViewById(R.id.cb_course_check_all);
		btDelete = (TextView) findViewById(R.id.btn_course_delete);

		mListView = (PullToRefreshListView) findViewById(R.id.pl_my_course);
		mAdapter = new MyCourseAdapter(this, mHandler);
		mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				mListView.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadCourseFromDB();
					}
				}, 300);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The pull-to-refresh list counts its header as position 0, so position 1 maps to
				// mList index 0.
				CourseCatalog cc = mList.get(position - 1);
				Intent intent = new Intent(MyCourseActivity.this, MySubjectActivity.class);
				intent.putExtra("course", cc);
				// 153 is the request code that onActivityResult checks to reload the list.
				startActivityForResult(intent, 153);
			}
		});

		mSelectAllCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mAdapter != null) {
					// Any change to the box, by hand or through setChecked or toggle in code,
					// applies its new state to every item.
					mAdapter.selectedAll(isChecked);
				}

			}
		});
		btSelectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAdapter != null) {
					// Because toggle fires the listener above, selectedAll runs twice here, and
					// the second call, with the box's new checked state, is the last.
					mAdapter.selectedAll(!mSelectAllCB.isSelected());
					mSelectAllCB.toggle();
				}
			}
		});
		btDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAdapter != null) {
					MobclickAgent.onEvent(MyCourseActivity.this, "1034");
					mAdapter.doRemove();
				}
			}
		});

		setMenuRightText("删除");
		setMenuRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete mode can only be entered when the adapter has items.
				if (mAdapter != null && mAdapter.getCount() > 0) {
					mAdapter.changeDeleteMode();
					mAdapter.notifyDataSetChanged();
					// The bottom bar and menu text follow the new mode through
					// MSG_UPDATE_BOTTOM_LAYOUT.
					mHandler.sendEmptyMessage(MSG_UPDATE_BOTTOM_LAYOUT);
				}
			}
		});
	}

	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_UPDATE_BOTTOM_LAYOUT: // 更新模式
			updateModeView();
			break;
		case MSG_UPDATE_DELETE_STATUS:
			@SuppressWarnings("unchecked")
			List<CourseCatalog> lst = (List<CourseCatalog>) msg.obj;
			// A null or empty selection disables the delete button.
			if (lst != null && lst.size() > 0) { // 有删除项目
				btDelete.setEnabled(true);
			} else { // 无删除项目
				btDelete.setEnabled(false);
			}
			break;
		case MSG_DO_REMOVE: // 需要移除
			@SuppressWarnings("unchecked")
			List<CourseCatalog> list = (List<CourseCatalog>) msg.obj;
			// A null or empty list skips database and disk work, but updateModeView still runs so
			// the bar and menu text match the adapter mode.
			if (list != null && list.size() > 0) {// 确定要删除
				removeFromDB(list);
			}
			updateModeView();
			break;
		case MSG_UPDATW_STORAGE_INFO:
			updateDeviceInfo();
			break;
		default:
			break;
		}
	}

	/**
	 * 更新模式视图
	 */
	private void updateModeView() {
		boolean isShow = mAdapter.getMode();
		operationLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
		setMenuRightText(isShow ? "取消" : "删除");
		// Clearing the box fires its listener if it was checked, which calls selectedAll(false).
		mSelectAllCB.setChecked(false);
	}

	/**
	 * 删除数据库
	 * 
	 * @param lst
	 */
	private void removeFromDB(final List<CourseCatalog> lst) {
		final String[] paths = new String[lst.size()];

		for (int i = 0; i < lst.size(); i++) {
			// Each database key is grade followed by subject, e.g. grade "G1" and subject "Math"
			// give "G1Math".
			paths[i] = lst.get(i).getGrade() + lst.get(i).getSubject();
		}

		// Rows are deleted on the calling thread before any file work starts.
		DBManager.deleteCourse(paths);

		// Disk deletion runs on a worker thread, which touches no views itself and posts to
		// mHandler instead.
		new Thread(new Runnable() {
					@Override
					public void run() {
						CourseCatalog cc;
						for (int i = 0; i < lst.size(); i++) {
							cc = lst.get(i);
							String dir = DownloadUtils
									.createFile(cc.getGrade(), cc.getSubject());
							// A storage refresh is posted after each course directory is removed,
							// so three courses give three label updates.
							DownloadUtils.deleteFileFromDisk(new File(dir));
							// 删除选中后，更新设备存储信息
							mHandler.sendEmptyMessage(MSG_UPDATW_STORAGE_INFO);
						}
					}
				}).start();
	}

	/**
	 * 从数据库查询条目
	 */
	private void loadCourseFromDB() {
		mList.clear();
		// mList now refers to the list DBManager returned, which is the list item clicks index
		// into.
		mList = DBManager.getCourseList();

		mAdapter.appendData(mList);
		mAdapter.notifyDataSetChanged();

		// The last-updated label shows the current date and time in abbreviated form.
		String label = DateUtils.formatDateTime(getBaseContext(),
				System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);

		mListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		// Ends the refresh animation whether the load was started by a pull, a new intent or a
		// returned result.
		mListView.onRefreshComplete();
		// 更新设备信息
		updateDeviceInfo();
	}

	/**
	 * 更新设备信息
	 */
	private void updateDeviceInfo() {
		// The label is "总空间", the total size, "，剩余", then the free size, in whatever format
		// DeviceStoreUtils returns.
		mDeviceInfo.setText("总空间"
				+ DeviceStoreUtils.getSDAllSize()
				+ "，剩余"
				+ DeviceStoreUtils.getSDFreeSize());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The list reloads for any result code from the course screen.
		if (requestCode == 153) {
			loadCourseFromDB();
		}
	}

	@Override
	protected void onDestroy() {
		// The save runs on its own thread, and super.onDestroy does not wait for it.
		new Thread(new Runnable() {
					@Override
					public void run() {
						DBManager.saveData();
					}
				}).start();
		super.onDestroy();
	}
}
