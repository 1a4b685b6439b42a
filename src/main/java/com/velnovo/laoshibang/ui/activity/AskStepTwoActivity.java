/*
 * Second step of asking a question: shows the text and picture from the AnswerBlock in the intent
 * and animates the panels in from the input area reported by the previous screen. It also lists
 * recommended teachers for the block's question number. A tap marks one teacher in the
 * TeacherChoiceAdapter, and the online button stores that choice in the block and opens
 * ConnectTeacherActivity, or sends the user to log in first when no access token is saved.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.AnswerBlock;
import com.velnovo.laoshibang.datastructure.Teacher;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.net.parser.TeacherParser;
import com.velnovo.laoshibang.ui.activity.adapter.TeacherChoiceAdapter;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.mj.ahttp.RequestParameter;

import java.util.List;

/**
 * 在线提问向导
 * 
 */
public class AskStepTwoActivity extends BaseActivity
{

	/**
	 * Question data from the intent; it is required, so onCreate closes the screen when it is
	 * missing.
	 */
	private AnswerBlock block;

	private View head, body;

	private TextView contentTxt;

	private ImageView pic;

	private ListView teacher;

	private TextView listTip;

	/**
	 * Holds the loaded teachers and the current choice that the online button reads.
	 */
	private TeacherChoiceAdapter adapter;

	@Override
	protected PageInfo trackPage()
	{
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask_two);
		block = (AnswerBlock) getIntent().getParcelableExtra("ANSWER_BLOCK");
		if (block == null)
		{
			finish();
			return;
		} else
		{
			initView();
			loadTeacher();
		}
	}

	private void enterAnimation(View targetView)
	{
		// INPUT_AREA must hold four ints, or no animation runs. Index 1 is the starting vertical
		// offset, and indices 2 and 3 are the starting width and height relative to the head
		// panel. For example, a 540 px wide area over a 1080 px panel gives scalX 0.5, which grows
		// to full size about the centre while the panel slides from the offset to 0 over 500 ms.
		int[] position = getIntent().getIntArrayExtra("INPUT_AREA");
		if (position == null || position.length != 4)
			return;
		AnimationSet animationSet = new AnimationSet(true);
		float scalY = position[3] * 1.0f / targetView.getHeight();
		float scalX = position[2] * 1.0f / targetView.getWidth();
		ScaleAnimation scaleAnimation = new ScaleAnimation(scalX, 1.0f, scalY,
				1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0,
				((float) position[1]), 0);
		animationSet.addAnimation(translateAnimation);
		animationSet.addAnimation(scaleAnimation);
		animationSet.setDuration(500);
		animationSet.setInterpolator(new DecelerateInterpolator());
		animationSet.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// The body is revealed only after the head animation ends, sliding down from one
				// own height above while fading from 0.5 to full opacity.
				body.post(new Runnable()
				{
					@Override
					public void run()
					{
						body.setVisibility(View.VISIBLE);

						AnimationSet animationSet = new AnimationSet(true);
						AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f,
								1.0f);
						TranslateAnimation translateAnimation = new TranslateAnimation(
								Animation.RELATIVE_TO_SELF, 0,
								Animation.RELATIVE_TO_SELF, 0,
								Animation.RELATIVE_TO_SELF, -1f,
								Animation.RELATIVE_TO_SELF, 0);
						animationSet.addAnimation(translateAnimation);
						animationSet.addAnimation(alphaAnimation);
						animationSet.setDuration(500);
						animationSet.setInterpolator(new DecelerateInterpolator());
						body.startAnimation(animationSet);
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}
		});
		head.startAnimation(animationSet);
	}

	private void initView()
	{
		setMenuVisibility(0);
		getMenu().setTitle(getString(R.string.title_ask));
		getMenu().getMenu_right_btn().setVisibility(View.INVISIBLE);

		getMenu().getMenu_left_btn().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AskStepTwoActivity.this.onBackPressed();
			}
		});

		contentTxt = (TextView) findViewById(R.id.tv_ask_txt);
		pic = (ImageView) findViewById(R.id.iv_ask_pic);

		String path = block.getContentPic();
		// The picture is shown only when a file path is set, and the file is decoded at full size.
		if (!TextUtils.isEmpty(path))
		{
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			pic.setImageBitmap(bitmap);
			pic.setVisibility(View.VISIBLE);
		}
		String t = block.getContentTxt();
		if (!TextUtils.isEmpty(t))
		{
			contentTxt.setText(t);
		}

		head = findViewById(R.id.head_panel);
		body = findViewById(R.id.body_panel);

		// Runs enterAnimation on the first layout, when head has a real width and height for the
		// scale ratios, then removes itself so later layouts do not replay it.
		head.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom)
			{
				enterAnimation(v);
				head.removeOnLayoutChangeListener(this);
			}
		});

		findViewById(R.id.btn_online).setOnClickListener(
				new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						if (TextUtils.isEmpty(PreferencesUtil
								.getAccessToken(getBaseContext())))
						{
							startActivity(new Intent(AskStepTwoActivity.this,
									LoginActivity.class));
						} else
						{
							Intent intent = new Intent(AskStepTwoActivity.this,
									ConnectTeacherActivity.class);
							// Whatever getChoice returns, including when no row was tapped, is
							// stored in the block before it is passed on.
							block.setParameter(adapter.getChoice());
							intent.putExtra("ANSWER_BLOCK", block);
							AskStepTwoActivity.this.startActivity(intent);
						}
					}
				});

		teacher = (ListView) findViewById(R.id.lv_teacher);
		listTip = (TextView) findViewById(R.id.tv_listview_tip);
		// The tip is the list's empty view: it reads as loading until the request ends, then
		// onPostRequest changes it so an empty result says no teacher was recommended.
		listTip.setText("正在加载老师...");
		teacher.setEmptyView(listTip);
		adapter = new TeacherChoiceAdapter(this, teacher);
		teacher.setAdapter(adapter);

		teacher.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				Teacher t = (Teacher) parent.getItemAtPosition(position);
				adapter.choiceItem(t);
			}
		});

	}

	private void loadTeacher()
	{
		RequestParameter rp = RequestParameter
				.build("https://api.tutor.example/tutor/teachers/recommendation");
		rp.put("questionNumber", block.getQuestionN());
		NetCenter.Instance(this).get(rp,
				new ResponseHandler<List<Teacher>>(this)
				{
					@Override
					public List<Teacher> parser(String response)
							throws Exception
					{
						return new TeacherParser().parse(response);
					}

					@Override
					public void onSuccess(RequestParameter requestParameter,
							List<Teacher> response)
					{
						// Skips UI updates when the activity no longer has a base context.
						if (AskStepTwoActivity.this.getBaseContext() == null)
							return;

						adapter.appendData(response);
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(RequestParameter requestParameter,
							Exception e)
					{
						super.onFailure(requestParameter, e);
						if (AskStepTwoActivity.this.getBaseContext() == null)
							return;
						if (!isIntercept(e))
							AlertUtil.showToast(AskStepTwoActivity.this,
									BaseParser.parseHTTPException(e));
					}

					@Override
					public void onPostRequest(RequestParameter requestParameter)
					{
						super.onPostRequest(requestParameter);
						listTip.setText("没有推荐老师");
					}
				});
	}
}
