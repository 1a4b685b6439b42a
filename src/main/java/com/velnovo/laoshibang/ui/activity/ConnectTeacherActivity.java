/*
 * Runs the waiting screen a student sees while calling a teacher, and either hands the call on to
 * WhiteBoardActivity or cancels it. onCreate reads a QaToken from the intent, fills the header and
 * recommendation list, and creates the question on the server when the token has no question
 * number yet. Once that succeeds, two timed tasks follow: one asks the server to arrange other
 * teachers, the other offers to submit the question for a timed answer. queueReceiver handles
 * offers from other responders, and callReceiver handles accept, reject and end notifications. The
 * token, isCancel and arrangeTeacher are shared by these callbacks, and onStop saves the token
 * unless the call was cancelled.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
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
import com.velnovo.laoshibang.net.parser.QuestionIDParser;
import com.velnovo.laoshibang.net.parser.TeacherRecommendParser;
import com.velnovo.laoshibang.ui.activity.adapter.RecommendTeacherAdapter;
import com.velnovo.laoshibang.ui.receiver.BackgroundConnect;
import com.velnovo.laoshibang.ui.widget.MessageDialogYesNo;
import com.velnovo.laoshibang.ui.widget.MessageDialogYesNo.MessageDialogListener;
import com.velnovo.laoshibang.ui.widget.RingImageView;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.AudioRobot;
import com.velnovo.laoshibang.util.CacheFileDirUtil;
import com.velnovo.laoshibang.util.ImageLoader;
import com.velnovo.laoshibang.util.ImageLoader.Download;
import com.velnovo.laoshibang.util.ImageLoader.DownloadListener;
import com.velnovo.laoshibang.util.ObjectSerializableUtil;
import com.mj.ahttp.NetTool;
import com.mj.ahttp.RequestParameter;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONObject;

public class ConnectTeacherActivity extends BaseActivity {

	/**
	 * Plays the call ring from a raw resource; it is created in onCreate and played and released
	 * on separate threads.
	 */
	private AudioRobot robot;

	@Override
	protected PageInfo trackPage() {
		// Names this screen and its path for the page tracking done by BaseActivity.
		return new PageInfo("连线老师呼叫界面", "/ConnectTeacherActivity");
	}

	/**
	 * Only read by arrangeTeacherRun, which calls makeArrange just while this is at most 1.
	 */
	private int currentQueue = 0;
	private long timeout = 0;
	private RecommendTeacherAdapter mAdapter;

	private PullToRefreshListView mListView;

	private TextView nameTV;
	private RingImageView avatarRiv;
	private TextView queenTV;
	/**
	 * Holds the question, chosen teacher, queue number and question number; network callbacks
	 * update it, and it is passed to WhiteBoardActivity and persisted by saveRun.
	 */
	private QaToken token;
	/**
	 * One dialog instance that showConfirm builds lazily and reuses for every prompt on this
	 * screen.
	 */
	private MessageDialogYesNo dialogYesNo;

	/**
	 * Replaces the default avatar once the download finishes, posting through mHandler so the view
	 * is changed on the handler's thread; a null bitmap leaves the default image.
	 */
	private DownloadListener downloadListener = new DownloadListener() {

		@Override
		public void onLoad(Download download, final Bitmap bitmap) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (bitmap != null) {
						avatarRiv.setImageBitmap(bitmap);
					}
				}
			});
		}

		@Override
		public void failed(Download download) {

		}

		@Override
		public void canceled(Download download) {

		}

		@Override
		public void buffered(Download download, int postion, int total) {

		}
	};
	/**
	 * Stores the token and this activity's class under BackgroundConnect's keys so a pending call
	 * can be restored; onStop posts it unless isCancel, and onStart removes it if it has not run
	 * yet.
	 */
	private Runnable saveRun = new Runnable() {

		@Override
		public void run() {
			ObjectSerializableUtil.writeObject(
					getApplicationContext(), token,
					BackgroundConnect.objectKey);
			ObjectSerializableUtil.writeObject(getApplicationContext(), ConnectTeacherActivity.class, BackgroundConnect.screenKey);
		}
	};
	/**
	 * Scheduled 10 seconds after makeQuestion succeeds, to ask the server to arrange other
	 * teachers for the same queue entry.
	 */
	private Runnable arrangeTeacherRun = new Runnable() {

		@Override
		public void run() {
			if (currentQueue <= 1) {
				makeArrange(token);
			}
		}
	};
	/**
	 * Scheduled 30 seconds after makeQuestion succeeds; with at most one recommended teacher in
	 * the list it asks whether to submit the question for a timed answer instead of waiting.
	 */
	private Runnable offlineRun = new Runnable() {

		@Override
		public void run() {
			if (mAdapter.getCount() <= 1) {
				showConfirm(new MessageDialogListener() {

					@Override
					public void confirm() {
						RequestParameter rp = RequestParameter
								.build("http://api.tutorhub.example/question/offline/change");
						NetCenter.Instance(ConnectTeacherActivity.this).post(
								rp, new ResponseHandler<Boolean>(
										ConnectTeacherActivity.this) {

									@Override
									public Boolean parser(String response)
											throws Exception {
										return new BooleanParser()
												.parse(response);
									}

									@Override
									public void onSuccess(
											RequestParameter requestParameter,
											Boolean response) {
										MobclickAgent.onEvent(
												ConnectTeacherActivity.this,
												"1005");
										AlertUtil.showToast(
												ConnectTeacherActivity.this,
												"提交成功");
										// On success the question flow leaves for PrimaryActivity
										// with the added category; on failure only a toast is
										// shown and waiting continues.
										Intent intent = new Intent(
												ConnectTeacherActivity.this,
												PrimaryActivity.class);
										intent.addCategory("com.velnovo.laoshibang.qa.finish");
										startActivity(intent);
									}

									@Override
									public void failureWithoutSystemException(
											RequestParameter requestParameter,
											Exception e) {
										AlertUtil.showToast(
												ConnectTeacherActivity.this,
												"提交失败");
									}
								});
					}

					@Override
					public void cancel() {
					}
				}, "老师无应答,是否提交到限时答疑?", "提交", "继续等待");
			}
		}
	};
	/**
	 * Set to true by cancelQueue so unBindAndUnregister skips saveRun; the background actions set
	 * it to false before finishing or cancelling.
	 */
	boolean isCancel = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on for as long as the call screen is waiting.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		robot = new AudioRobot(this, new int[]{R.raw.qav_video_request});
		setContentView(R.layout.activity_connect_teacher);
		// initData returns false for the two background actions, so no views are set up and
		// queueReceiver is never registered, which is why onDestroy tolerates the unregister
		// failure.
		if (initData(getIntent())) {
			initView();
			initViewData();
			// An empty question number means the server has not created the question yet; only
			// this path schedules the arrange and offline timers.
			if (TextUtils.isEmpty(token.getQuestionNum())) {
				makeQuestion(token);
			}
			// Starts the ring on its own thread so the playback call does not run on the main
			// thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					robot.play(R.raw.qav_video_request);
				}
			}).start();
		}
	}

	/**
	 * Chooses the launch case by intent action: background accept opens the whiteboard, background
	 * reject cancels, and any other action needs a token or a CONTACT extra.
	 */
	private boolean initData(Intent intent) {
		token = (QaToken) intent.getSerializableExtra("TOKEN");

		// The token from this intent goes straight to WhiteBoardActivity, and this screen finishes
		// without building its views.
		if ("com.velnovo.laoshibang.background.ok".equals(intent.getAction())) {
			Intent i = new Intent(this, WhiteBoardActivity.class);
			i.putExtra("TOKEN", token);
			startActivity(i);
			isCancel = false;
			finish();
			return false;
		}
		// cancelQueue finishes the activity once its request ends, so this screen closes too.
		if ("com.velnovo.laoshibang.background.no".equals(intent.getAction())) {
			isCancel = false;
			cancelQueue();
			return false;
		}
		if (token == null && intent.hasExtra("CONTACT")) {
			// a call from the chat (callteacher, makecall): that teacher, known by user name as the arranged one is
			String name = intent.getStringExtra("CONTACT").split("@")[0];
			// The user name is the part before the first "@", e.g. "lee@host" gives "lee", and it
			// fills the id and every name field; the avatar is left empty.
			Teacher t = new Teacher();
			t.setName(name);
			t.setId(name);
			t.setNickName(name);
			t.setFirstName(name);
			t.setAvatar("");
			token = QaToken.allocate();
			token.setType(QaToken.QaType.CALL_S2T);
			token.setTeacher(t);
		}
		// A normal launch without a token or a CONTACT extra cannot continue, because every later
		// step reads the token.
		if (token == null) {
			throw new NullPointerException("调用该activity请在intent里面出入QaToken.");
		}
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if ("com.velnovo.laoshibang.background.ok".equals(intent.getAction())) {
			token = (QaToken) intent.getSerializableExtra("TOKEN");
			Intent i = new Intent(this, WhiteBoardActivity.class);
			i.putExtra("TOKEN", token);
			startActivity(i);
			isCancel = false;
			finish();
			return;
		}
		if ("com.velnovo.laoshibang.background.no".equals(intent.getAction())) {
			isCancel = false;
			cancelQueue();
			return;
		}
	}

	@Override
	public void onBackPressed() {
		showConfirm(new MessageDialogListener() {

			@Override
			public void confirm() {
				cancelQueue();
			}

			@Override
			public void cancel() {

			}
		}, "退出此次提问?");
	}

	/**
	 * Called at creation and again after a teacher switch: a memory-cache hit shows the avatar at
	 * once, otherwise the default image is shown and a download into the head cache directory is
	 * started; it then reloads recommendations and registers queueReceiver.
	 */
	private void initViewData() {
		nameTV.setText(token.getTeacher().getNickName());
        Bitmap bitmap = ImageLoader.instance().getBitmapFromMemCache(
                token.getTeacher().getAvatar());
        avatarRiv.setEnabled(false);
        if (bitmap != null) {
            avatarRiv.setImageBitmap(bitmap);
        } else {
            avatarRiv.setImageResource(R.drawable.default_avatar_t);
            Download download = new Download();
            download.setUrl(token.getTeacher().getAvatar());
            download.setCacheDirs(CacheFileDirUtil.getInstance().getHeadDir());
            ImageLoader.instance().download(download, downloadListener);
        }
        loadTeacher();
        registerReceiver(queueReceiver, new IntentFilter(ServerMsg.SERVER_MSG_ACTION));
	}

	/**
	 * Sets up the cancel menu button, which asks the same question as back, and the recommendation
	 * list, where a pull down reloads and a pull up does nothing.
	 */
	private void initView() {
		setMenuVisibility(View.VISIBLE);
		setMenuLeftImageResource(-1);
		setMenuLeftText("取消");
		setMenuLeftClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showConfirm(new MessageDialogListener() {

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
		nameTV = (TextView) this.findViewById(R.id.tv_name);
		queenTV = (TextView) this.findViewById(R.id.tv_queen);
		avatarRiv = (RingImageView) this.findViewById(R.id.riv_avatar);
		queenTV.setText("正在呼叫...");
		mListView = (PullToRefreshListView) this
				.findViewById(R.id.lv_teachers);
		mAdapter = new RecommendTeacherAdapter(this,
				mListView.getRefreshableView());
		mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadTeacher();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
		mListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Switching is offered only once the question exists, since changeTeacher sends
                // the question number.
                if (!TextUtils.isEmpty(token.getQuestionNum())) {
                    final RecommendTeacher teacher = (RecommendTeacher) parent.getItemAtPosition(position);
                    showConfirm(new MessageDialogListener() {

                        @Override
                        public void confirm() {
                            // Confirming updates the token's teacher first, so the refreshed
                            // header and the recommendation request use the new teacher.
                            token.setTeacher(teacher);
                            initViewData();
                            changeTeacher(teacher.getId());
                            MobclickAgent.onEvent(ConnectTeacherActivity.this, "1017");
                        }

                        @Override
                        public void cancel() {
                            MobclickAgent.onEvent(ConnectTeacherActivity.this, "1018");
                        }
                    }, "确认切换老师?");
                }
            }
        });
	}

	/**
	 * Moves the queued question to another teacher; the response's two numbers overwrite the
	 * token's queue and question numbers, so later queue messages and accept notices are matched
	 * against the new queue number.
	 */
	private void changeTeacher(String id) {
		RequestParameter rp = RequestParameter
				.build("http://api.tutorhub.example/queue/change");
		rp.put("teacherId", id);
		rp.put("questionNumber", token.getQuestionNum());
		NetCenter.Instance(this).post(rp, new ResponseHandler<String[]>(this) {

			@Override
			public String[] parser(String response) throws Exception {
				return new QuestionIDParser().parse(response);
			}

			@Override
			public void onSuccess(RequestParameter requestParameter,
					String[] response) {
				// Element 0 is stored as the queue number and element 1 as the question number; a
				// null result leaves the token unchanged.
				if (getBaseContext() != null && response != null) {
					token.setQueueNum(response[0]);
					token.setQuestionNum(response[1]);
				}
			}

			@Override
			public void failureWithoutSystemException(
					RequestParameter requestParameter, Exception e) {
				AlertUtil.showToast(ConnectTeacherActivity.this,
						BaseParser.parseHTTPException(e));
			}

			@Override
			public void onFailure(RequestParameter requestParameter, Exception e) {
				super.onFailure(requestParameter, e);
			}

			@Override
			public void onPostRequest(RequestParameter requestParameter) {
			}
		});
	}

	/**
	 * Reads the JSON message and ignores it unless tutorRequestId equals the token's queue number,
	 * e.g. id "42" against queue "41" returns at once; bad JSON is caught and only printed.
	 */
	private BroadcastReceiver queueReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, Intent intent) {
			try {
				final String responderId, requestId, tName;
				String msg = intent.getStringExtra("message");
				JSONObject object = new JSONObject(msg);
				requestId = object.optString("tutorRequestId");
				responderId = object.optString("tutorResponderId");
				if (TextUtils.isEmpty(requestId)
						|| !requestId.equals(token.getQueueNum())) {
					return;
				}

				String type = object.optString("type");
				tName = object.optString("teacherUsername");
				// A "responder" message offers another teacher: accepting sends a responder
				// command to XMPPService, and declining reports the rejection to the server.
				if ("responder".equals(type)) {
					showConfirm(new MessageDialogListener() {

						@Override
						public void confirm() {
							// Kept so callReceiver can rebuild the token's teacher when the accept
							// notice comes from this user name.
							arrangeTeacher = tName;
							Command cmd = new Command();
							cmd.setResponderId(responderId);
							cmd.setQueueId(requestId);
							cmd.setTeacherUsername(tName);
							cmd.setType("responder");
							Intent msgIntent = new Intent(context,
									XMPPService.class);
							msgIntent.putExtra(XMPPService.ACTION_TYPE, 2);
							msgIntent.putExtra("CMD", cmd);
							startService(msgIntent);
							MobclickAgent.onEvent(ConnectTeacherActivity.this,
									"1022");
						}

						@Override
						public void cancel() {
							MobclickAgent.onEvent(ConnectTeacherActivity.this,
									"1023");
							rejectArrange(responderId);
						}
					}, "有另外一位老师愿意为你解答，是否接受?", "接受", "继续等待");
				} else if ("responderFail".equals(type)) {
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};
	private String arrangeTeacher;
	/**
	 * Registered with priority 1000 between onStart and onStop; accept notices for this queue move
	 * the call to the whiteboard, while reject, cancel and end notices cancel the queue without
	 * checking the queue id.
	 */
	private BroadcastReceiver callReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final TutorNotify tn = intent
					.getParcelableExtra("tutor");
			switch (tn.getType()) {
			case student_accept:
			case teacher_accept:
				// An accept for another queue changes nothing here, but the broadcast is still
				// aborted below.
				if (token.getQueueNum() != null && token.getQueueNum().equals(tn.getQueueId())) {
					
					// When the accepting JID equals the responder the student accepted, the
					// token's teacher becomes a plain Teacher built from that name with no avatar
					// set.
					if (!TextUtils.isEmpty(arrangeTeacher) 
					        && arrangeTeacher.equals(tn.getJid())) {
					    Teacher t = new Teacher();
					    t.setName(arrangeTeacher);
                        t.setId(arrangeTeacher);
                        t.setNickName(arrangeTeacher);
                        t.setFirstName(arrangeTeacher);
                        token.setTeacher(t);
                    }
					// The voice server address, link id, room JID, start time, tutor number and
					// remaining minutes all come from the notice and go into the token passed to
					// the whiteboard.
					Intent i = new Intent(context, WhiteBoardActivity.class);
					VoiceConfig vf = new VoiceConfig();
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
			case student_reject:
			case teacher_reject:
			case cancel_teacher_call_back:
			case cancel_call_teacher:
			case end_tutor:
				AlertUtil.showToast(context, "老师取消答疑");
				cancelQueue();
				break;
			default:
				break;
			}
			// Runs for every type, including unmatched ones, so receivers with lower priority
			// never see this call broadcast.
			abortBroadcast();
		}
	};

	/**
	 * Removing saveRun here cancels a save posted by onStop that has not run yet.
	 */
	private void bindAndRegister() {
		IntentFilter intentFilter = new IntentFilter(XMPPService.ACTION_CALL);
		intentFilter.setPriority(1000);
		registerReceiver(callReceiver, intentFilter);
		mHandler.removeCallbacks(saveRun);
	}

	/**
	 * Unless the call was cancelled, the token is saved so a call still waiting can be restored
	 * later.
	 */
	private void unBindAndUnregister() {
		unregisterReceiver(callReceiver);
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
	 * Tells the server the student declined a responder; the result is ignored whether it succeeds
	 * or fails.
	 */
	private void rejectArrange(String responder) {
		RequestParameter rp = RequestParameter
				.build("http://api.tutorhub.example/queue/student/arrange/reject");
		rp.put("tutorResponderId", responder);
		NetCenter.Instance(this).post(rp, new ResponseHandler<Boolean>(this) {

			@Override
			public Boolean parser(String response) throws Exception {
				return new BooleanParser().parse(response);
			}

			@Override
			public void onSuccess(RequestParameter requestParameter,
					Boolean response) {

			}

			@Override
			public void failureWithoutSystemException(
					RequestParameter requestParameter, Exception e) {
			}

			@Override
			public void onFailure(RequestParameter requestParameter, Exception e) {
				super.onFailure(requestParameter, e);
			}

			@Override
			public void onPostRequest(RequestParameter requestParameter) {
			}
		});
	}

	/**
	 * Sends the queue number, answer type and any content, grade and subject; photos are sent
	 * whenever attaches is non-null, while the sound record and duration are sent only when
	 * element 1 is non-empty, so the array needs at least two entries.
	 */
	private void makeArrange(QaToken token) {
		RequestParameter rp = RequestParameter
				.build("http://api.tutorhub.example/queue/student/arrange");
		rp.put("tutorRequestId", token.getQueueNum());
		rp.put("answerType", token.getType().toString());
		if (!TextUtils.isEmpty(token.getContent())) {
			rp.put("content", token.getContent());
		}
		if (token.getGrade() != null) {
			rp.put("grade", token.getGrade().getType());
		}

		if (token.getCourse() != null) {
			rp.put("subject", token.getCourse().getType());
		}
		String[] attaches = token.getAttaches();
		if (attaches != null) {
			rp.put("questionPhotos", attaches[0]);
			if (!TextUtils.isEmpty(attaches[1])) {
				rp.put("questionSoundRecord", attaches[1]);
				rp.put("questionSoundSeconds",
						"" + token.getAudioDuration());
			}
		}
		NetCenter.Instance(this).post(rp, new ResponseHandler<String[]>(this) {

			@Override
			public String[] parser(String response) throws Exception {
				return new ArrangeParser().parse(response);
			}

			@Override
			public void onSuccess(RequestParameter requestParameter,
					String[] response) {
				// Like changeTeacher, the response replaces the token's queue and question
				// numbers.
				if (getBaseContext() != null && response != null) {
					token.setQueueNum(response[0]);
					token.setQuestionNum(response[1]);
				}
			}

			@Override
			public void failureWithoutSystemException(
					RequestParameter requestParameter, Exception e) {

			}

			@Override
			public void onFailure(RequestParameter requestParameter, Exception e) {
				super.onFailure(requestParameter, e);
			}

			@Override
			public void onPostRequest(RequestParameter requestParameter) {
			}
		});
	}

	/**
	 * Creates the question for the token's teacher with the same optional fields as makeArrange,
	 * sending teacherId instead of tutorRequestId.
	 */
	private void makeQuestion(QaToken token) {
		RequestParameter rp = RequestParameter
				.build("http://api.tutorhub.example/question");
		rp.put("teacherId", token.getTeacher().getId());
		rp.put("answerType", token.getType().toString());
		if (!TextUtils.isEmpty(token.getContent())) {
			rp.put("content", token.getContent());
		}
		if (token.getGrade() != null) {
			rp.put("grade", token.getGrade().getType());
		}

		if (token.getCourse() != null) {
			rp.put("subject", token.getCourse().getType());
		}
		String[] attaches = token.getAttaches();
		if (attaches != null) {
			rp.put("questionPhotos", attaches[0]);
			if (!TextUtils.isEmpty(attaches[1])) {
				rp.put("questionSoundRecord", attaches[1]);
				rp.put("questionSoundSeconds",
						"" + token.getAudioDuration());
			}
		}
		NetCenter.Instance(this).post(rp, new ResponseHandler<String[]>(this) {

			@Override
			public String[] parser(String response) throws Exception {
				return new QuestionIDParser().parse(response);
			}

			@Override
			public void onSuccess(RequestParameter requestParameter,
					String[] response) {
				if (getBaseContext() != null && response != null) {
					token.setQueueNum(response[0]);
					token.setQuestionNum(response[1]);
					timeout = System.currentTimeMillis();
					// Both timers count from the moment the server confirms the question;
					// onDestroy removes them if the screen closes first.
					mHandler.postDelayed(arrangeTeacherRun, 10000);
					mHandler.postDelayed(offlineRun, 30000);
				}
			}

			@Override
			public void failureWithoutSystemException(
					RequestParameter requestParameter, Exception e) {
				// Without a question there is nothing to wait for, so any failure closes the
				// screen.
				AlertUtil.showToast(ConnectTeacherActivity.this,
						BaseParser.parseHTTPException(e));
				finish();
			}

            @Override
            public void onFailure(RequestParameter requestParameter, Exception e) {
                super.onFailure(requestParameter, e);
                finish();
            }

			@Override
			public void onPostRequest(RequestParameter requestParameter) {
			}
        });
	}

	/**
	 * Sends a DELETE on the queue with no parameters; isCancel is set before finish so the coming
	 * onStop does not save the token.
	 */
	private void cancelQueue() {
		RequestParameter rp = RequestParameter
				.build("http://api.tutorhub.example/queue");
		NetTool.Instance().delete(rp, new ResponseHandler<Boolean>(this) {

			@Override
			public Boolean parser(String response) throws Exception {
				return new BooleanParser().parse(response);
			}

			@Override
			public void onPostRequest(RequestParameter requestParameter) {
				super.onPostRequest(requestParameter);
				isCancel = true;
				finish();
			}

		});
	}

	/**
	 * Requests recommendations filtered by grade, subject and, once it exists, the question
	 * number; the parser is given the current teacher's id.
	 */
	private void loadTeacher() {
		RequestParameter rp = RequestParameter
				.build("http://api.tutorhub.example/tutor/teachers/recommendation");
		if (token.getGrade() != null) {
			rp.put("grade", token.getGrade().getType());
		}

		if (token.getCourse() != null) {
			rp.put("subject", token.getCourse().getType());
		}
		if (!TextUtils.isEmpty(token.getQuestionNum())) {
			rp.put("questionNumber", token.getQuestionNum());
		}
		NetCenter.Instance(this).get(
				rp,
				new ResponseHandler<List<RecommendTeacher>>(this) {

					@Override
					public List<RecommendTeacher> parser(String response)
							throws Exception {
						return new TeacherRecommendParser(token.getTeacher()
								.getId()).parse(response);
					}

					@Override
					public void onSuccess(RequestParameter requestParameter,
							List<RecommendTeacher> response) {
						if (getBaseContext() != null) {
							// New results are appended to the existing list rather than replacing
							// it, and then the adapter starts loading the pictures.
							mAdapter.appendData(response);
							mAdapter.notifyDataSetChanged();
							mAdapter.asyncPicture();
						}
					}

					@Override
					public void onPostRequest(RequestParameter requestParameter) {
						String label = DateUtils.formatDateTime(
								getBaseContext(), System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						// Update the LastUpdatedLabel
						mListView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);

						// Call onRefreshComplete when the list has been
						// refreshed.
						mListView.onRefreshComplete();
					}

					@Override
					public void failureWithoutSystemException(
							RequestParameter requestParameter, Exception e) {
						AlertUtil.showToast(ConnectTeacherActivity.this,
								BaseParser.parseHTTPException(e));
					}
				});
	}

	/**
	 * Builds the dialog on first use, then always resets its buttons, text and listener; if it is
	 * already showing, only those are swapped, so a later prompt such as the offline question
	 * replaces the pending one's listener.
	 */
	private void showConfirm(MessageDialogListener listener, String content,
			String yes, String no) {
		if (dialogYesNo == null) {
			dialogYesNo = new MessageDialogYesNo(this).build(listener, yes, no)
					.setContent(content);

		}
		dialogYesNo.setYes(yes);
		dialogYesNo.setNo(no);
		dialogYesNo.setContent(content);
		dialogYesNo.setListener(listener);
		if (!dialogYesNo.isShowing()) {
			dialogYesNo.showAtLocation(getWindow().getDecorView(),
					Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * Uses the default confirm and cancel labels.
	 */
	private void showConfirm(MessageDialogListener listener, String content) {
		showConfirm(listener, content, "确定", "取消");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the pending timers so neither makeArrange nor the offline prompt runs after the
		// screen is gone.
		mHandler.removeCallbacks(offlineRun);
		mHandler.removeCallbacks(arrangeTeacherRun);
		try {
			unregisterReceiver(queueReceiver);
		} catch (IllegalArgumentException e) {
			// not registered when started with a background action
		}
		// Releases the audio player on a worker thread, matching how playback was started.
		new Thread(new Runnable() {

			@Override
			public void run() {
				robot.release();
			}
		}).start();
	}
}
