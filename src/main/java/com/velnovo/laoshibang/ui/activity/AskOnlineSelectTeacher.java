/*
 * Lets a student pick a teacher for the question carried by the QaToken in the intent, or submit
 * the question without one. onCreate copies the token's grade and subject into param, and initView
 * hands param to a TeacherPageModel. Pull-down and the more-data footer drive that model, and its
 * handler fills the TeacherSelectAdapter page by page. Tapping a teacher or the right menu button
 * changes the token's type and forwards the token to another screen. The commit button posts the
 * question and reports the outcome through handleMessage, and the hour-based image beside the list
 * is rechecked on each onResume.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.AnswerBlock;
import com.velnovo.laoshibang.datastructure.Audio;
import com.velnovo.laoshibang.datastructure.QaToken;
import com.velnovo.laoshibang.datastructure.Teacher;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.net.parser.TeacherParser;
import com.velnovo.laoshibang.ui.activity.adapter.TeacherSelectAdapter;
import com.velnovo.laoshibang.ui.pagemodel.TeacherPageModel;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.mj.ahttp.HTTPListener;
import com.mj.ahttp.RequestParameter;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线提问，选择教师的界面
 * 
 */
public class AskOnlineSelectTeacher extends BaseActivity implements
		View.OnClickListener
{
	/**
	 * The question being asked; item clicks and makeArrange change it before passing it on, so
	 * later screens see the chosen teacher and type.
	 */
	private QaToken qaToken;

	private AnswerBlock block;

	private Button btn_commit;

	private ImageView iv_centre;
	private TeacherPageModel pageModel;

	private PullToRefreshListView rta_lv_select;

	private TeacherSelectAdapter adapter;

	/**
	 * Query parameters for the paged teacher list; onCreate fills them before initView builds the
	 * page model from them.
	 */
	private Map<String, String> param= new HashMap<String,String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask_online_select_teacher);
		qaToken = (QaToken) getIntent().getSerializableExtra("QA_TOKEN");
		// Without a token there is nothing to ask about, so the screen closes before any view is
		// built; initView and every click handler assume qaToken is non-null.
		if (qaToken == null) 
		{
			finish();
			return;
		} else {
			Log.e("qatoken", qaToken.toString()+"g:"+qaToken.getGrade().getType()+"c"+qaToken.getCourse().getType());
			Log.e("qatoken",qaToken.getAttaches().toString()+":"+(qaToken.getAudio() == null ? "" : "" + qaToken.getAudio().getDuration()));
			param.put("grade", qaToken.getGrade().getType());
			param.put("subject", qaToken.getCourse().getType());
			initView();
		}

	}

	/**
	 * Requests the recommended teachers once for the token's grade and subject and appends them to
	 * the adapter, with no paging.
	 */
	private void loadTeacher()
	{
		RequestParameter rp = RequestParameter
				.build("https://api.answers.example/tutor/teachers/recommendation");
		rp.put("grade", qaToken.getGrade().getType());
		rp.put("subject", qaToken.getCourse().getType());
		NetCenter.Instance(this).get(rp,
				new ResponseHandler<List<Teacher>>(this)
				{
					@Override
					public List<Teacher> parser(String response)
							throws Exception
					{
						Log.e("respose", "response" + response);
						return new TeacherParser().parse(response);
					}

					@Override
					public void onSuccess(RequestParameter requestParameter,
							List<Teacher> response)
					{
						// Skips UI updates when the activity no longer has a base context.
						if (AskOnlineSelectTeacher.this.getBaseContext() == null)
							return;
						adapter.appendData(response);
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(RequestParameter requestParameter,
							Exception e)
					{
						super.onFailure(requestParameter, e);
						if (AskOnlineSelectTeacher.this.getBaseContext() == null)
							return;
						// Only errors that isIntercept does not claim are shown to the user as a
						// toast.
						if (!isIntercept(e))
							AlertUtil.showToast(AskOnlineSelectTeacher.this,
									BaseParser.parseHTTPException(e));
					}

					@Override
					public void onPostRequest(RequestParameter requestParameter)
					{
						super.onPostRequest(requestParameter);
					}
				});
	}

	/**
	 * Switches the token to CALL_S2T without setting a teacher and opens the arrange screen; it is
	 * reached from the right menu button, whose text is set only after a non-empty page.
	 */
	private void makeArrange()
	{
		MobclickAgent.onEvent(this, "1021");
		qaToken.setType(QaToken.QaType.CALL_S2T);
		Intent i = new Intent(this, ArrangeTeacherActivity.class);
		i.putExtra("TOKEN", qaToken);
		startActivity(i);
	}

	private void initView()
	{
		setMenuVisibility(0);
		getMenu().setTitle("选老师");
		getMenu().getMenu_right_btn().setVisibility(View.INVISIBLE);

		getMenu().getMenu_left_btn().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AskOnlineSelectTeacher.this.onBackPressed();
			}
		});

		setMenuRightClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				makeArrange();
			}
		});

		iv_centre = (ImageView) findViewById(R.id.iv_centre);
		btn_commit = (Button) findViewById(R.id.btn_commit);
		btn_commit.setOnClickListener(this);

		rta_lv_select = (PullToRefreshListView) findViewById(R.id.rta_lv_select);
		adapter = new TeacherSelectAdapter(this,
				rta_lv_select.getRefreshableView(), qaToken);
		rta_lv_select.setAdapter(adapter);

		// The footer and pull-down listeners read pageModel only when triggered, so they rely on
		// it being assigned further down in this method before any user action.
		rta_lv_select.registerMoreData(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				pageModel.postNext();
			}
		});

		rta_lv_select
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
				{

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView)
					{
						pageModel.postRefresh();
					}

					// Pull-up does nothing; further pages come only from the more-data footer.
					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView)
					{

					}
				});

		rta_lv_select.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				MobclickAgent.onEvent(AskOnlineSelectTeacher.this, "1010");
				Teacher teacher = (Teacher) parent.getItemAtPosition(position);

				// The tapped teacher is written into the shared token before it is sent, so the
				// token keeps this choice after the user returns here.
				qaToken.setTeacher(teacher);

				/**
				 * 设置类型为固定安排老师
				 */
				qaToken.setType(QaToken.QaType.CALL_S2T);

				Intent goDetail = new Intent(AskOnlineSelectTeacher.this,
						TeacherDetailsActivity.class);
				goDetail.putExtra("teacherId", teacher.getId());
				goDetail.putExtra("TOKEN", qaToken);
				goDetail.putExtra("isFind", 2);
				startActivity(goDetail);
			}
		});

		pageModel = new TeacherPageModel(param,
				"https://api.tutor.example/tutor/teachers/recommendation",
				new ResponseHandler<List<Teacher>>(this)
				{
					// One parser instance is kept for the handler so that its total field, filled
					// during parse, can be read in onSuccess for the same response.
					private TeacherParser teacherParser = new TeacherParser();

					@Override
					public List<Teacher> parser(String response)
							throws Exception
					{
						return teacherParser.parse(response);
					}

					@Override
					public void onSuccess(RequestParameter requestParameter,
							List<Teacher> response)
					{
						// Only an empty first page counts as having no teachers; any other
						// response, including an empty later page, goes to the else branch.
						if(pageModel.getPgId() == 1 && response.size() == 0)
						{
							rta_lv_select.getRefreshableView().setEmptyView(findViewById(R.id.rl_empty_view));
							setMenuRightText("");
						}else{
							setMenuRightText("帮我安排");
							if (pageModel.getPgId() == 1)
							{
								// Page 1 replaces the list, so a pull-down refresh does not
								// duplicate rows.
								adapter.clear();
							}
							// The count is taken before appending so the list can be positioned
							// next to the new rows: with 10 rows and 10 more appended,
							// setSelection(9) keeps the last old row in view.
							int index = adapter.getCount();

							adapter.appendData(response);
							adapter.notifyDataSetChanged();
							rta_lv_select.getRefreshableView()
									.setSelection(index - 1);
							// responseOK receives the page size and the server total so that
							// isFinish can tell noData whether to stop offering more pages.
							pageModel.responseOK(response.size(),
									teacherParser.total);
							rta_lv_select.noData(pageModel.isFinish());
							adapter.asyncPicture();
						}

					}

					@Override
					public void onFailure(RequestParameter requestParameter,
							Exception e)
					{
						super.onFailure(requestParameter, e);
						if (!isIntercept(e))
							AlertUtil.showToast(AskOnlineSelectTeacher.this,
									BaseParser.parseHTTPException(e));
					}

					@Override
					public void onPostRequest(RequestParameter requestParameter)
					{
						// The refresh header's timestamp and spinner are reset only while the page
						// id is at most 2; responses with higher page ids leave them alone.
						if (pageModel.getPgId() <= 2)
						{
							String label = DateUtils.formatDateTime(
									AskOnlineSelectTeacher.this,
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
							rta_lv_select.getLoadingLayoutProxy()
									.setLastUpdatedLabel(label);
							rta_lv_select.onRefreshComplete();
						}

					}
				}, getBaseContext()

		);

		// The delay lets the list lay out before setRefreshing shows the refresh state, which
		// starts the first page request through onPullDownToRefresh.
		rta_lv_select.postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				rta_lv_select.setRefreshing();

			}
		}, 300);

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_commit:
				MobclickAgent.onEvent(this, "1004");
				// Posting requires a saved token; without one the user is sent to log in and must
				// tap commit again afterwards.
				if (PreferencesUtil.checkToken(this))
				{
					postCommitQa();
				}else{
					startActivity(new Intent(this,
							LoginActivity.class));
				}
				break;
		}
	}

	@Override
	protected PageInfo trackPage()
	{
		return null;
	}

	/**
	 * Photo fields are added only when the token has one or two images, so zero or three or more
	 * images send none. Audio and content are added only when present. The HTTP callbacks do no UI
	 * work themselves: they post 272 on success, or 273 with the exception on failure, to
	 * mHandler, and handleMessage acts on them.
	 */
	private void postCommitQa()
	{
		RequestParameter rp = RequestParameter.build("https://api.tutor.example/question");
		rp.put("grade", qaToken.getGrade().getType());
		rp.put("subject", qaToken.getCourse().getType());
		// answerType is always QUESTION_OFFLINE here, whatever type the token carries.
		rp.put("answerType", "" + QaToken.QaType.QUESTION_OFFLINE);
		Log.e("gands",qaToken.getGrade().getType()+":"+qaToken.getCourse().getType()+":"+QaToken.QaType.QUESTION_OFFLINE);
		int count = qaToken.getImages().size();
		if (count == 1)
		{
			rp.put("questionPhoto", qaToken.getImages().get(0).getNetPath());
		} else if (count == 2)
		{
			rp.put("questionPhoto", qaToken.getImages().get(0).getNetPath());
			rp.put("questionPhoto2", qaToken.getImages().get(1).getNetPath());
			Log.e("q1",qaToken.getImages().get(0).getNetPath()+":"+qaToken.getImages().get(1).getNetPath());
		}

		Audio ad = qaToken.getAudio();
		if (ad != null)
		{
			rp.put("questionSoundRecord", ad.getNetPath());
			rp.put("questionSoundSeconds", "" + ad.getDuration());
			Log.e("v1",ad.getNetPath()+":"+ad.getDuration());
		}
		String content = qaToken.getContent();
		if(content!=null){
			rp.put("content", content);
			
			Log.e("content",content+"ww");
		}
		NetCenter.Instance(this).post(rp, new HTTPListener()
		{

			@Override
			public void retry(RequestParameter requestParameter, int runCount,
					Exception e)
			{

			}

			@Override
			public void preRequest(RequestParameter requestParameter)
			{

			}

			@Override
			public void downBufferd(RequestParameter requestParameter,
					long currentBuffer, long totalBuffer)
			{

			}

			@Override
			public void upBufferd(RequestParameter requestParameter,
					long currentBuffer, long totalBuffer)
			{

			}

			@Override
			public void cancel(RequestParameter requestParameter)
			{

			}

			@Override
			public void failure(RequestParameter requestParameter, Exception e)
			{
				Log.e("commit e",e.toString());
				Message msg = new Message();
				msg.what = 273;
				// The exception travels in msg.obj so that handleMessage can read its message.
				msg.obj = e;
				mHandler.sendMessage(msg);
			}

			@Override
			public void success(RequestParameter requestParameter,
					String response)
			{
				Log.e("commit",response);
				mHandler.sendEmptyMessage(272);
			}
		});
	}

	@Override
	protected void handleMessage(Message msg)
	{
		super.handleMessage(msg);
		switch (msg.what)
		{
			// question posted successfully
			case 272:
				Toast.makeText(this, "问题提交成功", Toast.LENGTH_SHORT).show();
				Intent i = new Intent();
				// Result code 88 with an empty intent lets the starting activity know the question
				// was submitted, then this screen closes.
				setResult(88, i);
				finish();
				break;
			// posting the question failed
			case 273:

				Exception e = (Exception) msg.obj;
				try
				{
					// The exception message is read as a JSON error body. A null message becomes
					// an empty string, which fails to parse and falls to the generic failure
					// toast. A body such as {"status":400,"message":"x"} toasts x, while status 0,
					// status 200 or an empty message show nothing.
					JSONObject object = new JSONObject(e.getMessage() == null ? "" : e.getMessage());
					int status = object.optInt("status");
					if (status != 0 && status != 200)
					{
						String retMsg = object.optString("message");
						if(!TextUtils.isEmpty(retMsg))
						{
							Toast.makeText(this, retMsg, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e1)
				{
					Toast.makeText(this, "问题提交失败", Toast.LENGTH_SHORT).show();
					e1.printStackTrace();
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Rechecked on each resume so the image follows the clock when the user comes back.
		calculatorTime();
	}

	/**
	 * Picks the image by the current hour: 10 to 23 gives ask_9_am, 1 gives ask_2_am, and 0 or 2
	 * to 9 give ask_offline. For example, 01:30 has hour 1 and shows ask_2_am, while 09:45 has
	 * hour 9 and shows ask_offline.
	 */
	private void calculatorTime()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		if (hour > 9 && hour < 24)
		{
			// 10:00 - 23:59
			iv_centre.setImageResource(R.drawable.ask_9_am);
		} else if (hour > 0 && hour < 2)
		{
			// 01:00 - 01:59
			iv_centre.setImageResource(R.drawable.ask_2_am);
		} else
		{
			// any other hour
			iv_centre.setImageResource(R.drawable.ask_offline);
		}
	}

}
