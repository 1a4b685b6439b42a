/*
 * Shows the download records of one grade and subject, read through DBManager, and controls the
 * bound DownloadService for them. The course comes from the launching intent; a pull-down refresh,
 * started automatically after creation, reloads the rows, the storage line and the
 * unfinished-download list. A Timer fires every 500 ms on its own thread and, while the binder
 * reports a running download, posts that title to mHandler; handleMessage then copies the binder's
 * progress into the matching row. Deletion, selection and status-toggle requests arrive as handler
 * codes carrying a list or a SubjectCatalog in msg.obj, and service broadcasts reload the list
 * through the receiver.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bokecc.sdk.mobile.exception.ErrorCode;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.CourseCatalog;
import com.velnovo.laoshibang.datastructure.SubjectCatalog;
import com.velnovo.laoshibang.download.DBManager;
import com.velnovo.laoshibang.download.DownloadService;
import com.velnovo.laoshibang.download.DownloadUtils;
import com.velnovo.laoshibang.ui.activity.adapter.MySubjectAdapter;
import com.velnovo.laoshibang.util.DeviceStoreUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 某科目的下载课程列表
 */
public class MySubjectActivity extends BaseActivity {

    private PullToRefreshListView mListView;
    private MySubjectAdapter mAdapter;
    /**
     * Rows shown by the adapter; each database reload replaces the whole list, so a position found
     * in it holds only until the next reload.
     */
    private List<SubjectCatalog> mList;

    private CourseCatalog mCourse;
    private TextView btDelete;
    private TextView mDeviceInfo;
    private CheckBox mSelectAllCB;
    private LinearLayout btSelectAll;// 全选布局
    private LinearLayout operationLayout;// 底部操作布局

    // 更新底部布局
    private final int MSG_UPDATE_BOTTOM_LAYOUT = 0x0050;

    // 更新删除按钮的状态(enabled)
    private final int MSG_UPDATE_DELETE_STATUS = 0x0060;

    // 执行删除操作
    private final int MSG_DO_REMOVE = 0x0061;

    // 更新正在下载的视频的进度
    private final int MSG_UPDATE_PROGRESS = 0x0062;

    // 更新视频储存信息
    private final int MSG_UPDATW_STORAGE_INFO = 0x0063;

    // 更新下载状态
    private final int MSG_UPDATE_DOWNLOAD_STATUS = 0x0090;

    // 删除后取消正在进行的下载
    private final int cancel_process_dlg = 0x0091;

    // 保存未完成的下载数据
    private List<SubjectCatalog> downloadingInfos;

    // 下载器
    private DownloadService.DownloadBinder binder;
    /**
     * Title of the download the service is taken to be running. It is set from the launching
     * intent, the binder, broadcasts, or when this screen starts the service, and is cleared by a
     * broadcast with status 200.
     */
    private String currentDownloadTitle;
    private Intent service;
    private ServiceConnection serviceConnection;

    // 用于更新下载视频的进度
    private Timer timter = new Timer();

    private String handlingTitle = null;

    // 定时任务，由Timer执行
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            // Runs on the Timer thread and only reads state and posts a message, so list, database
            // and view changes stay on the handler's thread.
            if (binder != null && !binder.isStop()) {
                // Adopts the service's current title when none is known, for example after a
                // broadcast with status 200 cleared it.
                if (currentDownloadTitle == null) {
                    currentDownloadTitle = binder.getTitle();
                }
                // No tick is posted while downloadingInfos is empty, so a screen whose records all
                // have status 400 never gets progress updates.
                if (currentDownloadTitle != null && !downloadingInfos.isEmpty()) {
                    Message msg = Message.obtain();
                    msg.what = MSG_UPDATE_PROGRESS;
                    msg.obj = currentDownloadTitle;
                    mHandler.sendMessage(msg);
                }
            }
        }
    };

    /**
     * Index in mList of the row whose title matches the running download, or -1 when no row
     * matches; resetHandlingTitle recomputes it before every progress update.
     */
    private int currentPosition = -1;

    /**
     * Last progress value written to a row; a tick that reports the same value skips the database
     * write and the list refresh.
     */
    private int currentProgress = 0;

    @Override
    protected PageInfo trackPage() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_course);

        mList = new ArrayList<SubjectCatalog>();
        downloadingInfos = new ArrayList<SubjectCatalog>();

        // scheduling the timer instance
        timter.schedule(timerTask, 0, 500);

        // register broadcastreceiver, receive messages from DownloadService
        receiver = new DownloadedReceiver();
        registerReceiver(receiver, new IntentFilter("velnovo.service.downloading"));

        // bindService is asynchronous, so binder stays null until onServiceConnected runs; the
        // timer, MSG_DO_REMOVE and cancel_process_dlg check for that.
        bindServer();
        initView();
        // setRefreshing enters the pull-down path, whose listener calls loadCourseFromDB 300 ms
        // later, so the first load happens only after initView has set mCourse and mAdapter.
        mListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setRefreshing();
            }
        }, 300);
    }

    private void bindServer() {
        service = new Intent(this, DownloadService.class);
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i("service disconnected", name + "");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast expects the service to return its DownloadBinder object directly, as a
                // service in the same process does.
                binder = (DownloadService.DownloadBinder) service;
            }
        };
        bindService(service, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reloads rows for the course already held; the new intent's extras are not read.
        loadCourseFromDB();
    }

    private void initView() {
        Intent intent = getIntent();
        if (intent != null) {
            mCourse = (CourseCatalog) intent.getSerializableExtra("course");
            if (mCourse != null) setMenuTitle(mCourse.getGrade() + mCourse.getSubject());
            // A title passed by the caller seeds the running-download title before the binder is
            // connected.
            currentDownloadTitle = intent.getStringExtra("title");
        }
        setMenuVisibility(View.VISIBLE);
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

        mAdapter = new MySubjectAdapter(this, mHandler);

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
                // position counts the pull-to-refresh header row at index 0, so one is subtracted
                // to index mList.
                SubjectCatalog cc = mList.get(position - 1);

                // 如果是本地视频,点击后跳转到视频播放页面
                if (cc != null && cc.getStatus() == 400) {
                    MobclickAgent.onEvent(MySubjectActivity.this, "1038");
                    Intent intent = new Intent(MySubjectActivity.this, MyCoursePlayActivity.class);
                    intent.putExtra("videoId", cc.getvId());
                    intent.putExtra("videoCcid", cc.getVideoId());
                    intent.putExtra("isVideo", cc.getVideoType());
                    intent.putExtra("videoContent", cc.getName());
                    intent.putExtra("videoUrl", cc.getPreUrl());
                    intent.putExtra("subjectName", cc.getSubject());
                    intent.putExtra("filepath", cc.getPath());
                    startActivity(intent);
                }
            }
        });

        mSelectAllCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Pushes the new checked state to the adapter; this runs for user taps and for
                // programmatic changes such as setChecked(false) in updateModeView.
                if (mAdapter != null) mAdapter.selectedAll(isChecked);
            }
        });

        btSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter != null) {
                    mAdapter.selectedAll(!mSelectAllCB.isSelected());
                    // toggle also fires the checked-change listener above, which calls selectedAll
                    // again with the new checked state.
                    mSelectAllCB.toggle();
                }
            }
        });

        btDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter != null) {
                    mAdapter.doRemove();
                }
            }
        });

        setMenuRightText("删除");
        setMenuRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete mode can only be entered while the adapter has rows; the bottom bar and
                // right label follow through MSG_UPDATE_BOTTOM_LAYOUT.
                if (mAdapter != null && mAdapter.getCount() > 0) {
                    mAdapter.changeDeleteMode();
                    mAdapter.notifyDataSetChanged();
                    mHandler.sendEmptyMessage(MSG_UPDATE_BOTTOM_LAYOUT);
                }
            }
        });
    }


    /**
     * Fills downloadingInfos from every download record, not only this course's, keeping those
     * whose status is not 400; it is used only as an empty-or-not flag by the timer and
     * handlProgeress.
     */
    private void initData() {
        downloadingInfos.clear();
        List<SubjectCatalog> downloadInfos = DBManager.getDownloadInfos();
        for (SubjectCatalog downloadInfo : downloadInfos) {
            if (downloadInfo.getStatus() != 400){
                downloadingInfos.add(downloadInfo);
            }
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_UPDATE_BOTTOM_LAYOUT:
                updateModeView();
                break;
            case MSG_UPDATE_DELETE_STATUS:
                List<SubjectCatalog> lst = (List<SubjectCatalog>) msg.obj;
                // The delete button is enabled only while the selection list in msg.obj has at
                // least one item; null or empty disables it.
                if (lst != null && lst.size() > 0) {
                    btDelete.setEnabled(true);
                } else {
                    btDelete.setEnabled(false);
                }
                break;
            // Deletion runs first. A running download among the deleted items is then cancelled
            // through a separate cancel_process_dlg message handled after this one.
            case MSG_DO_REMOVE:
                List<SubjectCatalog> list = (List<SubjectCatalog>) msg.obj;
                boolean removesActive = false;
                if (list != null && list.size() > 0) {
                    // Checked before removeFromDB, against both the remembered title and the
                    // binder's own title, so the match is still known after the rows are gone.
                    removesActive = binder != null && (containsTitle(list, currentDownloadTitle)
                            || containsTitle(list, binder.getTitle()));
                    removeFromDB(list);
                }
                // Refreshes the bottom bar and right label and clears the select-all box even when
                // the list was empty.
                updateModeView();
                if (removesActive) {
                    Message msgA = Message.obtain();
                    msgA.what = cancel_process_dlg;
                    mHandler.sendMessage(msgA);
                }
                break;
            case MSG_UPDATE_PROGRESS:
                String title = (String) msg.obj;
                handlProgeress(title);
                break;
            case MSG_UPDATW_STORAGE_INFO:
                updateDeviceInfo();
                break;
            case MSG_UPDATE_DOWNLOAD_STATUS://处理后台下载逻辑
                SubjectCatalog sc = (SubjectCatalog) msg.obj;
                // A stopped service is restarted for this item through startService, and the item
                // becomes the current title.
                if (binder.isStop()) {
                    Intent service = new Intent(this, DownloadService.class);
                    service.putExtra("title", sc.getTitle());
                    service.putExtra("subjectName", sc.getSubject());
                    startService(service);
                    currentDownloadTitle = sc.getTitle();
                } else {
                    // For the current download, 200 becomes 300 with a pause and 300 becomes 200
                    // with a resume; return skips the initData call below. Other rows only toggle
                    // between 100 and 300 in the database.
                    if (sc.getTitle().equals(currentDownloadTitle)) {
                        switch (sc.getStatus()) {
                            case 200:
                                updateStatus(sc, 300);
                                binder.pause();
                                return;
                            case 300:
                                updateStatus(sc, 200);
                                binder.download();
                                return;
                            default:
                                return;
                        }
                    } else {
                        switch (sc.getStatus()) {
                            case 100:
                                updateStatus(sc, 300);
                                break;
                            case 300:
                                updateStatus(sc, 100);
                                break;
                            default:
                                break;
                        }
                    }
                    // Refreshes downloadingInfos after a status change on a row that is not the
                    // current download.
                    initData();
                }
                break;
            case cancel_process_dlg:
                if (binder != null && !binder.isStop()) {
                    binder.cancel();
                }
                break;
        }
    }

    /**
     * Writes the new status, then reloads this course's rows so the adapter shows the stored
     * state; mCourse must be non-null.
     */
    private void updateStatus(SubjectCatalog sc, int status) {
        sc.setStatus(status);
        DBManager.updateDownloadInfo(sc);
        mList.clear();
        mList = DBManager.getDownloadInfos(mCourse.getGrade(), mCourse.getSubject());
        mAdapter.appendData(mList);
        mAdapter.notifyDataSetChanged();
    }

    private void updateModeView() {
        // getMode is true in delete mode, which shows the bottom bar and turns the right label
        // into "取消".
        boolean isShow = mAdapter.getMode();
        operationLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
        setMenuRightText(isShow ? "取消" : "删除");
        mSelectAllCB.setChecked(false);
    }

    private void handlProgeress(String title) {
        if (title == null || downloadingInfos.isEmpty())
            return;
        resetHandlingTitle(title);

        // Progress is read from the binder, not from msg.obj; only the title in the message
        // selects the row.
        int progress = binder.getProgress();
        if (progress > 0 && currentPosition != -1 && currentProgress != progress) {
            currentProgress = progress;
            // The row is removed and reinserted at the same index so it is replaced in place, then
            // saved so a reload keeps the progress.
            SubjectCatalog downloadInfo = mList.remove(currentPosition);
            downloadInfo.setProgress(binder.getProgress());
            downloadInfo.setProgressText(binder.getProgressText());
            downloadInfo.setSpeed(binder.getSpeed());
            DBManager.updateDownloadInfo(downloadInfo);
            mList.add(currentPosition, downloadInfo);
            mAdapter.appendData(mList);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only a match updates handlingTitle; currentPosition is -1 unless a row matches. The first
     * row with an equal title wins.
     */
    private void resetHandlingTitle(String title) {
        currentPosition = -1;
        for (SubjectCatalog d : mList) {
            if (d.getTitle().equals(title)) {
                handlingTitle = title;
                currentPosition = mList.indexOf(d);
                break;
            }
        }
    }

    /**
     * A null title never matches; calling equals on the title means a row with a null title gives
     * false instead of failing.
     */
    private boolean containsTitle(List<SubjectCatalog> lst, String title) {
        if (title == null) return false;
        for (SubjectCatalog d : lst) {
            if (title.equals(d.getTitle())) return true;
        }
        return false;
    }

    private void removeFromDB(List<SubjectCatalog> lst) {
        // Rows leave the in-memory list first; the adapter sees the change when updateModeView or
        // a later reload refreshes it.
        mList.removeAll(lst);
        // Result code 256 is set for the caller whenever any row is removed.
        setResult(256);
        final String[] paths = new String[lst.size()];
        for (int i = 0; i < lst.size(); i++) {
            paths[i] = lst.get(i).getPath();
        }

        // Database records are deleted by path on the calling thread, before the files.
        DBManager.deleteSubject(paths);

        // File deletion runs on a new thread; it then posts MSG_UPDATW_STORAGE_INFO so the storage
        // text is refreshed on the handler's thread once the space is freed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < paths.length; i++) {
                    DownloadUtils.deleteFileFromDisk(new File(paths[i]));
                }
                mHandler.sendEmptyMessage(MSG_UPDATW_STORAGE_INFO);
            }
        }).start();
    }

    private void loadCourseFromDB() {
        mList.clear();
        // mList is replaced by a new list from the database for this grade and subject; mCourse
        // must be non-null here.
        mList = DBManager.getDownloadInfos(mCourse.getGrade(), mCourse.getSubject());
        mAdapter.appendData(mList);
        mAdapter.notifyDataSetChanged();

        // 更新下拉提示
        String label = DateUtils.formatDateTime(getBaseContext(),
                System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
        mListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

        // Ends the pull-to-refresh animation started by setRefreshing or a pull.
        mListView.onRefreshComplete();

        updateDeviceInfo();
        initData();
    }

    /**
     * Shows total and free storage as reported by DeviceStoreUtils, in the form "总空间X，剩余Y".
     */
    private void updateDeviceInfo() {
        mDeviceInfo.setText(new StringBuilder().append("总空间")
                .append(DeviceStoreUtils.getSDAllSize())
                .append("，剩余").append(DeviceStoreUtils.getSDFreeSize()));
    }

    @Override
    protected void onDestroy() {
        // Unbinding and unregistering pair with bindServer and registerReceiver in onCreate;
        // cancelling the task stops further ticks.
        unbindService(serviceConnection);
        unregisterReceiver(receiver);
        timerTask.cancel();
        super.onDestroy();
    }

    private DownloadedReceiver receiver;

    /**
     * class for receiving messages from DownloadService, usually status message
     */
    private class DownloadedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A title in the broadcast becomes the current download; a status of 200 then clears
            // it, so the timer reads the title from the binder again.
            if (intent.getStringExtra("title") != null) {
                currentDownloadTitle = intent.getStringExtra("title");
            }

            if (intent.getIntExtra("status", -1) == 200) {
                currentDownloadTitle = null;
            }

            // errorCode defaults to -1 when absent, and only the three listed ErrorCode values
            // raise a toast.
            int errorCode = intent.getIntExtra("errorCode", -1);
            if (errorCode == ErrorCode.NETWORK_ERROR.Value()) {
                Toast.makeText(context, "网络异常，请检查", Toast.LENGTH_SHORT).show();
            } else if (errorCode == ErrorCode.PROCESS_FAIL.Value()) {
                Toast.makeText(context, "下载失败，请重试", Toast.LENGTH_SHORT).show();
            } else if (errorCode == ErrorCode.INVALID_REQUEST.Value()) {
                Toast.makeText(context, "下载失败，请检查帐户信息", Toast.LENGTH_SHORT).show();
            }
            // Every broadcast reloads the list, storage line and downloadingInfos, whether or not
            // it carried an error.
            loadCourseFromDB();
        }
    }
}
