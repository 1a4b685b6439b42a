/*
 * Displays one question and its answer, loaded using the message id passed in the launching
 * intent. Half a second after setup, two separate GET requests run. One fills the asker's header,
 * voice, photos, the teacher's answer and the complaint or rejection panels; the other adds
 * follow-up lines from the student and the teacher. The first request also sets mAskDetail,
 * teacher_name, answerNumber and the photo URL lists, which the voice button, follow-up submit,
 * complaint launch and image viewers read later. Submitting a follow-up or returning from a filed
 * complaint updates the views locally instead of reloading.
 */
package com.velnovo.laoshibang.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.AskDetail;
import com.velnovo.laoshibang.datastructure.Userinfo;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.AskDetailsAppendParser;
import com.velnovo.laoshibang.net.parser.AskDetailsParser;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.ui.widget.RingImageView;
import com.velnovo.laoshibang.ui.widget.recoder.MediaManager;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.AlertUtil.TitleProgressBar;
import com.velnovo.laoshibang.util.DateUtil;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.mj.ahttp.RequestParameter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 提问详情页
 */
public class AskDetailsActivity extends BaseActivity implements OnClickListener {

    private RingImageView iv_detail_head;// 头像
    private TextView tv_detail_name, tv_detail_grade, tv_detail_time;// 姓名等级时间
    private ImageView iv_detail_voice;// 语音
    /**
     * Bound to the same view id as iv_detail_voice; this reference gets the click listener and has
     * its icon swapped between the static and animated drawables during playback.
     */
    private ImageView soundPlay;
    private TextView iv_detail_voice_len;// 录音时间
    private ImageView iv_detail_pic1, iv_detail_pic2, iv_detail_pic3;// 问题图片
    private LinearLayout ll_detail_again_teacher;// 老师回答追问的内容
    private LinearLayout ll_detail_again; // 追加的内容
    /**
     * Container around the voice icon and its length label; hidden when the question has no sound
     * recording.
     */
    private LinearLayout playLayout;
    // 回答内容开始
    private RingImageView iv_detail_head_teacher;// 头像
    private TextView tv_detail_name_teacher, tv_detail_grade_teacher, tv_detail_time_teacher;
    private Button btn_ts_teacher;
    private TextView complaint_state;
    private TextView tv_teacher_answer;// 回答内容
    private ImageView iv_teacher_pic;
    private LinearLayout ll_reject;//拒绝入口
    private TextView reject_content; //拒绝原因
    private LinearLayout ll_complaint;//被投诉
    private TextView complaint_reason; //投诉理由
    private TextView complaint_result; //投诉结果
    // 回答内容结束
    private TextView et_answer;// 学生追加的内容
    private Button btn_add_answer;// 添加内容的按钮
    private LinearLayout teacherLayout;
    /**
     * Follow-up input row; shown for questions that are not rejected, hidden while a complaint
     * exists or after one is filed from this screen.
     */
    private LinearLayout addAnswerLayout;
    /**
     * Assigned in onCreate after initView, which is early enough because it is only read inside
     * click handlers and network callbacks that run later.
     */
    private Context mContext;
    /**
     * Question id from the "msgid" extra; it forms part of every request URL built here.
     */
    private String strMsgid = "";// 该消息的msgid
    /**
     * Username of the answering teacher, null until an answered question loads; when set it is
     * sent as replyTo with each follow-up.
     */
    private String teacher_name = null;
    /**
     * Answer id taken from the detail response and passed to ComplaintActivity; stays null if the
     * question is unanswered or the id is empty.
     */
    private String answerNumber;//老师回答编号
    /**
     * Last loaded detail; null until loadData succeeds, so playSound does nothing before then.
     */
    private AskDetail mAskDetail;
    /**
     * Question photo URLs supplied by the caller through the "questionpics" extra; null when the
     * extra is absent.
     */
    private ArrayList<String> pics;//问题的图片

    @Override
    protected PageInfo trackPage() {
        // Supplies no PageInfo for this page.
        return null;
    }

    /**
     * Full-size URLs of the question photos, appended in slot order for whichever of the three are
     * non-empty; handed to the image pager.
     */
    private ArrayList<String> lstUrl = new ArrayList<String>();
    /**
     * Full-size URL of the teacher's answer photo, added when the loaded answer has one.
     */
    private ArrayList<String> lstUrlTea = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_details);
        // The image loader is a shared singleton used by every displayImage call below, so it is
        // given a default configuration only if nothing has initialized it yet.
        if (!ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        Bundle bundle = getIntent().getExtras();
        strMsgid = bundle.getString("msgid");
        pics = (ArrayList<String>) bundle.getSerializable("questionpics");
        Log.d("AskDetailsActivity", strMsgid);
        initView();
        mContext = this;
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // Configures the shared title bar: sets the title, hides the right button and makes the
        // left one act as back.
        setMenuVisibility(View.VISIBLE);
        getMenu().setTitle("问题详情");
        getMenu().getMenu_right_btn().setVisibility(View.INVISIBLE);
        getMenu().getMenu_left_btn().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        playLayout = (LinearLayout) findViewById(R.id.detail_paly_layout);
        iv_detail_voice = (ImageView) findViewById(R.id.iv_detail_voice);
        iv_detail_head = (RingImageView) findViewById(R.id.iv_detail_head);
        tv_detail_name = (TextView) findViewById(R.id.tv_detail_name);
        tv_detail_grade = (TextView) findViewById(R.id.tv_detail_grade);
        tv_detail_time = (TextView) findViewById(R.id.tv_detail_time);
        soundPlay = (ImageView) findViewById(R.id.iv_detail_voice);
        iv_detail_voice_len = (TextView) findViewById(R.id.iv_detail_voice_len);
        iv_detail_pic1 = (ImageView) findViewById(R.id.iv_detail_pic1);
        iv_detail_pic2 = (ImageView) findViewById(R.id.iv_detail_pic2);
        iv_detail_pic3 = (ImageView) findViewById(R.id.iv_detail_pic3);
        ll_detail_again_teacher = (LinearLayout) findViewById(R.id.ll_detail_again_teacher);
        ll_detail_again = (LinearLayout) findViewById(R.id.ll_detail_again);
        teacherLayout = (LinearLayout) findViewById(R.id.ll_detail_teacher);

        iv_detail_head_teacher = (RingImageView) findViewById(R.id.iv_detail_head_teacher);
        tv_detail_name_teacher = (TextView) findViewById(R.id.tv_detail_name_teacher);
        tv_detail_grade_teacher = (TextView) findViewById(R.id.tv_detail_grade_teacher);
        tv_detail_time_teacher = (TextView) findViewById(R.id.tv_detail_time_teacher);

        btn_ts_teacher = (Button) findViewById(R.id.btn_ts_teacher); // 投诉
        complaint_state = (TextView) findViewById(R.id.complaint_state); // 被投诉

        tv_teacher_answer = (TextView) findViewById(R.id.tv_teacher_answer);// 老师回答
        iv_teacher_pic = (ImageView) findViewById(R.id.iv_teacher_pic);// 老师回答图片
        ll_complaint = (LinearLayout) findViewById(R.id.ll_complaint); //被投诉
        complaint_reason = (TextView) findViewById(R.id.complaint_reason); //投诉理由
        complaint_result = (TextView) findViewById(R.id.complaint_result); //投诉结果

        addAnswerLayout = (LinearLayout) findViewById(R.id.add_answer_layout);

        et_answer = (EditText) findViewById(R.id.et_answer); // 追问的内容
        btn_add_answer = (Button) findViewById(R.id.btn_add_answer);

        ll_reject = (LinearLayout) findViewById(R.id.ll_reject);// 拒绝入口
        reject_content = (TextView) findViewById(R.id.reject_content);
        // The voice icon, follow-up button and complaint button route through this activity's
        // onClick; the photo views get their own listeners from AddImageClick.
        soundPlay.setOnClickListener(this);
        btn_add_answer.setOnClickListener(this);
        btn_ts_teacher.setOnClickListener(this);
        AddImageClick();                     // 图片点击
        // Both loads wait 500 ms on mHandler and run only when strMsgid is non-empty. The two
        // requests are not chained, so the detail and the follow-ups may arrive in either order.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(strMsgid)
                        || !strMsgid.equals("")) {
                    loadData();// 获取问题详情
                    loadDataAppendAsk();// 获取追问内容
                }
            }
        }, 500);

    }

    /**
     * 提交随后提问的内容
     */

    private void AddDataAppendAsk() {
        // Posts to the same comment endpoint that loadDataAppendAsk reads, with the question id
        // both in the path and as questionNumber; for example, msgid "42" gives
        // .../question/42/comment.
        RequestParameter rp = RequestParameter.build("http://api.tutor.example/question/" + strMsgid + "/comment");
        rp.put("questionNumber", strMsgid);
        rp.put("content", et_answer.getText().toString());
        // replyTo is left out when no answer has loaded, since teacher_name is only set for
        // answered questions.
        if (!TextUtils.isEmpty(teacher_name)) {
            rp.put("replyTo", teacher_name);
        }
        // Callback order: onPreRequest shows progress, then onSuccess or onFailure handles the
        // result, and onPostRequest hides the progress.
        NetCenter.Instance(this).post(rp, new ResponseHandler<String>(this) {
            TitleProgressBar pbV;

            @Override
            public void onPreRequest(RequestParameter requestParameter) {
                // Progress overlay shown over rl_content; the same handle is hidden again in
                // onFailure and onPostRequest.
                pbV = AlertUtil.showProgressBar(findViewById(R.id.rl_content), AskDetailsActivity.this, "提交中...");
            }

            @Override
            public String parser(String response) throws Exception {
                // The body is returned unparsed; onSuccess ignores it and relies only on the
                // request having succeeded.
                return response;
            }

            @Override
            public void onSuccess(RequestParameter requestParameter, String response) {
                // The new follow-up is rendered locally instead of refetching the list. The span
                // covers characters 0 to 3, exactly the three-character prefix "追问：", so the space
                // and the typed text stay uncolored.
                if (getBaseContext() != null) {
                    TextView tvA = (TextView) LayoutInflater.from(mContext)
                            .inflate(R.layout.ask_append, null);
                    SpannableStringBuilder builder = new SpannableStringBuilder("追问： "
                            + et_answer.getText().toString());
                    ForegroundColorSpan greenSpan = new ForegroundColorSpan(
                            Color.rgb(63, 218, 180));
                    builder.setSpan(greenSpan, 0, 3,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tvA.setText(builder);
                    ll_detail_again.addView(tvA);

                    // The input is cleared only after its text was copied into the new view above;
                    // the keyboard is then hidden using the decor view's window token.
                    et_answer.setText("");
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getWindow().getDecorView()
                                .getWindowToken(), 0);
                    }
                }
            }

            @Override
            public void onFailure(RequestParameter arg0, Exception arg1) {
                // The error toast is skipped when isIntercept claims the exception; otherwise its
                // message comes from BaseParser.parseHTTPException.
                super.onFailure(arg0, arg1);
                if (getBaseContext() != null) {
                    if (!isIntercept(arg1)) {
                        AlertUtil.showToast(AskDetailsActivity.this,
                                BaseParser.parseHTTPException(arg1));
                    }
                    AlertUtil.hideProgressBar(pbV, AskDetailsActivity.this, null);
                }
            }

            @Override
            public void onPostRequest(RequestParameter arg0) {
                // Clearing pbV after hiding stops the handler from holding on to the dismissed
                // overlay.
                AlertUtil.hideProgressBar(pbV, AskDetailsActivity.this, null);
                pbV = null;
            }
        });
    }

    /**
     * 获取学生追加和老师追加的消息
     */
    private void loadDataAppendAsk() {
        // GET on this question's comment list; AskDetailsAppendParser turns the body into one
        // Userinfo per follow-up entry.
        RequestParameter rp = RequestParameter
                .build("http://api.tutor.example/question/" + strMsgid + "/comment");
        NetCenter.Instance(this).get(rp, new ResponseHandler<List<Userinfo>>(this) {
            TitleProgressBar pbV;

            @Override
            public void onPreRequest(RequestParameter requestParameter) {
                pbV = AlertUtil.showProgressBar(findViewById(R.id.rl_content), AskDetailsActivity.this, "加載中...");
            }

            @Override
            public List<Userinfo> parser(String response) throws Exception {
                return new AskDetailsAppendParser().parse(response);
            }

            @Override
            public void onSuccess(RequestParameter requestParameter, List<Userinfo> response) {
                if (getBaseContext() != null) {
                    // Walks the list from the last entry to the first, so views are added in
                    // reverse server order. Entries whose username matches the logged-in user from
                    // PreferencesUtil go into ll_detail_again with "追问：" colored (characters 0 to
                    // 3). Every other entry goes into ll_detail_again_teacher with "回答追问：" colored
                    // (characters 0 to 5). An empty list adds nothing.
                    for (int i = response.size() - 1; i >= 0; i--) {
                        if (response.get(i).getUsername().equals(PreferencesUtil.getUserName(mContext))) {
                            TextView tvA = (TextView) LayoutInflater.from(mContext)
                                    .inflate(R.layout.ask_append, null);
                            SpannableStringBuilder builder = new SpannableStringBuilder("追问： "
                                    + response.get(i).getContent());
                            ForegroundColorSpan greenSpan = new ForegroundColorSpan(Color
                                    .rgb(63, 218, 180));
                            builder.setSpan(greenSpan, 0, 3,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            tvA.setText(builder);
                            ll_detail_again.addView(tvA);
                        } else {
                            TextView tvB = (TextView) LayoutInflater.from(mContext)
                                    .inflate(R.layout.ask_append, null);
                            SpannableStringBuilder builder = new SpannableStringBuilder("回答追问： "
                                    + response.get(i).getContent());
                            ForegroundColorSpan greenSpan = new ForegroundColorSpan(Color
                                    .rgb(63, 218, 180));
                            builder.setSpan(greenSpan, 0, 5,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            tvB.setText(builder);
                            ll_detail_again_teacher.addView(tvB);
                        }
                    }
                }
            }

            @Override
            public void onFailure(RequestParameter arg0, Exception arg1) {
                super.onFailure(arg0, arg1);
                if (getBaseContext() != null) {
                    if (!isIntercept(arg1)) {
                        AlertUtil.showToast(AskDetailsActivity.this,
                                BaseParser.parseHTTPException(arg1));
                    }
                    AlertUtil.hideProgressBar(pbV, AskDetailsActivity.this, null);
                }
            }

            @Override
            public void onPostRequest(RequestParameter arg0) {
                AlertUtil.hideProgressBar(pbV, AskDetailsActivity.this, null);
                pbV = null;
            }
        });
    }

    /**
     * 处理图片
     */
    protected void imageBrower(int index) {
        // Opens the pager on the question photo list lstUrl at the given position; lstUrl starts
        // empty and is filled only when loadData succeeds.
        Intent intent = new Intent(mContext, ImagePagerActivity.class);
        intent.putExtra("image_urls", lstUrl);
        intent.putExtra("image_index", index);
        mContext.startActivity(intent);
    }

    /**
     * 图片的点击大图查看
     */
    private void AddImageClick() {
        // Each question photo opens the pager at a fixed index into lstUrl: 0, 1 and 2.
        iv_detail_pic1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                imageBrower(0);

            }
        });

        iv_detail_pic2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                imageBrower(1);

            }
        });

        iv_detail_pic3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                imageBrower(2);

            }
        });
        // The answer photo opens its own single-entry list lstUrlTea at index 0.
        iv_teacher_pic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ImagePagerActivity.class);
                intent.putExtra("image_urls", lstUrlTea);
                intent.putExtra("image_index", 0);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * 获取详情
     */
    private void loadData() {
        // GET on the question itself; AskDetailsParser turns the body into an AskDetail.
        RequestParameter rp = RequestParameter.build("http://api.tutor.example/question/" + strMsgid);
        NetCenter.Instance(this).get(rp, new ResponseHandler<AskDetail>(this) {
            TitleProgressBar pbV;

            @Override
            public void onPreRequest(RequestParameter requestParameter) {
                pbV = AlertUtil.showProgressBar(findViewById(R.id.rl_content), AskDetailsActivity.this, "加载中...");
            }

            @Override
            public AskDetail parser(String response) throws Exception {
                return new AskDetailsParser().parse(response);
            }

            @Override
            public void onSuccess(RequestParameter requestParameter, AskDetail response) {
                if (getBaseContext() != null) {
                    try {
                        // Stored before any view is updated, so playSound and onClick can use the
                        // detail even if a later step throws.
                        mAskDetail = response;
                        // Status 4 takes the rejection branch below. Any other status shows the
                        // follow-up input, and the next steps depend on whether an answer exists.
                        if (response.getQsValue() != 4) {
                            addAnswerLayout.setVisibility(View.VISIBLE);
                            if (!response.isAnyAnswer()) {// 问题没有回答
                                teacherLayout.setVisibility(View.GONE);
                            } else {// 问题已回答
                                teacherLayout.setVisibility(View.VISIBLE);
                                ImageLoader.getInstance().displayImage(response.getPortraitUrl_teacher(), iv_detail_head_teacher);
                                tv_detail_name_teacher.setText(response.getFirstName_teacher());
                                if (!TextUtils.isEmpty(response.getAnswerTime())) {
                                    // Answer time is a numeric string parsed as a long for
                                    // DateUtil. A non-numeric value throws, is caught at the end,
                                    // and leaves the remaining views unfilled.
                                    tv_detail_time_teacher.setText(DateUtil.parseSpaceTime(Long.parseLong(response.getAnswerTime())));
                                }
                                if (!TextUtils.isEmpty(response.getAnswercontent())) {
                                    tv_teacher_answer.setText(response.getAnswercontent());
                                }
                                if (TextUtils.isEmpty(response.getAnswerPhoto())) {
                                    iv_teacher_pic.setVisibility(View.GONE);
                                } else {
                                    iv_teacher_pic.setVisibility(View.VISIBLE);
                                    // The image view loads the photo URL with a suffix appended,
                                    // while lstUrlTea keeps the bare URL for the full-size pager.
                                    ImageLoader.getInstance().displayImage(response.getAnswerPhoto() + "@!velnovo-thumbnail", iv_teacher_pic);
                                    lstUrlTea.add(response.getAnswerPhoto()); // 老师图片URL
                                }
                                // answerNumber keeps its previous value when the response has no
                                // answer number.
                                if (!TextUtils.isEmpty(response.getAnswerNumber())) {
                                    answerNumber = response.getAnswerNumber();
                                }

                                // A complaint hides the follow-up input and the complaint button
                                // and shows the complaint panel. The confirmed flag is a string:
                                // "true" shows the handled state with the staff remark, "false"
                                // shows the rejected state with the remark, and any other value
                                // shows the pending state with a fixed waiting message.
                                if (response.isComplained()) { //是否投诉
                                    // 存在投诉
                                    addAnswerLayout.setVisibility(View.GONE);
                                    complaint_state.setVisibility(View.VISIBLE); // 投诉状态
                                    btn_ts_teacher.setVisibility(View.GONE); //隐藏投诉按钮
                                    ll_complaint.setVisibility(View.VISIBLE); //投诉原因，结果
                                    if (response.getComplaintConfirmed().equals("true")) {
                                        // 处理成功
                                        complaint_state.setText("投诉已处理");
                                        complaint_reason.setText(response.getComplaintReason());
                                        complaint_result.setText(response.getComplaintConfirmRemark());
                                    } else if (response.getComplaintConfirmed().equals("false")) {
                                        // 投诉不成功
                                        complaint_state.setText("投诉已驳回");
                                        complaint_reason.setText(response.getComplaintReason());
                                        complaint_result.setText(response.getComplaintConfirmRemark());
                                    } else {
                                        // 正在投诉
                                        complaint_state.setText("投诉处理中");
                                        complaint_reason.setText(response.getComplaintReason());
                                        complaint_result.setText("工作人员正在处理中，请耐心等待！");
                                    }
                                } else {
                                    // 没投诉显示投诉按钮
                                    complaint_state.setVisibility(View.GONE);
                                    ll_complaint.setVisibility(View.GONE);
                                    // With no complaint, the button is shown and the follow-up
                                    // input stays visible.
                                    btn_ts_teacher.setVisibility(View.VISIBLE);
                                    addAnswerLayout.setVisibility(View.VISIBLE);
                                }
                                // Saved so that follow-ups posted later carry replyTo for this
                                // teacher.
                                teacher_name = response.getUserName_teacher();
                            }
                        } else {
                            // 拒绝
                            addAnswerLayout.setVisibility(View.GONE);
                            ll_complaint.setVisibility(View.GONE);
                            ll_reject.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(response.getRejectReason())) {
                                reject_content.setText(response.getRejectReason());
                            }
                        }

                        // The asker header, voice and photos are filled for every status, after
                        // the answer or rejection section.
                        ImageLoader.getInstance().displayImage(response.getPortraitUrl(), iv_detail_head);
                        tv_detail_name.setText(response.getUserLabelName());
                        // Grade and subject are joined with no separator.
                        tv_detail_grade.setText(response.getGrade() + response.getSubject());
                        tv_detail_time.setText(DateUtil
                                .parseSpaceTime(response.getSubmittedTime()));

                        // The voice row appears only when a recording URL exists; its label shows
                        // the seconds string from the response.
                        String strSoundUrl = response.getQuestionSoundRecord();
                        if (!TextUtils.isEmpty(strSoundUrl)) {
                            playLayout.setVisibility(View.VISIBLE);
                            iv_detail_voice_len.setText(response
                                    .getQuestionSoundSeconds());
                        } else {
                            playLayout.setVisibility(View.GONE);
                        }

                        // Each photo slot is hidden when its URL is empty. A non-empty slot shows
                        // the suffixed image and appends the bare URL to lstUrl, so lstUrl holds
                        // only the photos present, in slot order.
                        if (TextUtils.isEmpty(response.getQuestionPhoto())) {
                            iv_detail_pic1.setVisibility(View.GONE);
                        } else {
                            iv_detail_pic1.setVisibility(View.VISIBLE);
                            ImageLoader.getInstance().displayImage(response.getQuestionPhoto() + "@!velnovo-thumbnail", iv_detail_pic1);
                            lstUrl.add(response.getQuestionPhoto());
                        }

                        if (TextUtils.isEmpty(response.getQuestionPhoto2())) {
                            iv_detail_pic2.setVisibility(View.GONE);
                        } else {
                            iv_detail_pic2.setVisibility(View.VISIBLE);
                            ImageLoader.getInstance().displayImage(response.getQuestionPhoto2() + "@!velnovo-thumbnail", iv_detail_pic2);
                            lstUrl.add(response.getQuestionPhoto2());
                        }

                        if (TextUtils.isEmpty(response.getQuestionPhoto3())) {
                            iv_detail_pic3.setVisibility(View.GONE);
                        } else {
                            iv_detail_pic3.setVisibility(View.VISIBLE);
                            ImageLoader.getInstance().displayImage(response.getQuestionPhoto3() + "@!velnovo-thumbnail", iv_detail_pic3);
                            lstUrl.add(response.getQuestionPhoto3());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(RequestParameter arg0, Exception arg1) {
                super.onFailure(arg0, arg1);
                if (getBaseContext() != null) {
                    if (!isIntercept(arg1)) {
                        AlertUtil.showToast(AskDetailsActivity.this,
                                BaseParser.parseHTTPException(arg1));
                    }
                    AlertUtil.hideProgressBar(pbV, AskDetailsActivity.this, null);
                }
            }

            @Override
            public void onPostRequest(RequestParameter arg0) {
                AlertUtil.hideProgressBar(pbV, AskDetailsActivity.this, null);
                pbV = null;
            }
        });
    }

    /**
     * 播放声音如果是正在播放则是暂停播放
     */
    private void playSound() {
        // Toggles playback: a playing sound is paused and the icon reset to the static drawable.
        // Otherwise, once the detail has loaded, the icon is swapped for the animation drawable.
        // That swap must happen first so that getDrawable can be cast to AnimationDrawable and
        // started.
        if (MediaManager.isPlay()) {
            MediaManager.pause();
            soundPlay.setImageResource(R.drawable.ring3);
        } else if (mAskDetail != null) {
            soundPlay
                    .setImageResource(R.drawable.sound_animation);
            final AnimationDrawable mAnimationDrawable = (AnimationDrawable) soundPlay
                    .getDrawable();
            mAnimationDrawable.start();
            // The completion listener stops this same animation instance and restores the static
            // icon when the recording ends.
            MediaManager
                    .playSound(mAskDetail
                                    .getQuestionSoundRecord(),
                            new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(
                                        MediaPlayer mp) {
                                    mAnimationDrawable.stop();
                                    soundPlay
                                            .setImageResource(R.drawable.ring3);
                                }
                            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // MediaManager is paused and released only when it reports playback in progress at destroy
        // time.
        if (MediaManager.isPlay()) {
            MediaManager.pause();
            MediaManager.release();
        }
    }

    @Override
    public void onClick(View v) {
        // Handles clicks for the views registered with this activity in initView.
        switch (v.getId()) {
            case R.id.iv_detail_voice:// 播放声音
                playSound();
                break;
            case R.id.iv_detail_pic1:
                // Prefers the photo list from the launching intent. If that list is null or empty,
                // it builds a one-entry list from the loaded question photo and keeps it in pics
                // for later clicks. If neither is available, the pager starts without image_urls.
                Intent intent = new Intent(this, ImagePagerActivity.class);
                if (pics != null && pics.size() > 0) {
                    intent.putStringArrayListExtra("image_urls", pics);
                } else {
                    if (mAskDetail != null && (!TextUtils.isEmpty(mAskDetail.getQuestionPhoto()))) {
                        pics = new ArrayList<String>();
                        pics.add(mAskDetail.getQuestionPhoto());
                        intent.putStringArrayListExtra("image_urls", pics);
                    }
                }
                startActivity(intent);
                break;
            case R.id.btn_ts_teacher:// 投诉

                // Request code 111 ties this launch to the check in onActivityResult; answerNumber
                // may be null if no answer has loaded.
                Intent i = new Intent(mContext, ComplaintActivity.class);
                i.putExtra("answerNumber", answerNumber);
                startActivityForResult(i, 111);
                break;
            case R.id.iv_teacher_pic:// 老师的回答的图片
                // Opens the pager with a one-entry list holding the answer photo, only when the
                // detail has one.
                if (mAskDetail != null && !TextUtils.isEmpty(mAskDetail.getAnswerPhoto())) {
                    Intent mIntent = new Intent(this, ImagePagerActivity.class);
                    ArrayList<String> anseswerPic = new ArrayList<String>();
                    anseswerPic.add(mAskDetail.getAnswerPhoto());
                    mIntent.putStringArrayListExtra("image_urls", anseswerPic);
                    startActivity(mIntent);
                }
                break;
            case R.id.btn_add_answer:// 追问
                // Empty text shows a toast and sends nothing; otherwise AddDataAppendAsk posts it,
                // reading the input again itself.
                String addContent = et_answer.getText().toString();
                if (TextUtils.isEmpty(addContent)) {
                    Toast.makeText(this, getResources().getString(R.string.ask_detail_no_content), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    AddDataAppendAsk();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful complaint from ComplaintActivity switches the views to the pending
        // complaint state locally, without refetching the detail. It hides the complaint button
        // and the follow-up input and shows the status text.
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            complaint_state.setText("投诉处理中");
            btn_ts_teacher.setVisibility(View.GONE);
            complaint_state.setVisibility(View.VISIBLE);
            addAnswerLayout.setVisibility(View.GONE);
        }
    }
}
