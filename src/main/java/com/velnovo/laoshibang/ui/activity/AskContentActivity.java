/*
 * Lets the user build a question from photos, an optional voice clip and a grade/subject choice,
 * upload the attachments, and then either open a teacher-selection screen or post the question
 * directly. onCreate decodes an incoming photo, initView wires the widgets, and loadLocalData
 * restores the last grade and subject from preferences. The visibility of the photo views and of
 * the voice delete icon records which attachments exist. selectTecher reads those views and starts
 * one upload per attachment, clearing the matching p1/p2/v1 flag. Each success callback adds an
 * attach to qaToken, sets its flag, and calls startSelectTeacher once all three flags are true.
 * Upload failures post to the handler, which closes the shared progress dialog.
 */
package com.velnovo.laoshibang.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnovo.laoshibang.Config;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.oss.OssCallBack;
import com.velnovo.laoshibang.component.oss.OssCenter;
import com.velnovo.laoshibang.component.oss.OssException;
import com.velnovo.laoshibang.component.oss.OssFile;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.Attach;
import com.velnovo.laoshibang.datastructure.Audio;
import com.velnovo.laoshibang.datastructure.Course;
import com.velnovo.laoshibang.datastructure.Grade;
import com.velnovo.laoshibang.datastructure.ImageInfo;
import com.velnovo.laoshibang.datastructure.QaToken;
import com.velnovo.laoshibang.datastructure.Recorder;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.GradeParser;
import com.velnovo.laoshibang.ui.activity.adapter.GradeFilterAdapter;
import com.velnovo.laoshibang.ui.activity.adapter.SubjectFilterAdapter;
import com.velnovo.laoshibang.ui.activity.fragment.Grade2SubjectFragment;
import com.velnovo.laoshibang.ui.widget.recoder.AudioRecorderButton;
import com.velnovo.laoshibang.ui.widget.recoder.MediaManager;
import com.velnovo.laoshibang.util.DensityUtil;
import com.velnovo.laoshibang.util.DrawableUitls;
import com.mj.ahttp.HTTPException;
import com.mj.ahttp.HTTPListener;
import com.mj.ahttp.RequestParameter;
import com.umeng.analytics.MobclickAgent;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传问题界面
 *
 */
public class AskContentActivity extends BaseActivity implements View.OnClickListener {

    public static final String PRE_NAME = "askActivity_pref";           // 用来保存用户上次保存的GS
    ImageView iv_ask_conten_add, iv_ask_content1, iv_ask_content2;
    ViewGroup.LayoutParams layoutParams1;
    private ImageView iv_askcontent_delete;
    private GridView gv_grade, gv_subject;
    private int width, height;
    private View vPopupWindow, pb_loading, lamp;
    private PopupWindow pw;
    private LinearLayout foldContent, ll_ask_content_voice, ll_ask_picandvoice;
    private Button btn_ask_subject_complete;
    /**
     * Receives the Base64 string that DrawableUitls.imgToBase64 returns for the current photo; the
     * same call fills mImageinfo with the decoded bitmap.
     */
    private String imageData = "";// 提交过去的图片数据
    private String bmpPath = null; // 保存图片的路径
    private ImageInfo mImageinfo = null;// 图片的信息
    /**
     * Which photo slot the delete/retake popup acts on: 1 or 2 is set by the photo clicks, and
     * delete resets it to 0, which leaves the popup preview empty and makes retake send no flag.
     */
    private int popFlag = 0;
    /**
     * Public DCIM directory; the photo slots are saved here and later read back as pathSave +
     * "/s1.jpg" and "/s2.jpg" for the popup preview and the uploads.
     */
    String pathSave = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM).toString(); // 图片保存的路径
    private TextView tv_askcontent_voice_time;
    private ImageView iv_askcontent_voice;
    /**
     * Latest recording, replaced on each finished recording; playback, the audio upload and
     * createVoiceAttach all read its path, and it stays null until the first recording finishes.
     */
    private Recorder r;
    private AudioRecorderButton iv_speek;
    private SubjectFilterAdapter subjectAdapter;
    private GradeFilterAdapter menuAdapter;
    /**
     * Set by the two ask buttons before uploading; startSelectTeacher branches on it, and the
     * initial 0 matches neither branch.
     */
    int flagLimit = 0; // 1表示在线在答，2表示上限当面答
    private TextView gcTV; // 年级 科目 view
    /**
     * Grade-to-courses map from the last successful grade fetch; its key order fixes the order of
     * the grade list, and the first key's courses fill the subject grid initially.
     */
    private Map<Grade, List<Course>> grades;// 年级--学科Map
    /**
     * Allocated in onCreate before anything reads it; it accumulates grade, course, content and
     * uploaded attachments and is sent whole to the teacher screen or unpacked by postCommitQa.
     */
    private QaToken qaToken; // 保留好的提问相关元素

    /**
     * Built by popGrade2Subject1 and then used by loadGrade, so loadGrade must not run before that
     * assignment.
     */
    private RequestParameter rp;
    /**
     * View showing the playback animation; whenever playback stops or is replaced, its background
     * is set back to the static v_anim3 frame.
     */
    private View animView;
    // 判断是否图片和语音都上传完毕的标志
    private boolean p1 = true, p2 = true, v1 = true;
    // 弹出图片处理中小窗
    private ProgressDialog pbDialog1 = null;

    // 上传失败时关闭对话框并提示
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // what 1 is an image upload failure and 2 an audio failure; both close the dialog and
            // show a toast. The upload callbacks post here instead of touching the dialog
            // directly, so this runs on the thread that created the handler with the activity.
            switch (msg.what) {
                case 1:
                    dismissDLgFail();
                    if (getBaseContext() != null) {
                        Toast.makeText(AskContentActivity.this, "图片处理失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    dismissDLgFail();
                    if (getBaseContext() != null) {
                        Toast.makeText(AskContentActivity.this, "音频处理失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            super.handleMessage(msg);
        }

    };

    @Override
    protected PageInfo trackPage() {
        // Page title and path reported by the base class tracker for this screen.
        return new PageInfo("提问内容", "/AskContentActivity");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_content);
        // Allocated first, because loadLocalData and the listeners set in initView all write into
        // it.
        qaToken = QaToken.allocate();
        // 如果不是声音的上传
        if (getIntent().getIntExtra("flag", 0) != 4) {
            // 主要是获得bitmap和imageinfo里的信息
            bmpPath = getIntent().getExtras().getString("path");
            // Flag 4 marks a voice-only start with no photo path; otherwise imgToBase64 decodes
            // the passed path into mImageinfo, which the runnable posted in initView displays once
            // layout is done.
            mImageinfo = new ImageInfo();
            imageData = DrawableUitls.imgToBase64(bmpPath, mImageinfo);
        }
        // initView must precede loadLocalData, which writes the restored grade/subject into gcTV,
        // a view that initView looks up.
        initView();
        // 加载左上角gs数据
        loadLocalData();

    }

    /**
     * Configures the title bar, finds every widget and attaches the photo, voice and ask-button
     * listeners; the first photo is shown only after layout, via a posted runnable.
     */
    private void initView() {
        setMenuVisibility(View.VISIBLE);
        getMenu().setTitle("提问");
        getMenu().getMenu_right_btn().setVisibility(View.INVISIBLE);
        setMenuLeftImageResource(-1);
        setMenuLeftText("取消");
        // The left "cancel" text button gets 15dp of horizontal padding, converted to pixels for
        // this screen's density.
        btLeft.setPadding(DensityUtil.dip2px(this, 15), 0, DensityUtil.dip2px(this, 15), 0);

        setMenuLeftClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        iv_ask_content1 = (ImageView) findViewById(R.id.iv_ask_content1);
        iv_ask_content2 = (ImageView) findViewById(R.id.iv_ask_content2);
        iv_ask_conten_add = (ImageView) findViewById(R.id.iv_ask_conten_add);
        iv_ask_content1.setOnClickListener(this);
        iv_ask_content2.setOnClickListener(this);
        iv_ask_conten_add.setOnClickListener(this);

        // 隐藏pic2的bitmap
        iv_ask_content2.setImageBitmap(null);
        // 设置控件的长宽(和添加图片的viewlayout相同)
        layoutParams1 = iv_ask_content1.getLayoutParams();

        // 得到给定控件的width height
        // 解决：1.onresume方法中就可以得到一个View的宽和高的方法
        // 2.在onCreate方法中,通过监听绘制过程，来获取View的宽和高  此处使用第二种
        iv_ask_conten_add.post(new Runnable() {

            @Override
            public void run() {
                // This runs after the first layout pass, so the add button has real dimensions;
                // both photo views share one LayoutParams object, sized to match it.
                width = iv_ask_conten_add.getWidth();
                height = iv_ask_conten_add.getHeight();
                layoutParams1.width = width;
                layoutParams1.height = height;
                iv_ask_content1.setLayoutParams(layoutParams1);
                iv_ask_content2.setLayoutParams(layoutParams1);
                //如果是录音，则不设置照片
                if (getIntent().getIntExtra("flag", 0) != 4) {
                    // Only in photo mode: displays the decoded bitmap in slot 1 and saves it as
                    // "s1" under pathSave, so the upload and the delete preview can read it from
                    // disk.
                    iv_ask_content1.setImageBitmap(mImageinfo.bitmapPhoto); // 设置图片
                    DrawableUitls.savePhotoToSDCard(mImageinfo.bitmapPhoto,
                            pathSave, "s1");
                    iv_ask_content1.setVisibility(View.VISIBLE);
                }
            }
        });

        // 获得年级／科目 组的view，并设置点击监听后 弹窗popGrade2Subject
        RelativeLayout rl_ask_grade2subject = (RelativeLayout) findViewById(R.id.rl_ask_grade2subject);
        rl_ask_grade2subject.setOnClickListener(this);
        // Voice widgets: iv_speek records, iv_askcontent_voice plays, and iv_askcontent_delete
        // both removes the clip and, while visible, marks that a clip exists.
        ll_ask_content_voice = (LinearLayout) findViewById(R.id.ll_ask_content_voice);
        ll_ask_picandvoice = (LinearLayout) findViewById(R.id.ll_ask_picandvoice);
        iv_speek = (AudioRecorderButton) findViewById(R.id.iv_speek);
        iv_askcontent_voice = (ImageView) findViewById(R.id.iv_askcontent_voice);
        iv_askcontent_delete = (ImageView) findViewById(R.id.iv_askcontent_delete);
        tv_askcontent_voice_time = (TextView) findViewById(R.id.tv_askcontent_voice_time);
        // 点击播放音频
        iv_askcontent_voice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A visible delete icon means onFinish has run, so r is non-null here; taps before
                // any recording do nothing.
                if (iv_askcontent_delete.getVisibility() == View.VISIBLE) {
                    // Resets a previous animation view to its static frame before a new playback
                    // starts, so two animations never run at once.
                    if (animView != null) {
                        animView.setBackgroundResource(R.drawable.v_anim3);
                        animView = null;
                    }

                    animView = findViewById(R.id.iv_askcontent_voice_anim);
                    animView.setVisibility(View.VISIBLE);
                    animView.setBackgroundResource(R.drawable.play_anim);
                    AnimationDrawable anim = (AnimationDrawable) animView.getBackground();
                    anim.start();
                    // On completion the animation returns to the static v_anim3 frame but stays
                    // visible, since the clip still exists.
                    MediaManager.playSound(r.filePath,
                            new MediaPlayer.OnCompletionListener() {

                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    animView.setBackgroundResource(R.drawable.v_anim3);
                                    animView.setVisibility(View.VISIBLE);
                                }

                            });

                }
            }

        });
        // 点击删除语音
        iv_askcontent_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 停止播放
                MediaManager.pause();
                // Stops and releases the player before clearing the clip, so a deleted recording
                // cannot keep playing.
                MediaManager.release();
                if (animView != null) {
                    animView.setBackgroundResource(R.drawable.v_anim3);
                    animView.setVisibility(View.INVISIBLE);
                    animView = null;
                }

                iv_askcontent_voice.setBackground(getResources().getDrawable(R.drawable.voice_no));
                iv_askcontent_delete.setVisibility(View.INVISIBLE);
                tv_askcontent_voice_time.setText("");
                tv_askcontent_voice_time.setVisibility(View.INVISIBLE);
                // Recording is allowed again, and the voice icon and duration label go back to
                // their empty state.
                iv_speek.setEnabled(true);
                iv_speek.setBackgroundResource(R.drawable.icon_ask_voice);
                // an earlier submission's uploaded voice is not sent again
                qaToken.removeAttach("3");

            }

        });

        iv_speek.setAudioFinishRecorderListener(new AudioRecorderButton.AudioFinishRecorderListener() {
            @Override
            public void onFinish(float seconds, String filePath) {
                // Called when a recording ends; the new Recorder replaces any earlier clip, and
                // the delete icon becomes visible, which selectTecher later reads as "upload
                // audio".
                r = new Recorder(seconds, filePath);// 把音频文件和音频时间封装成一个对象
                Log.e("filepath", "file:" + filePath);
                iv_askcontent_voice.setBackground(getResources().getDrawable(R.drawable.voice_has1));
                iv_askcontent_delete.setVisibility(View.VISIBLE);
                tv_askcontent_voice_time.setVisibility(View.VISIBLE);
                // Duration is shown with two decimals and a double-quote mark, e.g. 3.456 seconds
                // becomes 3.46''.
                String newSecd = String.format("%.2f''", seconds);
                tv_askcontent_voice_time.setText(newSecd);
                animView = findViewById(R.id.iv_askcontent_voice_anim);
                animView.setVisibility(View.VISIBLE);
            }

        });

        // Both ask buttons route through onClick, which sets flagLimit and then calls
        // selectTecher.
        Button btn_ask_teacher = (Button) findViewById(R.id.btn_ask_teacher);
        Button btn_ask_limit = (Button) findViewById(R.id.btn_ask_limit);
        btn_ask_teacher.setOnClickListener(this);
        btn_ask_limit.setOnClickListener(this);

        gcTV = (TextView) findViewById(R.id.tv_gc);// 年级／科目 组的view

    }

    // 显示图片回调之后
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 100 is the camera screen. Returned flag 2 with result 2 fills slot 2, and flag 3
        // with result 1 fills slot 1; both hide the add button. Any other combination also fills
        // slot 1, then hides the add button only if slot 2 already shows a photo, otherwise it
        // hides slot 2 and shows the add button.
        if (requestCode == 100) {// 确认抠底照后返回code～！
            Log.e("resultCode", requestCode + "w");
            // The camera screen returned without data, so the current photos and bmpPath are kept
            // unchanged.
            if (data == null) {
                return;
            }
            bmpPath = data.getExtras().getString("path");
            mImageinfo = new ImageInfo();
            imageData = DrawableUitls.imgToBase64(bmpPath, mImageinfo);
            // 如果id为2，resultCode应该为2
            if (data.getIntExtra("flag", 0) == 2 && resultCode == 2) {
                Log.e("resultCode", requestCode + "ww");
                Log.e("path1", bmpPath);

                iv_ask_content2.setImageBitmap(mImageinfo.bitmapPhoto);
                DrawableUitls.savePhotoToSDCard(mImageinfo.bitmapPhoto,
                        pathSave, "s2");
                iv_ask_content2.setVisibility(View.VISIBLE);
                iv_ask_conten_add.setVisibility(View.GONE);
            } else if (data.getIntExtra("flag", 0) == 3 && resultCode == 1) {
                Log.e("resultCode", requestCode + "www");
                iv_ask_content1.setImageBitmap(mImageinfo.bitmapPhoto);
                DrawableUitls.savePhotoToSDCard(mImageinfo.bitmapPhoto,
                        pathSave, "s1");
                iv_ask_content1.setVisibility(View.VISIBLE);
                iv_ask_conten_add.setVisibility(View.GONE);
            } else {
                Log.e("resultCode", requestCode + "wwww");
                iv_ask_content1.setImageBitmap(mImageinfo.bitmapPhoto);
                DrawableUitls.savePhotoToSDCard(mImageinfo.bitmapPhoto,
                        pathSave, "s1");
                iv_ask_content1.setVisibility(View.VISIBLE);
                if (iv_ask_content2.getVisibility() == View.VISIBLE) {
                    iv_ask_conten_add.setVisibility(View.INVISIBLE);
                } else {
                    iv_ask_content2.setVisibility(View.GONE);
                    iv_ask_conten_add.setVisibility(View.VISIBLE);
                }
            }
        }
        // Request 886 is the teacher-selection screen; result 88 closes this screen as well,
        // through onBackPressed.
        if (requestCode == 886 && 88 == resultCode) {
            this.onBackPressed();
        }
    }

    /**
     * Shows a full-screen focusable popup that previews the saved file for popFlag; its retake and
     * delete rows are handled in onClick using the same popFlag.
     */
    private void popDeletePhoto() {
        // 获得该Activity里面的layout
        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 添加布局
        vPopupWindow = mLayoutInflater.inflate(R.layout.pop_ask_photo_delete,
                null, false);
        // 生成弹窗布局
        pw = new PopupWindow(vPopupWindow, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT, true);
        // 弹窗动画
        pw.setAnimationStyle(R.style.pop_window_delete_ask);
        // 获得删除弹窗以后的布局
        RelativeLayout rl_ask_try = (RelativeLayout) vPopupWindow.findViewById(R.id.rl_ask_try);
        RelativeLayout rl_ask_delete = (RelativeLayout) vPopupWindow.findViewById(R.id.rl_ask_delete);
        ImageView iv_ask_delete_core = (ImageView) vPopupWindow.findViewById(R.id.iv_ask_delete_core);

        rl_ask_try.setOnClickListener(this);// 重拍按钮的点击监听
        rl_ask_delete.setOnClickListener(this);// 删除按钮的监听

        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
            }
        });
        // 获得要抠底的图像
        if (1 == popFlag) {

            // The preview is read from the saved file on disk rather than from the ImageView.
            Log.e("save1", "save_s1_photo");
            iv_ask_delete_core.setImageBitmap(DrawableUitls.readBitmap(pathSave
                    + "/s1.jpg"));
        } else if (2 == popFlag) {

            Log.e("save2", "save_s2_photo");
            iv_ask_delete_core.setImageBitmap(DrawableUitls.readBitmap(pathSave
                    + "/s2.jpg"));
        }
        // 点击外面区域不消失
        pw.setOutsideTouchable(false);
        // 设置聚焦
        pw.setFocusable(true);
        // 设置空背景
        pw.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        // Anchored at the centre of the root content layout; together with focusable and
        // non-outside-touchable, the popup takes all touches until one of its rows dismisses it.
        pw.showAtLocation(
                (LinearLayout) findViewById(R.id.ll_ask_content),
                Gravity.CENTER, 0, 0);

    }

    // 控件的点击监听
    @Override
    public void onClick(View v) {
        // Single click handler for the photo slots, add button, ask buttons, grade/subject row and
        // the two rows of the delete popup.
        switch (v.getId()) {

            // 显示年级学科对话框
            case R.id.rl_ask_grade2subject:
                popGrade2Subject1();
                break;
            // 点击图片1
            case R.id.iv_ask_content1:
                if (iv_ask_content1 != null) {
                    popFlag = 1;
                    Log.e("popflag", popFlag + "ww1");
                    popDeletePhoto();
                }
                break;
            // 点击图片2
            case R.id.iv_ask_content2:
                if (iv_ask_content2 != null) {
                    popFlag = 2;
                    Log.e("popflag", popFlag + "ww2");
                    popDeletePhoto();
                }
                break;
            // 点击添加图片
            case R.id.iv_ask_conten_add:

                // The flag tells the camera which slot is free: none shown gives 1, only slot 1
                // shown gives 2, only slot 2 shown gives 3. The result handler mirrors this,
                // placing flag 2 into slot 2 and flag 3 into slot 1; if both slots show, no flag
                // is added.
                Intent intent = new Intent(this, AskCameraActivity.class);
                // 根据已有图片的位置传flag
                if (iv_ask_content1.getVisibility() == View.GONE
                        && iv_ask_content2.getVisibility() == View.GONE) {
                    intent.putExtra("flag", 1);
                } else if (iv_ask_content1.getVisibility() == View.VISIBLE
                        && iv_ask_content2.getVisibility() == View.GONE) {
                    intent.putExtra("flag", 2);
                } else if (iv_ask_content1.getVisibility() == View.GONE
                        && iv_ask_content2.getVisibility() == View.VISIBLE) {
                    intent.putExtra("flag", 3);
                }
                startActivityForResult(intent, 100);
                break;

            case R.id.btn_ask_teacher:
                // An analytics event is logged before the mode is chosen; flagLimit decides what
                // happens after the uploads finish.
                MobclickAgent.onEvent(this, "1002");
                flagLimit = 1;// 在线在答
                selectTecher();
                break;
            case R.id.btn_ask_limit:
                MobclickAgent.onEvent(this, "1003");
                flagLimit = 2;// 上限当面答
                selectTecher();
                break;

            // Retake closes the popup, stops any playback and reopens the camera with the slot
            // number as flag, so onActivityResult can put the new photo back in that slot.
            case R.id.rl_ask_try:
                if (pw.isShowing()) {
                    pw.dismiss();
                }
                if (MediaManager.isPlay()) {
                    MediaManager.pause();
                    MediaManager.release();
                    if (animView != null) {
                        animView.setBackgroundResource(R.drawable.v_anim3);
                    }
                }

                Intent intent2 = new Intent(this, AskCameraActivity.class);
                if (1 == popFlag) {
                    intent2.putExtra("flag", 1);
                } else if (2 == popFlag) {
                    intent2.putExtra("flag", 2);
                }
                startActivityForResult(intent2, 100);
                break;
            case R.id.rl_ask_delete:
                if (pw.isShowing()) {
                    pw.dismiss();
                }
                // Deleting a slot hides it and removes the attach with that slot's fixed id, so a
                // photo uploaded earlier for that slot is not resubmitted.
                if (1 == popFlag) {
                    iv_ask_content1.setImageBitmap(null);
                    iv_ask_content1.setVisibility(View.GONE);
                    iv_ask_conten_add.setVisibility(View.VISIBLE);
                    qaToken.removeAttach("1");
                } else if (2 == popFlag) {
                    iv_ask_content2.setImageBitmap(null);
                    iv_ask_content2.setVisibility(View.GONE);
                    iv_ask_conten_add.setVisibility(View.VISIBLE);
                    qaToken.removeAttach("2");
                }
                // Reset so that a later retake or delete without a new photo tap acts on no slot.
                popFlag = 0;
                break;

        }

    }

    /**
     * Stops playback, requires a non-empty grade and subject name and at least one visible photo,
     * then starts one upload per present attachment; the last successful callback continues to
     * startSelectTeacher.
     */
    private void selectTecher() {
        // 停止播放
        if (MediaManager.isPlay()) {
            MediaManager.pause();
            MediaManager.release();
            if (animView != null) {
                animView.setBackgroundResource(R.drawable.v_anim3);
            }
        }
        // 年级或科目被清除后可能为空
        String gName = qaToken != null && qaToken.getGrade() != null ? qaToken.getGrade().getName() : null;
        String sName = qaToken != null && qaToken.getCourse() != null ? qaToken.getCourse().getName() : null;
        // 如果这几个都有东西有则提交服务器
        if (qaToken != null && !TextUtils.isEmpty(gName) && !TextUtils.isEmpty(sName)) {
            // Voice alone is not enough: at least one photo must be visible, otherwise only a
            // toast is shown and nothing is uploaded.
            if (isHasContent1()) {
                // 如果图片存在就上传到OSS,p1,p2为true执行select teahcer activity
                if (iv_ask_content1.getVisibility() == View.VISIBLE) {
                    // Each flag is cleared just before its upload and set true when that
                    // attachment is absent, so the shared completion check counts only the uploads
                    // actually started.
                    p1 = false;
                    postpic2Oss1(pathSave + "/s1.jpg", 1);
                } else {
                    p1 = true;
                }
                if (iv_ask_content2.getVisibility() == View.VISIBLE) {
                    p2 = false;
                    postpic2Oss1(pathSave + "/s2.jpg", 2);
                } else {
                    p2 = true;
                }
                // A visible delete icon means a recording exists in r, so its file is uploaded as
                // well.
                if (iv_askcontent_delete.getVisibility() == View.VISIBLE) {
                    v1 = false;
                    postAmr2Oss1();
                } else {
                    v1 = true;
                }
            } else {
                Toast.makeText(this, "请拍照后答疑", Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(this, "请选择学段", Toast.LENGTH_SHORT).show();
        }

    }
    // 如果点击执行一次，就创建一个diolog,在onSUCCESS执行后diolog消失

    /**
     * 显示Dialog
     */
    public void showDilog() {
        // Safe to call once per upload: the dialog is built only if missing and shown only if not
        // already showing, so concurrent uploads share one dialog.
        if (pbDialog1 == null) {
            pbDialog1 = new ProgressDialog(this);
            pbDialog1.setMessage("正在上传...");
            pbDialog1.setCancelable(false);
        }
        if (!pbDialog1.isShowing()) {
            pbDialog1.show();
        }
    }


    /**
     * Uploads the recorded file as AMR under a key from OssCenter; on success it adds an Audio
     * attach with id 3, sets v1, and moves on if both photo flags are also true; on failure it
     * posts message 2.
     */
    public void postAmr2Oss1() {
        showDilog();  //显示diolog
        final OssFile ossFile = new OssFile();
        ossFile.setSrc(r.filePath);  //OSS文件的路劲
        ossFile.setType(OssFile.Type.audio_amr);  //OSS文件的类型
        ossFile.setKey(OssCenter.instance(this).getQaBucketKey(ossFile));
        OssCenter.instance(this).resumableUpload(ossFile, new OssCallBack() {
            @Override
            public void onSuccess(String objectKey, String url) {
                if (Config.isDebug) {
                    Log.e("url:", "amr url:" + url);
                }

                //创建attach对象
                Audio voiceAudio = createVoiceAttach(url, (long) r.time);
                qaToken.addAttach(voiceAudio);

                // 音频上传成功
                v1 = true;
                // 如果音频，图片都已经上传，dismiss diolog
                if (p1 && p2 && v1) {
                    // 执行选择老师的页面
                    startSelectTeacher();
                }
            }

            @Override
            public void onProgress(String objectKey, int byteCount, int totalSize) {
                if (Config.isDebug) {
                    Log.e("progress", "upload" + byteCount + "/" + totalSize);
                }
            }

            @Override
            public void onFailure(String objectKey, OssException ossException) {
                if (Config.isDebug) {
                    Log.e("exception", "fail:" + ossException.toString());
                }
                // 音频上传失败 弹出dismissdiolog
                Message m = new Message();
                // Failure only closes the dialog and shows a toast; v1 stays false, so a late
                // photo success from this round cannot start the next step.
                m.what = 2;
                handler.sendMessage(m);
            }
        });
    }

    /**
     * Uploads one saved photo as JPEG; pp is the slot, 1 or 2, and decides which attach id is
     * built and which flag is set on success.
     */
    public void postpic2Oss1(String path, final int pp) {
        showDilog(); // 显示diolog
        final OssFile ossFile = new OssFile();
        ossFile.setSrc(path);
        ossFile.setType(OssFile.Type.image_jpg);
        ossFile.setKey(OssCenter.instance(this).getQaBucketKey(ossFile));  //OSS文件的key
        OssCenter.instance(this).resumableUpload(ossFile, new OssCallBack() {
            @Override
            public void onSuccess(String objectKey, String url) {
                if (Config.isDebug) {
                    Log.e("url:", "picture url:" + url);
                }
                //创建attatch对象
                // addToQaToken
                Attach picAttach = createPicAttach(pp, url);
                // Added under the slot id, which lets the slot's attach be replaced by a re-upload
                // or removed on delete.
                qaToken.addAttach(picAttach);
                // 图片上传成功
                if (pp == 1) {
                    p1 = true;
                } else {
                    p2 = true;
                }

                // 如果音频，图片都已经上传，dismiss diolog
                if (p1 && p2 && v1) {
                    // 执行选择老师的页面
                    startSelectTeacher();

                }
            }

            @Override
            public void onProgress(String objectKey, int byteCount, int totalSize) {
                if (Config.isDebug) {
                    Log.e("progress", "upload" + byteCount + "/" + totalSize);
                }
            }

            @Override
            public void onFailure(String objectKey, OssException ossException) {
                if (Config.isDebug) {
                    Log.e("exception", "fail:" + ossException.toString());
                }
                // 图片上传失败 弹出dismissdiolog
                Message m = new Message();
                m.what = 1;
                handler.sendMessage(m);
            }
        });


    }

    /**
     * Attach ids are fixed per slot (photo 1 gets "1", photo 2 gets "2", voice gets "3") and the
     * local path points at the saved file; any other p leaves id and local path unset.
     */
    private Attach createPicAttach(int p, String netPath) {
        Attach picAttach = new Attach();
        picAttach.setType(Attach.Type.image);
        picAttach.setNetPath(netPath);
        //为了覆盖照片，照片1=》id=1,照片2=》id=2，-----语音id=3
        if (p == 1) {
            picAttach.setId("1");
            picAttach.setLocalPath(pathSave + "/s1.jpg");
        } else if (p == 2) {
            picAttach.setId("2");
            picAttach.setLocalPath(pathSave + "/s2.jpg");
        }
        return picAttach;
    }

    /**
     * Builds the voice attach with fixed id "3", the recording path from r and the duration in
     * whole seconds passed by the caller.
     */
    private Audio createVoiceAttach(String netPath, long l) {
        Audio voiceAttach = new Audio();
        voiceAttach.setType(Attach.Type.audio);
        voiceAttach.setNetPath(netPath);
        voiceAttach.setId("3");// ID=3
        voiceAttach.setLocalPath(r.filePath);
        voiceAttach.setDuration(l);
        return voiceAttach;
    }

    // 上传遇到错误时关闭对话框
    private void dismissDLgFail() {
        // Closes and drops the shared dialog after a failed upload, so the next showDilog creates
        // a new one.
        if (pbDialog1 != null && pbDialog1.isShowing()) {
            pbDialog1.dismiss();
            pbDialog1 = null;
        }
    }

    /**
     * Dismisses only when all three flags are true; pbDialog1 must then be non-null, or dismiss
     * would throw.
     */
    private void dismissDLg() {
        if (p1 && p2 && v1) {
            pbDialog1.dismiss();
            pbDialog1 = null;
        }
    }

    /**
     * Runs once all uploads succeed; it relies on showDilog having created the dialog, which each
     * upload does first. flagLimit 1 opens the teacher screen with request 886, and flagLimit 2
     * posts the question directly.
     */
    private void startSelectTeacher() {
        pbDialog1.dismiss();
        pbDialog1 = null;

        if (1 == flagLimit) {// 在线在答
            Intent intent = new Intent(this, AskOnlineSelectTeacher.class);
            // The whole token, attachments included, travels as an intent extra, so QaToken must
            // be a type putExtra accepts.
            intent.putExtra("QA_TOKEN", qaToken);
            Log.e("qatoken", qaToken.toString());
            startActivityForResult(intent, 886);
        } else if (2 == flagLimit) { // ==》我的提问列表接口

            postCommitQa();
        }

    }

    // 提交问题
    private void postCommitQa() {
        // 我的提问(提交) 接口
        RequestParameter rp = RequestParameter.build("http://api.example/question");

        // Grade and course are non-null here because selectTecher checked their names before any
        // upload started.
        rp.put("grade", qaToken.getGrade().getType());
        rp.put("subject", qaToken.getCourse().getType());
        // The answer type is sent as the string form of the offline question constant.
        rp.put("answerType", "" + QaToken.QaType.QUESTION_OFFLINE);

        Log.e("gands", qaToken.getGrade().getType() + ":" + qaToken.getCourse().getType() + ":"
                + QaToken.QaType.QUESTION_OFFLINE);
        // 提交附件信息（两个图片一个音频最多）
        int size = qaToken.getImages().size();
        // Only one or two images are mapped to questionPhoto and questionPhoto2; any other count
        // sends no photo field.
        if (size == 1) {
            rp.put("questionPhoto", qaToken.getImages().get(0).getNetPath());
        } else if (size == 2) {
            rp.put("questionPhoto", qaToken.getImages().get(0).getNetPath());
            rp.put("questionPhoto2", qaToken.getImages().get(1).getNetPath());
            Log.e("q1", qaToken.getImages().get(0).getNetPath() + ":"
                    + qaToken.getImages().get(1).getNetPath());
        }

        // 如果有语音
        Audio audio = qaToken.getAudio();

        // Voice fields are sent only when the token holds an Audio attach, i.e. when the audio
        // upload succeeded.
        if (audio != null) {
            rp.put("questionSoundRecord", audio.getNetPath());
            rp.put("questionSoundSeconds", "" + audio.getDuration());
            Log.e("v1", audio.getNetPath() + ":" + audio.getDuration());
        }

        String content = qaToken.getContent();

        // Content is optional; onRestart may set it to an empty string, which is still sent
        // because only null is skipped.
        if (content != null) {
            rp.put("content", content);
            Log.e("content", content + "ww");
        }
        // 提交
        NetCenter.Instance(this).post(rp, new HTTPListener() {

            @Override
            public void preRequest(RequestParameter requestParameter) {

            }

            @Override
            public void success(RequestParameter requestParameter, String response) {
                Log.e("commit", response);

                // The callback only posts codes to the base class mHandler; the toast and finish
                // happen in handleMessage below.
                mHandler.sendEmptyMessage(272);
            }

            @Override
            public void failure(RequestParameter requestParameter, Exception e) {
                Log.e("commit e", e.toString());

                Message message = new Message();
                // The exception travels in msg.obj so handleMessage can read the server's error
                // body from its message.
                message.what = 273;
                message.obj = e;
                mHandler.sendMessage(message);

            }

            @Override
            public void cancel(RequestParameter requestParameter) {

            }

            @Override
            public void retry(RequestParameter requestParameter, int count, Exception e) {

            }

            @Override
            public void upBufferd(RequestParameter requestParameter, long up, long total) {

            }

            @Override
            public void downBufferd(RequestParameter requestParameter, long down, long total) {

            }
        });
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);

        // 272 reports success and closes the screen. 273 parses the exception message as JSON:
        // e.g. a message of {"status":500,"message":"x"} shows "x", while status 0 or 200, or an
        // empty message field, shows nothing. A null message is treated as empty text, and any
        // text that is not valid JSON lands in the catch with a generic toast.
        switch (msg.what) {

            case 272:
                Toast.makeText(this, "问题提交成功", Toast.LENGTH_SHORT).show();
                finish();
                break;
            case 273:
                Exception e = (Exception) msg.obj;
                try {
                    JSONObject object = new JSONObject(e.getMessage() == null ? "" : e.getMessage());
                    int status = object.optInt("status");

                    if (status != 0 && status != 200) {
                        String message = object.optString("message");
                        if (!TextUtils.isEmpty(message)) {
                            Toast mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
                            mToast.show();
                        }
                    }

                } catch (JSONException je) {

                    Toast.makeText(this, "问题提交失败", Toast.LENGTH_SHORT).show();
                    je.printStackTrace();
                }
                break;
        }
    }

    // 判断是否有内容
    private boolean isHasContent() {
        // True when any photo slot or a recording is present, using the same visibility markers as
        // selectTecher.
        return iv_ask_content1.getVisibility() == View.VISIBLE
                || iv_ask_content2.getVisibility() == View.VISIBLE
                || iv_askcontent_delete.getVisibility() == View.VISIBLE;
    }

    // 必须要有图片
    private boolean isHasContent1() {
        // True when at least one photo slot is visible; selectTecher requires this before any
        // upload.
        return iv_ask_content1.getVisibility() == View.VISIBLE
                || iv_ask_content2.getVisibility() == View.VISIBLE;
    }

    // =============================保存最后一次选中的年级科目================================

    /**
     * 保存选择的年级，科目
     *
     * @param g
     * @param c
     */
    private void save2Local(Grade g, Course c) {
        {
            // Stores id, name and type for both grade and course; g and c must be non-null, and
            // commit writes synchronously before returning.
            SharedPreferences sf = getSharedPreferences(PRE_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = sf.edit();
            editor.putString("A_GI", g.getId())
                    .putString("A_GN", g.getName())
                    .putString("A_GT", g.getType())
                    .putString("A_CI", c.getId())
                    .putString("A_CN", c.getName())
                    .putString("A_CT", c.getType())
                    .commit();

        }
    }

    /**
     * 载入最后一次选择的年级科目
     */
    private void loadLocalData() {

        {// 获取上次退出时保存的年级科目
            // Resets CLEAR first so onRestart does not wipe the choice restored here. Missing keys
            // read as empty strings, so qaToken always gets non-null Grade and Course objects,
            // which may have empty fields.
            SharedPreferences sf = getSharedPreferences(PRE_NAME, MODE_PRIVATE);
            sf.edit().putBoolean("CLEAR", false).commit();
            String gi = sf.getString("A_GI", "");
            String gn = sf.getString("A_GN", "");
            String gt = sf.getString("A_GT", "");
            String ci = sf.getString("A_CI", "");
            String cn = sf.getString("A_CN", "");
            String ct = sf.getString("A_CT", "");

            // The label is updated only when both stored types are present; otherwise the empty
            // objects are set anyway, and selectTecher later rejects their empty names.
            if (!TextUtils.isEmpty(gt) && !TextUtils.isEmpty(ct)) {
                qaToken.setGrade(new Grade(gi, gn, gt));
                qaToken.setCourse(new Course(ci, cn, ct));
                gcTV.setText(gn + " " + cn);
            } else {
                qaToken.setGrade(new Grade(gi, gn, gt));
                qaToken.setCourse(new Course(ci, cn, ct));
            }

        }
    }

    @Override
    protected void onRestart() {
        // CLEAR标志为true时清除年级科目
        super.onRestart();
        // When CLEAR is true the flag is reset and the grade, course, content and label are wiped,
        // so selectTecher refuses to submit until a new grade/subject is chosen.
        SharedPreferences sf = getSharedPreferences(PRE_NAME, MODE_PRIVATE);
        if (sf.getBoolean("CLEAR", false)) {
            sf.edit().putBoolean("CLEAR", false).commit();

            this.qaToken.setGrade(null);
            this.qaToken.setCourse(null);
            this.qaToken.setContent("");
            gcTV.setText("年级科目");
        }

    }

    // 弹出选择年级 and 学科的alert
    private void popGrade2Subject() {
        // Fragment-based picker. It reuses a "choiceSubject" fragment if present, otherwise
        // creates one seeded with the current types and title, and disables the photo views and
        // the left button until onBackPressed re-enables them.
        int[] location = new int[2];
        location[0] = ll_ask_content_voice.getLeft();
        location[1] = ll_ask_content_voice.getTop()
                + ll_ask_picandvoice.getTop();
        Log.e("kuanhegao", ll_ask_content_voice.getLeft() + ":"
                + ll_ask_content_voice.getTop());
        // 兼容3.0以下
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Grade2SubjectFragment gsf = (Grade2SubjectFragment) fm.findFragmentByTag("choiceSubject");
        if (gsf == null) {
            // 取qa中已选中的年级,科目
            Grade g = qaToken.getGrade();
            Course c = qaToken.getCourse();
            String gK = null;
            String cK = null;
            String Ti = null;
            // The picker is preselected only when both grade and course are set; otherwise it gets
            // null keys and title.
            if (g != null && c != null) {
                gK = g.getType();
                cK = c.getType();
                Ti = g.getName() + " " + c.getName();
            }
            gsf = Grade2SubjectFragment.newInstance(location, gK, cK, Ti);
            gsf.registerListener(gradeListener);// 注册监听
            ft.add(R.id.fl_subject_fragment, gsf, "choiceSubject");//选择年级到fl_subject_fragment
        } else {
            ft.show(gsf);
            gsf.onResume();
        }

        iv_ask_conten_add.setEnabled(false);
        iv_ask_content1.setEnabled(false);
        iv_ask_content2.setEnabled(false);
        btLeft.setEnabled(false);
        ft.commit();
    }

    /**
     * Popup-based picker: builds the grade request, shows a full-screen popup, positions its white
     * panel over the voice area, then fetches the grade list with loadGrade.
     */
    private void popGrade2Subject1() {
        rp = RequestParameter.build("http://api.example/grades");
        // 通过该layout创建动态布局
        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 动态添加布局
        vPopupWindow = mLayoutInflater.inflate(R.layout.fragmet_grade_subject, null, false);
        // 生成一个弹窗布局
        pw = new PopupWindow(vPopupWindow, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, true);
        // 弹窗动画
        pw.setAnimationStyle(R.style.pop_window_ask_subject);

        pw.setOutsideTouchable(false);// 点击外面区域不消失
        // 设置聚焦
        pw.setFocusable(true);
        // 设置空背景
        pw.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));

        pw.showAtLocation((LinearLayout) findViewById(R.id.ll_ask_content), Gravity.CENTER, 0, 0);
        // 年级（上面点击的那一停留的点）
        lamp = vPopupWindow.findViewById(R.id.v_lamp);
        // 加载框
        pb_loading = vPopupWindow.findViewById(R.id.pb_loading);
        // 白色界面
        foldContent = (LinearLayout) vPopupWindow.findViewById(R.id.ll_lv_sp);
        // 完成按钮
        btn_ask_subject_complete = (Button) vPopupWindow.findViewById(R.id.btn_ask_subject_complete);
        // 完成按钮的点击事件
        btn_ask_subject_complete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The adapters exist only after a successful load, so pressing Done earlier just
                // closes the popup without changing the selection.
                if (menuAdapter == null || subjectAdapter == null) {
                    ;
                } else { // 确定上次选择的年级以及科目
                    Grade g = menuAdapter.getChecked();
                    Course c = subjectAdapter.getChecked();
                    gcTV.setText(g.getName() + " " + c.getName());
                    qaToken.setGrade(g);
                    qaToken.setCourse(c);
                    // 保存选择的年级，科目
                    save2Local(g, c);
                }

                if (pw.isShowing()) {
                    pw.dismiss();
                }
            }

        });
        // 获取你要放置的view的位置
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) foldContent.getLayoutParams();
        // The panel is placed at the voice row; the row's top is added to its container's top so
        // the offset is measured from the same origin as the container.
        lp.leftMargin = ll_ask_content_voice.getLeft();
        lp.topMargin = ll_ask_content_voice.getTop()
                + ll_ask_picandvoice.getTop();// 加上ll_lv_sp的top
        foldContent.setLayoutParams(lp);

        gv_grade = (GridView) vPopupWindow.findViewById(R.id.gv_grade);
        gv_subject = (GridView) vPopupWindow.findViewById(R.id.gv_subject);

        loadGrade(); // 加载年级list
    }

    // --------------------------------加载各个年级的科目--------------------------------//
    private void loadGrade() {
        // GET with the request built in popGrade2Subject1; the response is parsed into a
        // grade-to-courses map, the loading spinner covers the request, and success fills both
        // grids.
        NetCenter.Instance(this).get(rp, new ResponseHandler<Map<Grade, List<Course>>>(this) {
            @Override
            public Map<Grade, List<Course>> parser(String response) throws Exception {
                Log.e("response:", response);
                return new GradeParser().parse(response);
            }

            @Override
            public void onPreRequest(RequestParameter requestParameter) {
                try {
                    // Each UI update in the callbacks is wrapped in try/catch, so an exception
                    // there is only printed.
                    pb_loading.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(RequestParameter requestParameter,
                    Map<Grade, List<Course>> response) {
                try {
                    pb_loading.setVisibility(View.GONE);
                    foldContent.setVisibility(View.VISIBLE);
                    // On success the spinner hides and the panel shows; both grids are filled only
                    // for a non-null map.
                    grades = response;
                    if (grades != null) {
                        menuAdapter = new GradeFilterAdapter(getBaseContext());
                        subjectAdapter = new SubjectFilterAdapter(getBaseContext());
                        menuAdapter.setData(new ArrayList<Grade>(grades.keySet()));
                        // The subject grid starts with the first grade's courses; for an empty map
                        // the lookup key is null.
                        subjectAdapter.setData(grades.get(grades.keySet().isEmpty() ? null : grades.keySet().iterator().next())); // 设置sub第一组的数据
                        gv_grade.setAdapter(menuAdapter); // 设置年级对应的adapter
                        // 设置年级列表的点击监听事件
                        gv_grade.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                // Picking a grade marks it and swaps the subject grid to that
                                // grade's courses.
                                menuAdapter.checked(i);
                                subjectAdapter.setData(grades.get((Grade) adapterView.getItemAtPosition(i)));
                                subjectAdapter.notifyDataSetChanged();
                                menuAdapter.notifyDataSetChanged();
                            }

                        });
                        gv_subject.setAdapter(subjectAdapter);
                        gv_subject.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                subjectAdapter.checked(i);
                                subjectAdapter.notifyDataSetChanged();

                            }
                        });
                        // 先填写独立的选择结果
                        String gType = qaToken.getGrade().getType();
                        // Reads the saved grade and course types to restore the earlier choice in
                        // both grids.
                        String sType = qaToken.getCourse().getType();
                        Log.e("type", gType + ":" + sType);

                        // Restores only when both stored types are non-empty. checked(type) marks
                        // the item and returns its position for setSelection, and the subject list
                        // is reloaded for the checked grade before its course is marked.
                        if (qaToken != null
                                && !"".equals(qaToken.getGrade().getType())
                                && !"".equals(qaToken.getCourse().getType())) {
                            gv_grade.setSelection(menuAdapter.checked(gType)); // 设置选择的年级
                            menuAdapter.notifyDataSetChanged();
                            subjectAdapter.setData(grades.get(menuAdapter.getChecked()));
                            gv_subject.setSelection(subjectAdapter.checked(sType)); //  设置选择的学科
                            subjectAdapter.notifyDataSetChanged();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostRequest(RequestParameter requestParameter) {
                try {
                    pb_loading.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(RequestParameter requestParameter, Exception e) {
                // No host or refused connection and socket timeouts show a toast and close the
                // popup; an HTTP 401 is ignored here; all other errors go to the base class
                // failureWithoutSystemException.
                if (e instanceof UnknownHostException
                        || e instanceof HttpHostConnectException) { // 没有网络
                    Toast.makeText(AskContentActivity.this,
                            getString(R.string.string_net_error),
                            Toast.LENGTH_SHORT).show();
                    // 关闭弹窗
                    if (pw.isShowing()) {
                        pw.dismiss();
                    }
                } else if (e instanceof SocketTimeoutException) { // 连接超时

                    Toast.makeText(AskContentActivity.this,
                            getString(R.string.string_net_timeout),
                            Toast.LENGTH_SHORT).show();
                    // 关闭弹窗
                    if (pw.isShowing()) {
                        pw.dismiss();
                    }
                } else if (e instanceof HTTPException) {
                    // 登陆状态
                    if (((HTTPException) e).getCode() == 401) {
                        // 登陆过期时不处理
                    } else {
                        failureWithoutSystemException(requestParameter, e);
                    }

                } else {
                    failureWithoutSystemException(requestParameter, e);
                }
            }
        });

    }

    // ---------------------------------年级frag点击事件------------------------------//
    private Grade2SubjectFragment.GradeChoice gradeListener = new Grade2SubjectFragment.GradeChoice() {
        // Callback from the fragment picker; it applies and persists the choice the same way the
        // popup's Done button does.
        @Override
        public void choose(Grade g, Course c) {
            qaToken.setGrade(g);
            qaToken.setCourse(c);
            gcTV.setText(g.getName() + " " + c.getName());

            // 保存到本地
            save2Local(g, c);
        }
    };

    /*
     * 如果是选择年级就close fragment
     */
    @Override
    public void onBackPressed() {
        // While the picker fragment is visible and its own onBackPressed returns true, back calls
        // the fragment's onDestroy and re-enables the controls that popGrade2Subject disabled;
        // otherwise back behaves normally.
        Fragment fg = getSupportFragmentManager().findFragmentByTag("choiceSubject");
        if (fg != null) {
            if (!fg.isHidden() && ((Grade2SubjectFragment) fg).onBackPressed()) {
                fg.onDestroy();
                iv_ask_conten_add.setEnabled(true);
                iv_ask_content1.setEnabled(true);
                iv_ask_content2.setEnabled(true);
                btLeft.setEnabled(true);
                Log.e("wwfragment", "backl");
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen stops and releases any playback and resets the animation frame.
        MediaManager.pause();
        MediaManager.release();
        if (animView != null) {
            animView.setBackgroundResource(R.drawable.v_anim3);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shared media player when the activity is destroyed.
        MediaManager.release();
    }
}
