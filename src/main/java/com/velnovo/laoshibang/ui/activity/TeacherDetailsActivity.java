/*
 * Shows one teacher's profile screen. onCreate reads a Teacher object and an id from the launching
 * intent. It then builds either a three-tab pager or a single info page, depending on a stored
 * flag, and fills the header from the intent's data. After that it requests fresh details from the
 * server and redraws the same views. The td object and the isFollowed flag are shared by the load
 * callbacks and the follow toggle, so each tap on the follow label sends follow or unfollow
 * according to the last loaded or toggled state.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.Teacher;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.net.parser.TeacherDetailsParser;
import com.velnovo.laoshibang.ui.activity.adapter.FragmentsAdapter;
import com.velnovo.laoshibang.ui.activity.fragment.TeacherAnsDataFragment;
import com.velnovo.laoshibang.ui.activity.fragment.TeacherInfoFragment;
import com.velnovo.laoshibang.ui.activity.fragment.TeacherStuEvaluation;
import com.velnovo.laoshibang.ui.widget.PagerSlidingTabStrip;
import com.velnovo.laoshibang.ui.widget.RingImageView;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.mj.ahttp.RequestParameter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 老师的详情页
 * 整个详情页分为三部分，一是老师的信息部分，二是老师的答疑的数据，三是学生的评价
 * **/
public class TeacherDetailsActivity extends FragmentActivity implements View.OnClickListener {
    private static final String TAG = "TeacherDetailsActivity";
    private Context context;
    /**
     * Teacher passed in the intent, replaced by the first parsed server result on success; when
     * the intent carries none, only the network path fills the screen.
     */
    private Teacher td;
    private ImageView back;
    private TextView care_tv;// 关注按钮
    private RingImageView teach_head;//老师的头像
    private ImageView status_img;//状态图标
    private TextView teach_name_tv, queue_num_tv, subject_tv, ans_record_tv,care_num_tv, comprehensive_score_tv;//老师的信息
    /**
     * Current follow state; onClick reads it to choose between follow and unfollow, and the local
     * fill, the network load and the follow callback all rewrite it.
     */
    private boolean isFollowed = false;
    private Button line_t_btn;
    private LinearLayout no_data_ll;
    /**
     * Id used in the details URL, in the follow request and in every fragment's arguments.
     */
    private String teacherId;
    /**
     * Progress view created when the details request starts, kept here so the success and
     * post-request callbacks can remove it.
     */
    private View pb;
    private PagerSlidingTabStrip mPagerTitle;
    private ViewPager mViewPager;
    /**
     * Pages handed to the adapter; both setup methods add the TeacherInfoFragment first, and the
     * loads later update that first page.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * Tab titles, matched by index to fragments; left empty in the single-page setup.
     */
    private ArrayList<String> titles = new ArrayList<String>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.teacher_details);
        context = this;
        // Both extras may be absent; a missing Teacher only skips the local fill, while teacherId
        // goes straight into the request URL.
        td = (Teacher)getIntent().getSerializableExtra("Teacher");
        teacherId = getIntent().getStringExtra("teacherId");
        initView();
    }

    private void initView() {
        back = (ImageView) findViewById(R.id.menu_left);
        care_tv = (TextView) findViewById(R.id.care_tv);
        teach_head = (RingImageView) findViewById(R.id.teach_head);
        status_img = (ImageView) findViewById(R.id.img_status);
        teach_name_tv = (TextView) findViewById(R.id.teach_name_tv);
        queue_num_tv = (TextView) findViewById(R.id.queue_num_tv);
        subject_tv = (TextView) findViewById(R.id.subject_tv);
        ans_record_tv = (TextView) findViewById(R.id.ans_record_tv);
        care_tv = (TextView) findViewById(R.id.care_tv);
        care_num_tv = (TextView) findViewById(R.id.care_num_tv);
        comprehensive_score_tv = (TextView) findViewById(R.id.comprehensive_score_tv);
        line_t_btn = (Button) findViewById(R.id.line_t_btn);
        no_data_ll = (LinearLayout) findViewById(R.id.no_data_ll);
        mPagerTitle = (PagerSlidingTabStrip)findViewById(R.id.mPagerTitle);
        mViewPager = (ViewPager)findViewById(R.id.mViewPager);
        

        back.setOnClickListener(this);
        line_t_btn.setOnClickListener(this);
        care_tv.setOnClickListener(this);
        no_data_ll.setOnClickListener(this);
        
        //获取是否显示综合评分部分，用于显示不同的fragment
        boolean isShowRank = PreferencesUtil.getSharedPreference(context).getBoolean("isShowRank", false);
        // The preference defaults to false when it was never written, which gives the single info
        // page without tabs.
        if(isShowRank){
        	initFragment();
        }else{
        	isShowFragment();
        }
        
        // Must run after the pager is set up, because the local fill casts the adapter and fetches
        // its first page.
        loadLocalData();
    }

    /**
     * 初始化fragment页
     * **/
    private void initFragment() {
    	mPagerTitle.setVisibility(View.VISIBLE);
    	// The three fragments share one Bundle, so each gets the same details and id; the order
    	// they are added here fixes the tab order.
    	TeacherInfoFragment tif = new TeacherInfoFragment();
    	TeacherAnsDataFragment tadf = new TeacherAnsDataFragment();
    	TeacherStuEvaluation tse = new TeacherStuEvaluation();
    	Bundle data = new Bundle();
    	// TeacherDetails is put only when present, so a fragment may receive only the id.
    	if(td != null && td.getTd() != null)
    		data.putSerializable("TeacherDetails", td.getTd());
    	data.putString("id", teacherId);
    	tif.setArguments(data);
    	tadf.setArguments(data);
    	tse.setArguments(data);
    	fragments.add(tif);
    	fragments.add(tadf);
    	fragments.add(tse);
    	titles.add("个人资料");
    	titles.add("答疑数据");
    	titles.add("学生评价");
    	FragmentsAdapter mAdapter = new FragmentsAdapter(getSupportFragmentManager(), fragments, titles);
		mViewPager.setAdapter(mAdapter);
		// The tab strip is bound after the adapter is set, so it has pages and titles to draw tabs
		// for.
		mPagerTitle.setViewPager(mViewPager);
	}
    
    /**
     *不显示fragment页
     **/
    private void isShowFragment(){
    	// Hides the tab strip and uses the adapter constructor without titles, since a single page
    	// needs no tabs.
    	mPagerTitle.setVisibility(View.GONE);
    	TeacherInfoFragment tif = new TeacherInfoFragment();
    	Bundle data = new Bundle();
    	if(td != null && td.getTd() != null)
    		data.putSerializable("TeacherDetails", td.getTd());
    	data.putString("id", teacherId);
    	tif.setArguments(data);
    	fragments.add(tif);
    	FragmentsAdapter mAdapter = new FragmentsAdapter(getSupportFragmentManager(), fragments);
		mViewPager.setAdapter(mAdapter);
    }

	private void loadLocalData() {
        // Shows the values passed in the intent at once, so the header is not blank while the
        // network request runs.
        if(td !=null && td.getTd() != null){
        	
            isFollowed =  td.getTd().getIsFollowed();
            if (isFollowed)
                care_tv.setText("已关注");
            else
                care_tv.setText("+ 关注");

            String url = td.getTd().getAvatar();
            if (url != null && !TextUtils.isEmpty(url)) {
            	ImageLoader.getInstance().displayImage(url, teach_head, new SimpleImageLoadingListener(){

					@Override
					public void onLoadingComplete(String imageUri,
							View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
				        // The listener sets the bitmap only when one was delivered; otherwise the
				        // head view keeps its current image.
				        if (loadedImage != null) {
							teach_head
									.setImageBitmap(loadedImage);

				        }
					}}); //加载头像

            }
            teach_name_tv.setText(td.getTd().getName());
            subject_tv.setText("学科：" + td.getTd().getTeachSubjects());

            // The inner parentheses make the two counts add before the text is joined: 12 answered
            // and 3 tutored sessions show as 答疑记录 15, not 答疑记录 123.
            ans_record_tv.setText("答疑记录 " + 
            		(Integer.valueOf(td.getTd().getAnsweredCount()) + Integer.valueOf(td.getTd().getTutorCount())));
            care_num_tv.setText("关注 " + td.getTd().getFollowedCount());
            comprehensive_score_tv.setText("综合评分 " + td.getTd().getAvgRanking());
            FragmentsAdapter fa = (FragmentsAdapter)mViewPager.getAdapter();
            // Both pager setups put a TeacherInfoFragment first, so this cast holds whichever
            // layout was chosen.
            TeacherInfoFragment tf = ((TeacherInfoFragment)fa.getItem(0));
            tf.updateData(td.getTd().getExperience(), td.getTd().getCharacteristic(), td.getTd().getHonor());
           
            teacherStatus(td.getTd().getQueueCount(), td.getTd().getPresence());
        }

        // Runs even when no local Teacher exists, so in that case the screen is filled from the
        // network alone.
        loadData(); //加载本地数据后同时加载网络数据，动态刷新

    }

    /**
     * 加载网络数据，动态刷新
     * **/
    private void loadData() {
        // Requests the details for teacherId; the parser returns a list, and only its first
        // element is used.
        RequestParameter rp = RequestParameter.build("http://api.tutorapp.example/teacher/"+teacherId);
        NetCenter.Instance(context).get(rp, new ResponseHandler<List<Teacher>>(context) {
            TeacherDetailsParser p=new TeacherDetailsParser();
            @Override
            public List<Teacher> parser(String response) throws Exception {
                return p.parse(response);
            }

            @Override
            public void onPreRequest(RequestParameter requestParameter) {
                super.onPreRequest(requestParameter);
                // Kept in pb so the success and post-request callbacks can remove this same view.
                pb = AlertUtil.showProgressView(TeacherDetailsActivity.this, null, null, "加载中...");
            }

            @Override
            public void onSuccess(RequestParameter requestParameter, List<Teacher> response) {
                // Replacing td means later follow toggles change the freshly loaded counts rather
                // than the intent's copy.
                td = response.get(0);
                isFollowed = response.get(0).getTd().getIsFollowed();
                if (isFollowed)
                    care_tv.setText("已关注");
                else
                    care_tv.setText("+ 关注");

                String url = response.get(0).getTd().getAvatar();
                if (url != null && !TextUtils.isEmpty(url)) {
                	ImageLoader.getInstance().displayImage(url, teach_head, new SimpleImageLoadingListener(){

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);
					        if (loadedImage != null) {
								teach_head
										.setImageBitmap(loadedImage);

					        }
						}}); //加载头像

                }
                teach_name_tv.setText(response.get(0).getTd().getName());
                subject_tv.setText("学科：" + response.get(0).getTd().getTeachSubjects());
                ans_record_tv.setText("答疑记录 " + 
                	(Integer.valueOf(response.get(0).getTd().getAnsweredCount()) + Integer.valueOf(response.get(0).getTd().getTutorCount())));
                care_num_tv.setText("关注 " + response.get(0).getTd().getFollowedCount());
                comprehensive_score_tv.setText("综合评分 " + Double.valueOf(response.get(0).getTd().getAvgRanking()));
                teacherStatus(response.get(0).getTd().getQueueCount(), response.get(0).getPresence());
                
                FragmentsAdapter fa = (FragmentsAdapter)mViewPager.getAdapter();
                TeacherInfoFragment tf = ((TeacherInfoFragment)fa.getItem(0));
                tf.updateData(response.get(0).getTd().getExperience(), response.get(0).getTd().getCharacteristic(), response.get(0).getTd().getHonor());
                // Saves the latest details to shared preferences; commit writes them synchronously
                // before returning.
                SharedPreferences.Editor editor = PreferencesUtil.getSharedPreference(context).edit();
                editor.putString("experience", response.get(0).getTd().getExperience());
                editor.putString("characteristic", response.get(0).getTd().getCharacteristic());
                editor.putString("honor", response.get(0).getTd().getHonor());
                
                // Same integer sum as the header count, stored as text: 12 and 3 give "15".
                editor.putString("totalNum", "" + (Integer.valueOf(response.get(0).getTd().getAnsweredCount()) + Integer.valueOf(response.get(0).getTd().getTutorCount())));
                editor.putString("recommend", response.get(0).getTd().getRecommend());
                // Sum of the good-answer and good-tutoring counts, stored as text under this key.
                editor.putString("HighPraiseRate", "" + (response.get(0).getTd().getAnswerGoodCount() + response.get(0).getTd().getTutorGoodCount()));
                editor.commit();
                // Turns following back on, since a previous failed load switches it off.
                care_tv.setEnabled(true);
                AlertUtil.hideProgressView(pb, TeacherDetailsActivity.this);
            }

            @Override
            public void onPostRequest(RequestParameter requestParameter) {
                super.onPostRequest(requestParameter);
                AlertUtil.hideProgressView(pb, TeacherDetailsActivity.this);
            }

            @Override
            public void onFailure(RequestParameter requestParameter, Exception e) {
                super.onFailure(requestParameter, e);
                // A toast appears only when the handler does not intercept the error itself; the
                // empty-data panel is shown in every case.
                if (context != null && !isIntercept(e)) {
                    AlertUtil.showToast(context, BaseParser.parseHTTPException(e));
                }
                // The panel is clickable; onClick hides it and calls loadData again.
                no_data_ll.setVisibility(View.VISIBLE);
                care_tv.setEnabled(false);
                FragmentsAdapter fa = (FragmentsAdapter)mViewPager.getAdapter();
                TeacherInfoFragment tf = ((TeacherInfoFragment)fa.getItem(0));
                // Clears the info page so it does not keep text from an earlier load.
                tf.updateData("", "", "");
            }
        });
    }


    /**
     * 老师的状态
     * @param queueCount  正在答疑的学生人数
     * @param presence   解释老师的在线状态
     *         在线状态（0可连接  1已连接  2繁忙 3离开  4离线）
     * **/
    private void teacherStatus(int queueCount, int presence) {
        // A waiting queue takes priority: the busy icon shows whatever the presence, and the call
        // button keeps its enabled state.
        if (queueCount > 0) {
            status_img.setImageResource(R.drawable.status_busy);//老师繁忙时的图标
            queue_num_tv.setText(queueCount + " 人答疑中");
        } else if (queueCount == 0) {
            queue_num_tv.setText("");
            // Presence values other than 0, 2, 3 and 4, such as 1, change neither the icon nor the
            // button.
            switch (presence) {
                case 0:
                    status_img.setImageResource(R.drawable.status_free);
                    line_t_btn.setEnabled(true);
                    break;
                case 2:
                    status_img.setImageResource(R.drawable.status_busy);
                    line_t_btn.setEnabled(true);
                    break;
                case 3:
                    status_img.setImageResource(R.drawable.likai);
                    line_t_btn.setEnabled(false);
                    break;
                case 4:
                    status_img.setImageResource(R.drawable.lixian);
                    line_t_btn.setEnabled(false);
                    break;
            }
        }
    }

    /**
     * 关注老师或者取消关注
     * @param isF  true表示关注  false表示取消关注
     ** **/
    private void followedQuest(final boolean isF) {
        // The follow flag is sent as the text true or false, together with the teacher's id.
        RequestParameter rp = RequestParameter.build("http://api.tutorapp.example//follow");
        rp.put("follow", String.valueOf(isF));
        rp.put("teacher_id", teacherId);
        NetCenter.Instance(context).post(rp, new ResponseHandler<Boolean>(context) {
            @Override
            public Boolean parser(String response) throws Exception {
                return Boolean.parseBoolean(response);
            }

            @Override
            public void onSuccess(RequestParameter requestParameter, Boolean response) {
                super.onSuccess(requestParameter, response);
                if (!response) {
                    if (isF) {
                    	// The count is held as text, so it is parsed, raised by one and stored
                    	// back: "7" becomes "8".
                    	td.getTd().setFollowedCount(String.valueOf(Integer.valueOf(td.getTd().getFollowedCount()) + 1));
                        care_num_tv.setText("关注 " + td.getTd().getFollowedCount());
                        care_tv.setText("已关注");
                        isFollowed = true;
                        td.getTd().setIsFollowed(isFollowed);
                        AlertUtil.showToast(context,"关注成功");
                    } else {
                        // The guard keeps the shown count from dropping below zero when
                        // unfollowing at 0.
                        if(Integer.valueOf(td.getTd().getFollowedCount()) != 0)
                        	td.getTd().setFollowedCount(String.valueOf(Integer.valueOf(td.getTd().getFollowedCount()) - 1));
                        care_num_tv.setText("关注 " + td.getTd().getFollowedCount());
                        care_tv.setText("+ 关注");
                        isFollowed = false;
                        td.getTd().setIsFollowed(isFollowed);
                        AlertUtil.showToast(context,"取消关注成功");
                    }
                }
                // The analytics event is recorded after every successful reply, whatever its
                // value.
                MobclickAgent.onEvent(TeacherDetailsActivity.this, "1011"); 
            }

            @Override
            public void onFailure(RequestParameter requestParameter, Exception e) {
                super.onFailure(requestParameter, e);
                // Also checks e for null before turning it into a message; no state changes on
                // failure, so isFollowed keeps its value.
                if (context != null && e != null && !isIntercept(e)) {
                    AlertUtil.showToast(context, BaseParser.parseHTTPException(e));
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.menu_left:
                finish();
                break;
            case R.id.care_tv:
                if(isFollowed){
                    //取消关注
                    followedQuest(false);
                }else{
                    //关注
                    followedQuest(true);
                }
                break;
            case R.id.no_data_ll:
                no_data_ll.setVisibility(View.GONE);
                loadData();
                break;
            case R.id.line_t_btn: {
            	// isFind selects which analytics event to record; 1 and 2 each have one, and any
            	// other value, including the default 0, records none.
            	if(getIntent().getIntExtra("isFind", 0) == 1)
            		MobclickAgent.onEvent(this, "1009"); 
            	else if(getIntent().getIntExtra("isFind", 0) == 2)
            		MobclickAgent.onEvent(this, "1007"); 
            	
                Intent callIntent = new Intent(view.getContext(), ConnectTeacherActivity.class);
                // Forwards the extras this screen was started with, so the connect screen receives
                // the same Teacher, teacherId and isFind values.
                callIntent.putExtras(getIntent().getExtras());
                view.getContext().startActivity(callIntent);
                break;
            }
        }
    }
}
