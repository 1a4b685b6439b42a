/*
 * Runs one tutoring session as a full-screen activity: a pager of drawing boards shared with the
 * teacher through an XMPP group room, plus a media service for voice. The QaToken from the
 * launching intent drives setup: onCreate builds the views, then initRoom registers the broadcast
 * receivers, starts the media service and binds the XMPP service, whose connection joins the room
 * and announces the starting boards. Local strokes leave through sendData, while remote strokes
 * and slides arrive as broadcasts and feed the pager adapter. Photos are compressed off the main
 * thread, uploaded, then announced as slides. Every way of ending the session sends END_TUTOR to
 * the handler, which runs endTutor once.
 */
package com.velnovo.laoshibang.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalletix.xmpp.ReconnectionTask;
import com.zalletix.xmpp.XMPPService;
import com.zalletix.xmpp.muc.XMPPRoom;
import com.zalletix.xmpp.qa.Path;
import com.zalletix.xmpp.qa.PathExtension;
import com.zalletix.xmpp.qa.Slide;
import com.zalletix.xmpp.qa.SlideExtension;
import com.zalletix.xmpp.qa.TutorNotify;
import com.zalletix.xmpp.qa.WRTC;
import com.zalletix.xmpp.qa.WRTCExtension;
import com.velnovo.laoshibang.Config;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.oss.OssCallBack;
import com.velnovo.laoshibang.component.oss.OssCenter;
import com.velnovo.laoshibang.component.oss.OssException;
import com.velnovo.laoshibang.component.oss.OssFile;
import com.velnovo.laoshibang.datastructure.Attach;
import com.velnovo.laoshibang.datastructure.QaToken;
import com.velnovo.laoshibang.ui.activity.adapter.DayiPagerAdapter;
import com.velnovo.laoshibang.ui.activity.fragment.ImageSelectFragment;
import com.velnovo.laoshibang.ui.widget.MessageDialogYesNo;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.CacheFileDirUtil;
import com.velnovo.laoshibang.util.OriginalSystemCamera;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.velnovo.mediaservice.EventHandler;
import com.velnovo.mediaservice.MediaCmd;
import com.velnovo.mediaservice.MediaService;
import com.mj.notebook.Base64;
import com.mj.notebook.DataBridge;
import com.mj.notebook.DataExtension;
import com.mj.notebook.NBPath;
import com.mj.notebook.WhiteBoard;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.util.XmppStringUtils;

public class WhiteBoardActivity extends FragmentActivity implements
        View.OnClickListener, DataBridge {

    /**
     * Tag for the wake-lock, Wi-Fi-lock and readiness-bit log lines.
     */
    private final String TAG = "t." + WhiteBoardActivity.class.getSimpleName();
    private View uiDivide1;

    private View uiDivide3;
    private View toolBar;

    private ImageView editIv;
    private ImageView editLockIv;
    private ViewPager vp;
    private CirclePageIndicator mIndicator;
    private TextView serverInfo;
    private Chronometer timer;

    /**
     * Readiness bitmask: bit 0 (value 1) is set while XMPP is logged in and bit 1 (value 2) once
     * the media engine is registered, so 3 means both are ready.
     */
    private Integer readyCode = 0x00;
    /**
     * Becomes true once mRegisterX has sent the offer to the teacher. After that, the login
     * broadcast no longer sends it, and OPPOSITE_COME switches to the teacher-returned handling.
     */
    private boolean isRegister = false;

    /**
     * Both locks are taken in keepWakeUp during onCreate and dropped by unKeepWakeUp from
     * onDestroy.
     */
    private PowerManager.WakeLock mWakeLock = null;
    private WifiManager.WifiLock mWifiLock = null;

    /**
     * Given to the image chooser fragment. Both choices create the shared camera helper on first
     * use and aim it at a new jpg in the image cache dir named by the current millisecond time, so
     * each request gets its own target file.
     */
    private ImageSelectFragment.ImageSelectType callback = new ImageSelectFragment.ImageSelectType() {
        @Override
        public void selectFromCamera() {
            if (camera == null) {
                camera = new OriginalSystemCamera(WhiteBoardActivity.this,
                        dispatcher);
            }

            String savePath = CacheFileDirUtil.getInstance().getImageCacheDir()
                    + "/" + System.currentTimeMillis() + ".jpg";
            camera.takePicture(Uri.fromFile(new File(savePath)));
        }

        @Override
        public void selectFromLocal() {
            if (camera == null) {
                camera = new OriginalSystemCamera(WhiteBoardActivity.this,
                        dispatcher);
            }

            String savePath = CacheFileDirUtil.getInstance().getImageCacheDir()
                    + "/" + System.currentTimeMillis() + ".jpg";
            camera.selectPicture(Uri.fromFile(new File(savePath)));
        }
    };

    /**
     * Lets the camera helper launch its intents through this activity, so the results come back to
     * onActivityResult here.
     */
    private OriginalSystemCamera.IntentDispatcher dispatcher = new OriginalSystemCamera.IntentDispatcher() {
        @Override
        public void startActivityForResultIntent(Intent intent, int requestCode) {
            startActivityForResult(intent, requestCode);
        }
    };

    /**
     * Receives room presence broadcasts; the room's MUC id is added as a filter category. Only the
     * teacher's presence counts: LEFT starts the absence handling and JOIN the return or
     * first-offer handling. Other occupants are ignored.
     */
    private BroadcastReceiver roomPresenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String from = intent.getStringExtra("FROM");
            // The resource part of the sender's full address is the occupant's room nickname, e.g.
            // "room@conf/alice" gives "alice", and it is compared with the teacher's name.
            if (token.getTeacher().getName().equals(XmppStringUtils.parseResource(from))) {
                if ("LEFT".equals(intent.getStringExtra("TYPE"))) {
                    mHandler.sendEmptyMessage(OPPOSITE_LOSE);
                } else if ("JOIN".equals(intent.getStringExtra("TYPE"))) {
                    mHandler.sendEmptyMessage(OPPOSITE_COME);
                }

            }
        }
    };

    /**
     * Bound in initRoom with BIND_AUTO_CREATE and unbound in endTutor.
     */
    private ServiceConnection xServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            xMPPService = ((XMPPService.XMPPBinder) service).getService();
            // Seeds the XMPP bit from the service itself, because the connection may already be
            // logged in before this activity binds and no login broadcast would then arrive.
            setXMPPPrepared(xMPPService.isPrepared());

            // Joining and announcing are network calls, so they run on a worker thread.
            // sendInitCmd runs only after joinRoom returns, so the slide announcements follow the
            // join.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    xMPPService.joinRoom(token.getRoom().getMucId());
                    sendInitCmd();
                }
            }).start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared when the service connection drops.
            xMPPService = null;
        }
    };

    private XMPPService xMPPService;

    /**
     * Carries either a remote stroke (PATH) or a new remote board (SLIDE) for this room. The work
     * is posted through mHandler so the adapter and pager change on the main looper.
     */
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final Path path = intent.getParcelableExtra("PATH");
            final Slide slide = intent.getParcelableExtra("SLIDE");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A stroke takes precedence: if both extras are present, only the path is
                    // applied.
                    if (path != null) {
                        vpAdapter.receive(path);
                    } else if (slide != null) {
                        // Photo slides carry a url for the board background. Whiteboard slides
                        // also create a photo_board, but with a null url, so the board is blank
                        // and sized by the slide's width and height.
                        if ("photo".equals(slide.getType())) {
                            createRemoteBoard(slide.getId(), DayiPagerAdapter.BoardType.photo_board,
                                    slide.getUrl(), slide.getWidth(),
                                    slide.getHeight());
                        } else if ("whiteboard".equals(slide.getType())) {
                            createRemoteBoard(slide.getId(), DayiPagerAdapter.BoardType.photo_board, null,
                                    slide.getWidth(), slide.getHeight());
                        }
                    }
                }
            });

        }
    };

    /**
     * Set once in initRoom and read by nearly every handler, so no receiver or callback may run
     * before initRoom.
     */
    private QaToken token;

    /**
     * Handles tutoring notifications from the teacher side.
     */
    private BroadcastReceiver daYiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            TutorNotify notify = intent.getParcelableExtra("tutor");
            switch (notify.getType()) {
            case end_tutor:
                // The toast says the teacher ended the session; END_TUTOR then closes it here as
                // well.
                AlertUtil.showToast(WhiteBoardActivity.this, "老师结束了答疑.");
                mHandler.sendEmptyMessage(END_TUTOR);
                break;
            case begin_tutor:
                AlertUtil.showToast(WhiteBoardActivity.this, "老师开始了答疑.");
                // baseTime becomes non-zero only here. onStart restarts the timer only when it is
                // set, and endTutor opens the rating screen only when it is set. The timer counts
                // from this moment.
                baseTime = SystemClock.elapsedRealtime();
                timer.setBase(baseTime);
                timer.start();
                break;
            default:
                break;
            }

        }
    };

    /**
     * Reads the session limits in minutes (defaults: overdraft 10, maxTutorTime 30), wires the
     * pager, timer and toolbar, and sets the pen defaults. It must run before initRoom, which uses
     * vpAdapter, vp and mIndicator through createBoard.
     */
    private void initView() {
        overDraft = PreferencesUtil.getSharedPreference(this).getInt("overdraft", 10);
        maxTime = PreferencesUtil.getSharedPreference(this).getInt("maxTutorTime", 30);
        vp = (ViewPager) findViewById(R.id.vp_container);
        serverInfo = (TextView) findViewById(R.id.tv_server_info);
        timer = (Chronometer) findViewById(R.id.cm_timer);
        timer.setText("00:00");
        timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Elapsed minutes as a float: e.g. 90000 ms since the base gives 90000 / 1000 / 60
                // = 1.5.
                float time = (SystemClock.elapsedRealtime() - chronometer.getBase()) * 1.0f / 1000 / 60;
                long leftMinute = token.getLeftMinute();
                Log.e("===========","chronometer.getBase():" + chronometer.getBase()
                        + " SystemClock.elapsedRealtime():" + SystemClock.elapsedRealtime() + " time:"
                        + time + " lefttime:" + leftMinute + " maxTime:" + maxTime + " overDraft:" + overDraft);

                // The session limit is the balance plus the overdraft when the balance is short,
                // otherwise maxTime. E.g. with maxTime 30 and overDraft 10, a leftMinute of 5 is
                // below 20, so the warning comes near minute 13 and the end at minute 15. A
                // leftMinute of 25 uses the else branch: warning near 28, end at 30.
                if (leftMinute < (maxTime - overDraft)) {
                    // The warning window is 0.01 minute (0.6 s) wide, so with a tick about once a
                    // second the toast appears on roughly one tick, two minutes before the limit.
                    if (Math.abs(leftMinute + overDraft - 2 - time) < 0.01) {
                        AlertUtil.showToast(chronometer.getContext(),
                                "余额不足本次答疑即将结束");
                    } else if (time >= (leftMinute + overDraft)) {
                        // Every tick past the limit sends END_TUTOR again, which is why
                        // handleMessage keeps the ended flag.
                        mHandler.sendEmptyMessage(END_TUTOR);
                    }
                } else {
                    if (Math.abs(maxTime - 2 - time) < 0.01) {
                        AlertUtil.showToast(chronometer.getContext(),
                                "本次答疑即将结束");
                    } else if (time >= maxTime) {
                        mHandler.sendEmptyMessage(END_TUTOR);
                    }
                }
            }
        });

        uiDivide1 = findViewById(R.id.v_divide1);
        uiDivide3 = findViewById(R.id.v_divide3);
        toolBar = findViewById(R.id.ll_tool);
        findViewById(R.id.iv_quit).setOnClickListener(this);
        findViewById(R.id.iv_camera).setOnClickListener(this);
        editIv = (ImageView) findViewById(R.id.iv_edit);
        editLockIv = (ImageView) findViewById(R.id.iv_edit_lock);
        editIv.setOnClickListener(this);
        editLockIv.setOnClickListener(this);
        // The adapter is built here and also kept in vpAdapter for board creation and pen
        // settings.
        vp.setAdapter(vpAdapter = new DayiPagerAdapter(
                getSupportFragmentManager(), vp));

        vpAdapter.changeColor(Color.BLACK);// 默认黑色
        vpAdapter.changeStrokeWidth(2);// 默认画笔大小
        // The mode is passed as an ordinal, which also sets the edit buttons' selected state.
        changeMode(WhiteBoard.Mode.draw.ordinal());// 默认画笔模式

        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(vp);
    }

    /**
     * mode must be a valid WhiteBoard.Mode ordinal, or the values() lookup throws. Draw mode
     * selects the edit button; any other mode selects the lock button.
     */
    private void changeMode(int mode) {
        vpAdapter.changeMode(mode);

        boolean draw = WhiteBoard.Mode.values()[mode] == WhiteBoard.Mode.draw;
        editIv.setSelected(draw);
        editLockIv.setSelected(draw ? false : true);
    }

    private DayiPagerAdapter vpAdapter;
    /**
     * Minute limits read from preferences in initView and used by the tick check.
     */
    int maxTime;
    int overDraft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the process-wide default handler, so uncaught exceptions on the worker threads
        // started here reach it too.
        Thread.setDefaultUncaughtExceptionHandler(new UnhandledExceptionHandler(
                this));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Turns the screen on, shows the activity over the lock screen and keeps the screen on for
        // the session.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Order matters: the locks are taken first, the layout must exist before initView looks up
        // views, and initView must create the adapter before initRoom creates boards.
        keepWakeUp();
        setContentView(R.layout.activity_whiteboard);

        initView();
        initRoom();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The timer was stopped in onStop. Its base is unchanged, so the shown time and the limit
        // check include the time spent in the background; only the ticks pause.
        if (baseTime != 0) {// 已经开启计时
            timer.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // No ticks, and so no limit checks, while the activity is not visible.
        timer.stop();
    }

    /**
     * Portrait gives the two dividers weight 1 with zero width, so they share the spare toolbar
     * width. Landscape sets their weight to 0, collapsing them. requestLayout then re-measures the
     * toolbar.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0,
                1);
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0,
                1);

        int weight = 0;
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            weight = 1;
        }
        leftParams.weight = weight;
        rightParams.weight = weight;
        uiDivide1.setLayoutParams(leftParams);
        uiDivide3.setLayoutParams(rightParams);
        toolBar.requestLayout();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_quit:
            onBackPressed();
            break;
        case R.id.iv_edit:
            changeMode(WhiteBoard.Mode.draw.ordinal());
            break;
        case R.id.iv_edit_lock:
            changeMode(WhiteBoard.Mode.view.ordinal());
            break;
        // The chooser goes into the fragment container with a back-stack entry; onActivityResult
        // pops it when a picture result arrives.
        case R.id.iv_camera:
            FragmentManager fm = getSupportFragmentManager();
            ImageSelectFragment sf = ImageSelectFragment.newInstance();
            sf.registerCallback(callback);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fl_camera_fragment, sf, "w.choicefragment");
            ft.addToBackStack(null);
            ft.commit();
            break;
        // Creates a blank local board, then announces it as a 720 by 960 whiteboard slide under
        // the generated id, so the other side builds a board with the same id.
        case R.id.iv_new:
            String boardId = createBoard(DayiPagerAdapter.BoardType.photo_board,
                    null);

            Message message = new Message(token.getRoom().getMucId(),
                    Message.Type.groupchat);
            Slide slide = new Slide();
            slide.setType("whiteboard");
            slide.setId(boardId);
            slide.setHeight(960);
            slide.setWidth(720);
            SlideExtension slideExtension = new SlideExtension(slide);
            message.addExtension(slideExtension);
            xMPPService.sendNoSqlMessage(message);
            break;
        }
    }

    private OriginalSystemCamera camera;

    /**
     * Only results owned by the camera helper are handled. The progress dialog is created once and
     * reused, and the chooser is popped only when the dialog is not already showing, so a repeated
     * result does not pop twice. Any non-OK result just dismisses a showing dialog.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            if (camera != null && camera.isActivityResult(requestCode)) {
                if (pbDialog == null) {
                    pbDialog = new ProgressDialog(this);
                    pbDialog.setMessage("正在压缩图片...");
                    pbDialog.setIndeterminate(true);
                    pbDialog.setCancelable(false);
                }

                if (!pbDialog.isShowing()) {
                    getSupportFragmentManager().popBackStack();
                    pbDialog.show();
                }

                // Image processing runs off the main thread. The outcome returns through the
                // handler as PICTURE_READY with the file path, or as PICTURE_FAILED, including
                // when processing throws.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (camera.onActivityResult(requestCode, resultCode,
                                    data)) {
                                mHandler.sendMessage(mHandler.obtainMessage(
                                        PICTURE_READY, camera.getUri()
                                                .getPath()));
                            } else {
                                mHandler.sendEmptyMessage(PICTURE_FAILED);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(PICTURE_FAILED);
                        }
                    }
                }).start();
            }
        } else {
            if (pbDialog != null && pbDialog.isShowing()) {
                pbDialog.dismiss();
            }
        }
    }

    /**
     * Fails fast with a NullPointerException when the intent has no token. Registers the five
     * receivers that endTutor unregisters, starts the media service and binds XMPP, then creates
     * the initial local boards.
     */
    private void initRoom() {
        token = (QaToken) getIntent().getSerializableExtra("TOKEN");
        if (token == null) {
            throw new NullPointerException("调用该activity请在intent里面出入QaToken.");
        }

        IntentFilter intentFilter = new IntentFilter("com.zalletix.svg");
        // The room's MUC id is added as a category, tying this stroke and slide filter to the
        // current room.
        intentFilter.addCategory(token.getRoom().getMucId());
        registerReceiver(dataReceiver, intentFilter);

        IntentFilter intentFilter2 = new IntentFilter(XMPPService.ACTION_CALL);
        intentFilter2.addCategory("both.category");
        registerReceiver(daYiReceiver, intentFilter2);
        registerReceiver(connectionXReceiver, new IntentFilter(
                XMPPService.XMPP_CONNECTION_ACTION));
        registerReceiver(mediaEventReceiver, new IntentFilter(
                "com.velnovo.m.event"));

        IntentFilter intentFilter3 = new IntentFilter(XMPPRoom.PRESENCE_ACTION);
        intentFilter3.addCategory(token.getRoom().getMucId());
        registerReceiver(roomPresenceReceiver, intentFilter3);

        Intent mediaIntent = new Intent(this, MediaService.class);
        // Started rather than bound, so it keeps running until release stops it in onDestroy.
        startService(mediaIntent);

        bindService(new Intent(this, XMPPService.class), xServiceConnection,
                Context.BIND_AUTO_CREATE);

        // The adapter gets the room timing and this activity as its DataBridge before any board is
        // created, so strokes drawn on new boards reach sendData.
        vpAdapter.setStartTime(token.getRoom().getStartTime(), token.getRoom().getOffsetTime());
        vpAdapter.setDataBridge(this);
        // Only call-type tokens get boards up front: one blank board when there are no images,
        // otherwise one board per image. Each board id is stored back into its Attach so
        // sendInitCmd can announce the same ids. Other token types start with no board.
        switch (token.getType()) {
        case CALL_T2S:
        case CALL_S2T:
            List<Attach> imageList = token.getImages();
            if (imageList.size() == 0) {
                createBoard(DayiPagerAdapter.BoardType.photo_board, null);
            } else {
                for (Attach attach : imageList) {
                    attach.setId(createBoard(
                            DayiPagerAdapter.BoardType.photo_board,
                            attach.getLocalPath()));
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * FULL_WAKE_LOCK keeps the CPU and screen awake and the Wi-Fi lock keeps the radio up during
     * the call. Any failure is printed and ignored, so onCreate carries on.
     */
    private void keepWakeUp() {// 保持唤醒
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK, "yy_wakelock");
            Log.d(TAG, "[wake lock] +++++ acquiring.");
            mWakeLock.acquire();

            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            mWifiLock = wm.createWifiLock("yy_wifilock");
            Log.d(TAG, "[wifi lock] +++++ acquiring.");
            mWifiLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The fields are nulled after release, so a second call skips the release calls.
     */
    private void unKeepWakeUp() {// 关闭唤醒
        try {
            Log.d(TAG, "[wake lock] ----- releasing.");
            if (mWakeLock != null) {
                mWakeLock.release();
            }
            mWakeLock = null;

            Log.d(TAG, "[wifi lock] ----- releasing.");
            if (mWifiLock != null) {
                mWifiLock.release();
            }
            mWifiLock = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * DataBridge callback from the boards. An NBPath becomes a Path extension on a room group
     * message. Other data types are sent as a group message with no extension.
     */
    @Override
    public void sendData(DataExtension extension) {
        Message message = new Message(token.getRoom().getMucId(),
                Message.Type.groupchat);

        if (extension.getData() instanceof NBPath) {
            NBPath p = (NBPath) extension.getData();
            Path path = new Path();
            path.setColor(p.getColor());
            path.setBoardId(p.getBoardId());
            path.setStrokeWidth(p.getSize());
            // The numeric stroke id is sent as a string. The value is the Base64 text of the
            // extension's full binary form, so the receiver can rebuild the stroke.
            path.setId(p.getId() + "");
            path.setValue(Base64.encode(extension.toBinary()));
            PathExtension pathExtension = new PathExtension(path);
            message.addExtension(pathExtension);
        }

        // Strokes go through sendRoomMessage, while slide announcements use sendNoSqlMessage.
        xMPPService.sendRoomMessage(message);
    }

    /**
     * 创建白板
     */
    private String createBoard(DayiPagerAdapter.BoardType type, String path) {
        // After adding a board it selects the last page and raises the offscreen limit to the page
        // count, so every board page stays instantiated when swiped away. The indicator is
        // refreshed to show the new dot.
        String id = vpAdapter.createBoard(type, path);
        vpAdapter.notifyDataSetChanged();
        vp.setCurrentItem(vpAdapter.getCount() - 1);
        vp.setOffscreenPageLimit(vpAdapter.getCount());
        mIndicator.notifyDataSetChanged();

        return id;
    }

    /**
     * Same steps as createBoard, but it keeps the id chosen by the sender, so later remote paths
     * carrying that board id reach the right board.
     */
    private void createRemoteBoard(String id, DayiPagerAdapter.BoardType type,
            String url, float w, float h) {
        vpAdapter.createRemoteBoard(id, type, url, w, h);
        vpAdapter.notifyDataSetChanged();
        vp.setCurrentItem(vpAdapter.getCount() - 1);
        vp.setOffscreenPageLimit(vpAdapter.getCount());
        mIndicator.notifyDataSetChanged();

    }

    /**
     * Runs on the worker thread from onServiceConnected. With no images it announces one 720 by
     * 960 whiteboard slide whose id is the room start time as text. Otherwise it sends one photo
     * slide per image, using the ids stored by initRoom and the network url.
     */
    private void sendInitCmd() {
        List<Attach> imageList = token.getImages();
        if (imageList.size() == 0) {
            String boardId = String.valueOf(token.getRoom().getStartTime());
            Message message = new Message(token.getRoom().getMucId(),
                    Message.Type.groupchat);
            Slide slide = new Slide();
            slide.setType("whiteboard");
            slide.setId(boardId);
            slide.setHeight(960);
            slide.setWidth(720);
            SlideExtension slideExtension = new SlideExtension(slide);
            message.addExtension(slideExtension);
            xMPPService.sendNoSqlMessage(message);
        } else {
            for (Attach attach : imageList) {
                Message message = new Message(token.getRoom().getMucId(),
                        Message.Type.groupchat);
                Slide slide = new Slide();
                slide.setType("photo");
                slide.setUrl(attach.getNetPath());
                slide.setId(attach.getId());
                try {
                    // The whole file is decoded just to read its size, then recycled at once. If
                    // decoding gives null or throws, the slide goes out without width and height.
                    Bitmap bitmap = BitmapFactory.decodeFile(attach
                            .getLocalPath());
                    if (bitmap != null) {
                        slide.setHeight(bitmap.getHeight());
                        slide.setWidth(bitmap.getWidth());
                        bitmap.recycle();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SlideExtension slideExtension = new SlideExtension(slide);
                message.addExtension(slideExtension);
                xMPPService.sendNoSqlMessage(message);
            }
        }
    }

    /**
     * Built once on first back press and reused afterwards.
     */
    MessageDialogYesNo dialogYesNo = null;

    /**
     * super is never called, so back neither finishes the activity nor pops the image chooser. It
     * only shows the confirm dialog, and only confirm ends the session.
     */
    @Override
    public void onBackPressed() {
        if (dialogYesNo == null) {
            dialogYesNo = new MessageDialogYesNo(this).build(
                    new MessageDialogYesNo.MessageDialogListener() {

                        @Override
                        public void confirm() {
                            mHandler.sendEmptyMessage(END_TUTOR);
                        }

                        @Override
                        public void cancel() {

                        }
                    }, "确定", "取消").setContent("确定结束答疑?");
        }

        if (!dialogYesNo.isShowing()) {
            dialogYesNo.showAtLocation(getWindow().getDecorView(), Gravity.CENTER,
                    0, 0);
        }
    }

    /**
     * Reached only through END_TUTOR, guarded so it runs once. It first detaches the service and
     * all receivers and stops the absence countdown, so no more broadcasts drive the UI. The
     * network calls then run on a worker thread. Back on the main looper, it opens the rating
     * screen only if the teacher had begun the session (baseTime set), and always finishes.
     */
    private void endTutor() {
        try {
            unbindService(xServiceConnection);
            unregisterReceiver(dataReceiver);
            unregisterReceiver(daYiReceiver);
            unregisterReceiver(connectionXReceiver);
            unregisterReceiver(mediaEventReceiver);
            unregisterReceiver(roomPresenceReceiver);
            mHandler.removeCallbacks(leaveTime);
        } catch (Exception e) {
            e.printStackTrace();
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Ends the tutoring by its number, then leaves the room. Any exception is
                    // printed, and finishing still follows.
                    xMPPService.endTutor(token.getTutorNum());
                    if (xMPPService != null) {
                        xMPPService.leaveRoom(token.getRoom().getMucId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (baseTime != 0) {
                            Intent intent = new Intent(
                                    WhiteBoardActivity.this,
                                    RatingTeacherActivity.class);
                            intent.putExtra("tutorNumber",
                                    token.getTutorNum());
                            startActivity(intent);
                        }
                        finish();
                    }
                });
            }
        }).start();

    }

    /**
     * pbDialog covers image processing; vpb covers the upload that follows.
     */
    private ProgressDialog pbDialog;
    AlertUtil.ProgressView vpb;

    /**
     * Maps the state extra to a ReconnectionTask.State. A null or unknown value makes valueOf
     * throw, which the catch swallows. Each status branch shows its text through resetTip, and
     * success texts hide again 500 ms later.
     */
    private BroadcastReceiver connectionXReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("state");
            try {
                switch (ReconnectionTask.State.valueOf(state)) {
                case login:
                    setXMPPPrepared(true);
                    // The offer is sent here only when media is already registered. If media
                    // registers later, this branch does nothing more, and the offer then waits for
                    // a later login or for the teacher's JOIN presence.
                    if (!isRegister && isMediaPrepared()) {
                        resetTip();
                        serverInfo.setText(getString(R.string.string_x_connection_success));
                        mHandler.postDelayed(disappearTip, 500);
                        mRegisterX();
                    }
                    break;
                case reSuccess:
                    Log.e("", "==================>UI connect reSuccess");
                    setXMPPPrepared(true);
                    resetTip();
                    serverInfo.setText(getString(R.string.string_x_connection_success));
                    mHandler.postDelayed(disappearTip, 500);
                    break;
                case reFail:
                case closed:
                    Log.e("", "==================>UI connect closed");
                    resetTip();
                    serverInfo.setText(getString(R.string.string_x_connection_fail));
                    break;
                case reconnect:
                    Log.e("", "==================>UI connect reconnect");
                    resetTip();
                    serverInfo.setText(getString(R.string.string_x_reconnection));
                    break;
                case disconnect:
                    Log.e("", "==================>UI connect disconnect");
                    setXMPPPrepared(false);
                    String error = intent.getStringExtra("error");
                    // A stream conflict from another login on the same account ends the session at
                    // once. The return skips the status text.
                    if ("conflict".equals(error)) {
                        AlertUtil.showToast(
                                WhiteBoardActivity.this,
                                getResources().getString(R.string.error_conflict));
                        mHandler.sendEmptyMessage(END_TUTOR);
                        return;
                    }
                    resetTip();
                    serverInfo.setText(getString(R.string.string_x_disconnection));
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Hides the status line; posted with a 500 ms delay after success texts.
     */
    private Runnable disappearTip = new Runnable() {
        @Override
        public void run() {
            serverInfo.setVisibility(View.GONE);
        }
    };

    /**
     * elapsedRealtime at begin_tutor; 0 means the teacher never began, which skips the timer
     * restart and the rating screen.
     */
    private long baseTime;

    /**
     * Shows the status line and cancels any pending hide, so the new text is not cleared by an
     * earlier delayed disappearTip.
     */
    private void resetTip() {
        serverInfo.setVisibility(View.VISIBLE);
        mHandler.removeCallbacks(disappearTip);
    }

    /**
     * Sends a WRTC offer as a direct message to the teacher's address built from the teacher name,
     * then marks registration done so the offer is not repeated.
     */
    private void mRegisterX() {
        Message ms = new Message();
        ms.setTo(token.getTeacher().getName() + "@im.chat.example");
        WRTC rtc = new WRTC();
        rtc.setType(WRTC.Type.offer);
        WRTCExtension extension = new WRTCExtension(rtc);
        ms.addExtension(extension);
        xMPPService.sendNoSqlMessage(ms);
        isRegister = true;
    }

    /**
     * Tests bit 0: readyCode 3 gives true, 2 gives false.
     */
    private boolean isXMPPPrepared() {
        synchronized (readyCode) {
            return 1 == (readyCode & 1) ? true : false;
        }
    }

    /**
     * Tests bit 1: readyCode 3 gives true, 1 gives false.
     */
    private boolean isMediaPrepared() {
        synchronized (readyCode) {
            return 2 == (readyCode & 2) ? true : false;
        }
    }

    private void setXMPPPrepared(boolean prepared) {
        synchronized (readyCode) {
            if (prepared) {
                readyCode |= 1;
            } else {
                // Shifting right then left clears bit 0 only: 3 becomes 1, then 2.
                readyCode = (readyCode >> 1) << 1;
            }
        }

        if (Config.isDebug) {
            Log.e(TAG, "prepared code:" + Integer.toBinaryString(readyCode));
        }
    }

    private void setMediaPrepared(boolean prepared) {
        synchronized (readyCode) {
            if (prepared) {
                readyCode |= 2;
            } else {
                // ~(~x | 2) equals x & ~2, clearing bit 1 only: 3 gives ~(...11111100 | 10) =
                // ~(...11111110) = 1.
                readyCode = ~(~readyCode | 2);
            }
        }

        if (Config.isDebug) {
            Log.e(TAG, "prepared code:" + Integer.toBinaryString(readyCode));
        }
    }

    /**
     * IM_CONNECTED sends MediaCmd(1) with the token's voice id to the media service through
     * startService. REGISTERED_IM sets the media bit. A missing event extra reads as -1 and is
     * ignored.
     */
    private BroadcastReceiver mediaEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra("event", -1);
            switch (state) {
            case EventHandler.IM_CONNECTED:
                try {
                    Intent cmd = new Intent(context, MediaService.class);
                    MediaCmd mc = new MediaCmd(1);
                    mc.setUid(token.getVConfig().getVoiceId());
                    cmd.putExtra("command", mc);
                    startService(cmd);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case EventHandler.REGISTERED_IM:// 引擎已经对接
                try {
                    setMediaPrepared(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Message codes for mHandler; all of them are handled on the main looper by handleMessage.
     */
    private final int PICTURE_READY = 0x41;
    private final int PICTURE_FAILED = 0x42;
    private final int OPPOSITE_COME = 0x43;
    private final int OPPOSITE_LOSE = 0x44;
    private final int END_TUTOR = 0x45;
    /**
     * MHandler forwards to handleMessage through a weak reference.
     */
    protected Handler mHandler = new MHandler(this);

    protected void handleMessage(android.os.Message msg) {
        switch (msg.what) {
        // If the offer was never sent, the teacher's arrival sends it, without checking media
        // readiness. Otherwise, when the teacher had been marked away (statusCode 1), it stops the
        // countdown and briefly shows that the teacher is back.
        case OPPOSITE_COME:
            if (!isRegister) {
                mRegisterX();
            } else {
                if (statusCode == 1) {
                    mHandler.removeCallbacks(leaveTime);
                    serverInfo.setText(getString(R.string.string_x_teacher_come));
                    mHandler.postDelayed(disappearTip, 500);
                    statusCode = 0;
                }
            }
            break;
        // Marks the teacher away and restarts the countdown from the full count. Removing
        // leaveTime before posting it keeps only one countdown chain running, even after repeated
        // LEFT events.
        case OPPOSITE_LOSE:
            AlertUtil.showToast(this, "老师已经掉线.");
            statusCode = 1;
            resetTip();
            leaveTime.reset();
            mHandler.removeCallbacks(disappearTip);
            mHandler.removeCallbacks(leaveTime);
            mHandler.post(leaveTime);
            break;
        case PICTURE_READY:
            if (pbDialog != null) {
                pbDialog.dismiss();
            }
            // msg.obj holds the picture path set by the worker in onActivityResult.
            String path = msg.obj.toString();
            uploadFile(path);

            break;
        case PICTURE_FAILED:
            AlertUtil.showToast(this, getString(R.string.image_failed));
            if (pbDialog != null) {
                pbDialog.dismiss();
            }
            break;
        case END_TUTOR:
            // The flag makes the first END_TUTOR call endTutor and ignores any later ones.
            if (!ended) {// each tick past the limit asks again: end once
                ended = true;
                endTutor();
            }
            break;
        default:
            break;
        }
    }

    /**
     * 1 while the teacher is away and the countdown runs, 0 otherwise.
     */
    private int statusCode = 0;
    private boolean ended;
    /**
     * Length of the absence countdown, in seconds.
     */
    private final int leaveTimeCount = 60;// s

    /**
     * Uploads a picture with the key from the upload center, showing a progress view. Callbacks
     * post to mHandler before touching the UI. On success it creates the local board from the
     * local file, then announces a photo slide with the returned url, the local board id and the
     * file's pixel size.
     */
    private void uploadFile(final String path) {
        vpb = AlertUtil.showProgressView(this, null, "上传文件", "正在上传");
        OssFile ossFile = new OssFile();
        ossFile.setSrc(path);
        ossFile.setType(OssFile.Type.image_jpg);
        ossFile.setKey(OssCenter.instance(this).getQaBucketKey(ossFile));
        OssCenter.instance(this).resumableUpload(ossFile, new OssCallBack() {
            @Override
            public void onSuccess(String objectKey, final String url) {
                if (Config.isDebug) {
                    Log.e("", "picture url:" + url);
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String id = createBoard(
                                DayiPagerAdapter.BoardType.photo_board, path);
                        Message message = new Message(token.getRoom().getMucId(),
                                Message.Type.groupchat);
                        Slide slide = new Slide();
                        slide.setType("photo");
                        slide.setUrl(url);
                        slide.setId(id);
                        try {
                            Bitmap bitmap = BitmapFactory.decodeFile(path);
                            if (bitmap != null) {
                                slide.setHeight(bitmap.getHeight());
                                slide.setWidth(bitmap.getWidth());
                                bitmap.recycle();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        SlideExtension slideExtension = new SlideExtension(slide);
                        message.addExtension(slideExtension);
                        xMPPService.sendNoSqlMessage(message);
                        AlertUtil.hideProgressView(vpb, WhiteBoardActivity.this);
                    }
                });
            }

            @Override
            public void onProgress(String objectKey, final int byteCount,
                    final int totalSize) {
                if (Config.isDebug) {
                    Log.e("", "upload " + byteCount + " :" + totalSize);
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Whole-number percent: 51200 of 204800 bytes gives 25%. A zero total
                            // throws ArithmeticException, which is caught.
                            vpb.updateContent("正在上传("
                                    + (byteCount * 100 / totalSize) + "%)");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }

            @Override
            public void onFailure(String objectKey, final OssException ossException) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Host lookup and connection failures show the network-error text, a
                        // timeout shows the timeout text, and anything else shows "upload failed".
                        // The progress view closes in every case.
                        Exception e = ossException.getException();
                        if (e instanceof UnknownHostException
                                || e instanceof HttpHostConnectException) {
                            AlertUtil
                                    .showToast(
                                            WhiteBoardActivity.this,
                                            getString(R.string.string_net_error));
                        } else if (e instanceof SocketTimeoutException) {
                            AlertUtil
                                    .showToast(
                                            WhiteBoardActivity.this,
                                            getString(R.string.string_net_timeout));
                        } else {
                            AlertUtil.showToast(WhiteBoardActivity.this, "上传失败");
                        }
                        AlertUtil.hideProgressView(vpb, WhiteBoardActivity.this);
                    }
                });

            }
        });
    }

    /**
     * Drops the locks, turns the speakerphone off if it is on, and stops the media service started
     * in initRoom.
     */
    private void release() {
        unKeepWakeUp();
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am.isSpeakerphoneOn()) {
            am.setSpeakerphoneOn(false);
        }

        stopService(new Intent(this, MediaService.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any pending countdown step before the activity goes away.
        mHandler.removeCallbacks(leaveTime);
        release();
    }

    /**
     * A single instance, reset before each start, so only the one Runnable is ever queued or
     * removed.
     */
    private TimeRun leaveTime = new TimeRun();

    /**
     * Each run shows the remaining seconds and reposts itself 1000 ms later. From 60 it shows 60
     * down to 1, and the next run, about 60 s after the start, sends END_TUTOR.
     */
    class TimeRun implements Runnable {
        int second = 0;

        @Override
        public void run() {
            if (second == 0) {
                mHandler.sendEmptyMessage(END_TUTOR);
            } else {
                serverInfo.setText(String.format(
                        getString(R.string.string_x_teacher_leave), second--));
                mHandler.postDelayed(leaveTime, 1000);
            }
        }

        public void reset() {
            second = leaveTimeCount;
        }
    }

    /**
     * The weak reference lets the activity be collected while messages or delayed Runnables are
     * still queued. Messages that arrive after that are dropped.
     */
    private static class MHandler extends Handler {
        private final WeakReference<WhiteBoardActivity> mActivity;

        public MHandler(WhiteBoardActivity activity) {
            mActivity = new WeakReference<WhiteBoardActivity>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            WhiteBoardActivity base = mActivity.get();
            if (base != null) {
                base.handleMessage(msg);
            }
        }
    }
}
