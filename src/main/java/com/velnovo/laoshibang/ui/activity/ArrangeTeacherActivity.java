/*
 * Waits for a teacher to be arranged for the question in the QaToken extra and lists recommended
 * teachers meanwhile. On a normal launch with no question number, it posts the question for
 * arrangement, stores the returned queue and question numbers in the token and arms a 60-second
 * timeout. queueReceiver handles server queue messages for this queue. callReceiver is registered
 * only between onStart and onStop; it opens WhiteBoardActivity on an accept and cancels on a
 * reject or end. The timeout, back press, menu button and reject path all call cancelQueue, whose
 * isCancel flag also decides whether onStop saves the token.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalletix.xmpp.XMPPService;
import com.zalletix.xmpp.qa.Command;
import com.zalletix.xmpp.qa.ServerMsg;
import com.zalletix.xmpp.qa.TutorNotify;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.QaRoom;
import com.velnovo.laoshibang.datastructure.QaToken;
import com.velnovo.laoshibang.datastructure.RecommendTeacher;
import com.velnovo.laoshibang.datastructure.Teacher;
import com.velnovo.laoshibang.datastructure.VoiceConfig;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.ArrangeParser;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.net.parser.BooleanParser;
import com.velnovo.laoshibang.net.parser.TeacherRecommendParser;
import com.velnovo.laoshibang.ui.activity.adapter.ArrangeTeacherAdapter;
import com.velnovo.laoshibang.ui.receiver.BackgroundConnect;
import com.velnovo.laoshibang.ui.widget.MessageDialogYesNo;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.AudioRobot;
import com.velnovo.laoshibang.util.ObjectSerializableUtil;
import com.mj.ahttp.NetTool;
import com.mj.ahttp.RequestParameter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 安排老师
 */
public class ArrangeTeacherActivity extends BaseActivity {

	/**
	 * Built with the same token object that makeArrange later fills with queue and question
	 * numbers.
	 */
	private ArrangeTeacherAdapter mAdapter;
	private PullToRefreshListView mListView;
	private QaToken token;
	private AudioRobot robot;
	private TextView tip;
	private MessageDialogYesNo dialogYesNo;
	/**
	 * Records when the arrange request succeeded; the actual timeout is timeoutRun posted on
	 * mHandler.
	 */
	private long timeout;
	
	private BroadcastReceiver queueReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String queueMsg = intent.getStringExtra("message");
				JSONObject object = new JSONObject(queueMsg);
				String requestId=object.optString("tutorRequestId");
				String responderId=object.optString("tutorResponderId");
				// Drops messages with no request id or for another request; because the id must
				// equal the queue number set after makeArrange succeeds, messages that arrive
				// before then are dropped too.
				if (TextUtils.isEmpty(requestId)||!requestId.equals(ArrangeTeacherActivity.this.token.getQueueNum())) {
					return ;
				}
				String type=object.optString("type");
				String tName=object.optString("teacherUsername");
				// responderFail finishes the screen directly without sending the cancel request,
				// while responder records the teacher and forwards a responder Command to
				// XMPPService with action type 2.
				if ("responderFail".equals(type)) {
					tip.setText("没有匹配到老师");
					AlertUtil.showToast(context, "没有匹配到老师");
					finish();
				}else if ("responder".equals(type)) {
					// Only the teacher user name is known here, so it fills the name, id, nickname
					// and first name alike.
					Teacher t=new Teacher();
					t.setName(tName);
					t.setId(tName);
					t.setNickName(tName);
					t.setFirstName(tName);
					token.setTeacher(t);
					
					Command cmd=new Command();
					cmd.setResponderId(responderId);
					cmd.setQueueId(requestId);
					cmd.setTeacherUsername(tName);
					cmd.setType("responder");
					Intent msgIntent = new Intent(context,
							XMPPService.class);
					msgIntent.putExtra(XMPPService.ACTION_TYPE, 2);
					msgIntent.putExtra("CMD", cmd);
					startService(msgIntent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			

		}
	};

	/**
	 * Writes the token and this activity class under the BackgroundConnect object and screen keys;
	 * posted after onStop unless cancelled, and removed again by bindAndRegister if still pending.
	 */
	private Runnable saveRun = new Runnable() {
		
		@Override
		public void run() {
			ObjectSerializableUtil.writeObject(getApplicationContext(), token, BackgroundConnect.objectKey);
			ObjectSerializableUtil.writeObject(getApplicationContext(), ArrangeTeacherActivity.class, BackgroundConnect.screenKey);
			
		}
	};

	/**
	 * Set by the first cancelQueue so later calls send nothing and onStop skips saving; the
	 * background ok and no actions reset it to false first.
	 */
	boolean isCancel =false;
	/**
	 * Posted 60 seconds after a successful arrange and removed when a matching accept arrives or
	 * in onDestroy.
	 */
	private Runnable timeoutRun = new Runnable() {
		
		@Override
		public void run() {
			AlertUtil.showToast(ArrangeTeacherActivity.this, "安排老师超时");
			cancelQueue();
		}
	};
	
	@Override
	protected PageInfo trackPage() {
		return new PageInfo("连线老师呼叫界面","/ConnectTeacherActivity");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		robot=new AudioRobot(ArrangeTeacherActivity.this, new int[]{R.raw.qav_video_request});  
		setContentView(R.layout.activity_arrange_teacher);
		// initData returns false for the background ok, no and cmd actions. Those actions start
		// another screen, finish or cancel instead, so views, receivers and the ringtone are set
		// up only on a normal launch.
		if (initData(getIntent())) {
			initView();
			initViewData();
			// A token that already carries a question number is not arranged again; only the
			// recommendations are loaded.
			if (TextUtils.isEmpty(token.getQuestionNum())) {
				makeArrange(token);
			}
			// The ringtone plays off the main thread, and onDestroy releases the robot on another
			// worker thread.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					robot.play(R.raw.qav_video_request);
					
				}
			}).start();
		}
	}
	
	
	/**
	 * Reads the token before checking the action so each background action can forward it; only a
	 * normal launch throws when it is missing.
	 */
	private boolean initData(Intent intent){
		token=(QaToken) intent.getSerializableExtra("TOKEN");
		if ("com.velnovo.laoshibang.background.ok".equals(intent.getAction())) {
			Intent i=new Intent(ArrangeTeacherActivity.this, WhiteBoardActivity.class);
			i.putExtra("TOKEN", token);
			startActivity(i);
			isCancel=false;
			finish();
			return false;
		}else if ("com.velnovo.laoshibang.background.no".equals(intent.getAction())) {
			isCancel=false;
			cancelQueue();
			return false;
		}else if ("com.velnovo.laoshibang.background.cmd".equals(intent.getAction())) {
			// the arranged teacher accepted in BackgroundMessageActivity: the command goes out as the queue receiver sends it
			startService(new Intent(this, XMPPService.class).putExtra(XMPPService.ACTION_TYPE, 2).putExtra("CMD", intent.getSerializableExtra("cmd")));
			finish();
			return false;
		}

		if (this.token==null) {
			throw new NullPointerException("调用该activity请在intent里面出入QaToken.");
		}
		return true;
	}

	/**
	 * Handles the same background actions while the activity is already running. The ok action
	 * takes the token from the new intent. Unlike initData, the cmd action only sends the command
	 * and keeps this screen open.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if ("com.velnovo.laoshibang.background.ok".equals(intent.getAction())) {
			token = (QaToken) intent.getSerializableExtra("TOKEN");
			Intent i=new Intent(ArrangeTeacherActivity.this, WhiteBoardActivity.class);
			i.putExtra("TOKEN", token);
			startActivity(i);
			isCancel=false;
			finish();
		}else if ("com.velnovo.laoshibang.background.no".equals(intent.getAction())) {
			isCancel=false;
			cancelQueue();
		}else if ("com.velnovo.laoshibang.background.cmd".equals(intent.getAction())) {
			startService(new Intent(this, XMPPService.class).putExtra(XMPPService.ACTION_TYPE, 2).putExtra("CMD", intent.getSerializableExtra("cmd")));
		}
	}
	
	
	
	/**
	 * Back does not close the screen directly; confirming cancels the queue, and the screen
	 * finishes when that request ends.
	 */
	@Override
	public void onBackPressed() {
		showConfirm(new MessageDialogYesNo.MessageDialogListener() {
			@Override
			public void confirm() {
				cancelQueue();
			}
			
			@Override
			public void cancel() {
			}
		}, "退出此次提问?");
	}

	private void initViewData() {
		loadTeacher();
		new IntentFilter(XMPPService.ACTION_CMD).setPriority(1000);
		// queueReceiver stays registered across onStop until onDestroy.
		registerReceiver(queueReceiver, new IntentFilter(ServerMsg.SERVER_MSG_ACTION));
	}

	private void initView() {
		setMenuLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showConfirm(new MessageDialogYesNo.MessageDialogListener() {
					@Override
					public void confirm() {
						cancelQueue();
					}
					
					@Override
					public void cancel() {
					}
				}, "退出此次提问?");
				
			}
		});

		tip = (TextView) findViewById(R.id.tv_tip);
		mListView = (PullToRefreshListView) findViewById(R.id.lv_teachers);
		mAdapter = new ArrangeTeacherAdapter(this, mListView.getRefreshableView(),token);
		mListView.setAdapter(mAdapter);

		// Pull-down reloads recommendations; pull-up does nothing.
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
			    loadTeacher();
			}
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
			}
		});
	}
	
	/**
	 * Priority 1000 puts callReceiver early in the ordered call broadcast. Removing saveRun means
	 * a quick return after onStop cancels a save that has not run yet.
	 */
	private void bindAndRegister(){
			IntentFilter intentFilter=new IntentFilter(XMPPService.ACTION_CALL);
			intentFilter.setPriority(1000);
			registerReceiver(callReceiver, intentFilter);
		mHandler.removeCallbacks(saveRun);
	}

	private void unBindAndUnregister(){
			// callReceiver is unregistered on every stop, so call broadcasts that arrive while
			// stopped are not handled here.
			unregisterReceiver(callReceiver);
		// keep the token so the call can be resumed from the background
		if (!isCancel) {
			mHandler.post(saveRun);			
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		bindAndRegister();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unBindAndUnregister();
	}
	
	/**
	 * Sends answerType always, and content, grade and subject only when present. Attaches are read
	 * as photos at index 0 and sound record at index 1. The sound and its duration in seconds are
	 * sent only when index 1 is non-empty.
	 */
	private void makeArrange(QaToken token){
		RequestParameter rp=RequestParameter.build("http://api.qa-host.example/queue/student/arrange");
		rp.put("answerType", token.getType().toString());
		if (!TextUtils.isEmpty(token.getContent())) {
			rp.put("content", token.getContent());
		}
		if (token.getGrade()!=null) {
			rp.put("grade", token.getGrade().getType());
		}
		if (token.getCourse()!=null) {
			rp.put("subject", token.getCourse().getType());
		}
		String[] att= token.getAttaches();
		if (att!=null) {
			rp.put("questionPhotos", att[0]);
			if (!TextUtils.isEmpty(att[1])) {
				rp.put("questionSoundRecord", att[1]);
				rp.put("questionSoundSeconds", ""+token.getAudioDuration());
			}
		}

		NetCenter.Instance(ArrangeTeacherActivity.this).post(rp, new ResponseHandler<String[]>(ArrangeTeacherActivity.this) {

			@Override
			public String[] parser(String source) throws Exception {
				return new ArrangeParser().parse(source);
			}

			@Override
			public void onSuccess(RequestParameter rp,String[] result) {
				// A null base context means the activity is gone, so the result is not stored.
				if (getBaseContext()==null) {
					return;
				}
				if (result!=null) {
					//1排队号 2问题号
					token.setQueueNum(result[0]);
					token.setQuestionNum(result[1]);
					// The queue number stored above is what both receivers match against; the
					// timer starts only for a non-null result.
					timeout=System.currentTimeMillis();
					mHandler.postDelayed(timeoutRun, 60*1000);	
				}
			}

			@Override
			public void failureWithoutSystemException(RequestParameter rp, Exception e) {
				AlertUtil.showToast(ArrangeTeacherActivity.this, BaseParser.parseHTTPException(e));
				finish();
			}

			@Override
			public void onFailure(RequestParameter rp, Exception e) {
				super.onFailure(rp, e);
				finish();
			}

			@Override
			public void onPostRequest(RequestParameter rp) {
			}
		});
	
	}
	
	/**
	 * The screen finishes in onPostRequest rather than at once, so it stays open until the DELETE
	 * request completes.
	 */
	private void cancelQueue(){
		if (!isCancel) {
			isCancel=true;
			RequestParameter rp = RequestParameter
					.build("http://api.qa-host.example/queue");
			NetTool.Instance().delete(rp,
					new ResponseHandler<Boolean>(ArrangeTeacherActivity.this) {

						@Override
						public Boolean parser(String source) throws Exception {
							return new BooleanParser().parse(source);
						}

						@Override
						public void onPostRequest(RequestParameter rp) {
							super.onPostRequest(rp);
							finish();
						}
					});
		}
		
	}

	/**
	 * For a student or teacher accept, it acts only when the notify's queue id equals the token's
	 * queue number. It then stops the timeout, copies the voice address and link id into a
	 * VoiceConfig and the room jid and start time into a QaRoom, stores the tutor number and
	 * minutes left on the token, and opens WhiteBoardActivity. Rejects, cancels and end_tutor call
	 * cancelQueue without checking the queue id.
	 */
	private BroadcastReceiver callReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			TutorNotify tn=(TutorNotify) intent.getParcelableExtra("tutor");
			switch (tn.getType()) {
			case student_accept:
			case teacher_accept:
				if (token.getQueueNum() != null && token.getQueueNum().equals(tn.getQueueId())) {
					mHandler.removeCallbacks(timeoutRun);
					Intent i = new Intent(context,
							WhiteBoardActivity.class);
					VoiceConfig vf=new VoiceConfig();
					vf.setIp(tn.getYyIp());
					vf.setPort(tn.getYyPort());
					vf.setVoiceId(tn.getLinkId());
					token.setVConfig(vf);
					QaRoom room = new QaRoom();
					room.setMucId(tn.getRoomJid());
					room.setStartTime(tn.getTime());
					token.setTutorNum(tn.getRoomId());
					token.setLeftMinute(tn.getLeftMinute());
					token.setRoom(room);
					
					i.putExtra("TOKEN", token);
					startActivity(i);
					finish();
					AlertUtil.showToast(context, "老师已接受答疑");
				}
				
				break;
			case teacher_reject:
			case student_reject:
			case cancel_call_teacher:
			case cancel_teacher_call_back:
			case end_tutor:
				AlertUtil.showToast(context, "老师取消答疑");
				cancelQueue();
				break;
			default:
				break;
			
			}
			// Every call broadcast is aborted after handling, including ones for other queues, so
			// receivers of lower priority do not get it.
			abortBroadcast();
		}
	};
	
	/**
	 * Asks for teachers for the token's grade and subject, adding the question number once
	 * makeArrange has set it; results are passed to appendData and then pictures are loaded.
	 */
	private void loadTeacher() {
		RequestParameter rp = RequestParameter
				.build("http://api.qa-host.example/tutor/teachers/recommendation");
		if (token.getGrade()!=null) {
			rp.put("grade", token.getGrade().getType());
		}
		if (token.getCourse()!=null) {
			rp.put("subject", token.getCourse().getType());
		}
		if (!TextUtils.isEmpty(token.getQuestionNum())) {
			rp.put("questionNumber", token.getQuestionNum());
		}

		NetCenter.Instance(ArrangeTeacherActivity.this).get(rp,
				new ResponseHandler<List<RecommendTeacher>>(ArrangeTeacherActivity.this) {
					@Override
					public List<RecommendTeacher> parser(String source) throws Exception {
						return new TeacherRecommendParser(null).parse(source);
					}

					@Override
					public void onSuccess(RequestParameter rp, List<RecommendTeacher> result) {
						if (getBaseContext() == null) {
							return;
						}
						mAdapter.appendData(result);
						mAdapter.notifyDataSetChanged();
						mAdapter.asyncPicture();
					}

					@Override
					public void failureWithoutSystemException(RequestParameter rp, Exception e) {
						AlertUtil.showToast(ArrangeTeacherActivity.this, BaseParser.parseHTTPException(e));
					}

					// Stamps the last-updated label with the current date and time and ends the
					// pull-to-refresh animation.
					@Override
					public void onPostRequest(RequestParameter rp) {
						String label = DateUtils.formatDateTime(getBaseContext(), System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						mListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
						mListView.onRefreshComplete();
					}
				});

	}
	
	/**
	 * Reuses one dialog: the first call builds it with confirm and cancel buttons, and each call
	 * swaps in the new content and listener; a dialog already showing is updated but not shown
	 * again.
	 */
	private void showConfirm(MessageDialogYesNo.MessageDialogListener listener,String content){
		if(dialogYesNo == null){
			dialogYesNo = new MessageDialogYesNo(ArrangeTeacherActivity.this).build(listener, "确定", "取消")
					.setContent(content);
		}
		dialogYesNo.setContent(content);
		dialogYesNo.setListener(listener);
		if(!dialogYesNo.isShowing())
			dialogYesNo.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending timeout keeps it from running cancelQueue after the screen is
		// destroyed.
		mHandler.removeCallbacks(timeoutRun);
		try {
			unregisterReceiver(queueReceiver);
		} catch (IllegalArgumentException e) {
			// not registered when the activity was only started to resume or cancel a call
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				robot.release();
				
			}
		}).start();
	}

}
