/*
 * Builds a question draft from a grade and course choice, text that is typed or filled in by voice
 * recognition, and an optional picture, all held in one AnswerBlock. Each part of the draft is
 * written to the "askActivity_pref" preferences under A_* keys and read back in onCreate, so the
 * draft survives leaving the screen. clearLocalData can wipe that store from elsewhere and set a
 * CLEAR flag; onRestart sees the flag and empties the form. A picture comes from
 * ImageSelectFragment through OriginalSystemCamera, is prepared on a background thread, is handed
 * to PictureProcessActivity, and the path that comes back is stored and shown. The next button
 * checks the draft and passes it to AskTypeActivity.
 */
package com.velnovo.laoshibang.ui.activity;

import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovo.laoshibang.Config;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.AnswerBlock;
import com.velnovo.laoshibang.datastructure.Course;
import com.velnovo.laoshibang.datastructure.Grade;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.net.parser.QuestionIDParser;
import com.velnovo.laoshibang.ui.activity.fragment.ImageSelectFragment;
import com.velnovo.laoshibang.ui.activity.fragment.QATypeFragment;
import com.velnovo.laoshibang.ui.activity.fragment.RecorderFragment;
import com.velnovo.laoshibang.ui.activity.fragment.SubjectFragment;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.CacheFileDirUtil;
import com.velnovo.laoshibang.util.OriginalSystemCamera;
import com.mj.ahttp.RequestParameter;

import java.io.File;

public class AskActivity extends BaseActivity {
	/**
	 * Preferences file for the draft, public so clearLocalData callers and this activity use the
	 * same store.
	 */
	public static final String PRE_NAME = "askActivity_pref";

	/**
	 * The draft every listener reads and writes; it is created in onCreate before any view code
	 * runs and travels to later screens as the "ANSWER_BLOCK" extra.
	 */
	private AnswerBlock answerBlock;

	private View choseSubject;

	/**
	 * Applies a choice from SubjectFragment to the draft and the label, then persists it so
	 * loadLocalData can restore it later.
	 */
	private SubjectFragment.GradeChoice gradeListener = new SubjectFragment.GradeChoice() {

		@Override
		public void choose(Grade g, Course c) {
			answerBlock.setParameter(g, c);
			gcTV.setText(g.getName() + " " + c.getName());
			save2Local(g, c);
		}
	};
	private TextView gcTV;
	/**
	 * Time in milliseconds of the delete press that armed picture deletion; onKeyDown deletes only
	 * when the next press comes less than 2000 ms after it.
	 */
	long lastTime = 0;

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (Config.isDebug) {
				Log.e("", "s:" + s + " count:" + count + " start:" + start
						+ " before:" + before);
			}
			// Once the text is empty and a picture is shown, further deletes will reach the
			// picture, so the prompt appears now.
			if (s.length() == 0 && checkImageDelete()) {
				AlertUtil
						.showToast(AskActivity.this, "再按一次回退键删除照片");
				// Putting lastTime 5000 ms in the past makes the next delete press a first press:
				// one second later the gap is 6000 ms, which is not below 2000, so onKeyDown shows
				// the prompt again and arms the timer.
				lastTime = System.currentTimeMillis() - 5000;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
	private EditText txt;
	private ImageView pic;
	private View picPanel;
	private View record;
	private View selectImage;
	private RecorderFragment recorderfg;
	private View inputPanel;
	private ProgressDialog pbDialog;
	/**
	 * Progress view for the upload or create step; it is hidden before a new one is shown and
	 * again in onPostRequest.
	 */
	AlertUtil.ProgressView vpb;

	public AskActivity() {
	}

	@Override
	protected PageInfo trackPage() {
		return new PageInfo("提问",
				"/AskActivity");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask);
		// Must run before initView and loadLocalData, because both write into the draft.
		answerBlock = AnswerBlock.allocate();
		initView();
		// Runs after initView because it fills gcTV, txt and the picture views.
		loadLocalData();
	}

	/**
	 * Empties the stored draft, then sets CLEAR in a second commit so the flag outlives the clear;
	 * a stopped instance reads it in onRestart and resets its fields.
	 */
	public static void clearLocalData(Context mContext) {
		SharedPreferences sf = mContext.getSharedPreferences(PRE_NAME,
				Context.MODE_PRIVATE);
		sf.edit().clear().commit();
		sf.edit().putBoolean("CLEAR", true).commit();
	}

	private void loadLocalData() {
		SharedPreferences sf = getSharedPreferences(PRE_NAME,
				Context.MODE_PRIVATE);
		// A newly created instance has just read the stored draft, so a pending CLEAR is dropped
		// to keep a later onRestart from wiping it.
		sf.edit().putBoolean("CLEAR", false).commit();
		String gi, gn, gt;
		String ci, cn, ct;
		gi = sf.getString("A_GI", "");
		gn = sf.getString("A_GN", "");
		gt = sf.getString("A_GT", "");
		ci = sf.getString("A_CI", "");
		cn = sf.getString("A_CN", "");
		ct = sf.getString("A_CT", "");
		// Grade and course are restored only when both type values are present; ids and names may
		// be empty.
		if (!TextUtils.isEmpty(gt) && !TextUtils.isEmpty(ct)) {
			answerBlock.setParameter(new Grade(gi, gn, gt), new Course(ci, cn,
					ct));
			gcTV.setText(gn + " " + cn);
		}

		// If the stored path no longer decodes, showPicture falls back to deleteImage and forgets
		// it.
		String picture = sf.getString("A_PICTURE", "");
		if (!TextUtils.isEmpty(picture)) {
			answerBlock.setContentPic(picture);
			showPicture(picture);
		}

		String content = sf.getString("A_CONTENT", "");
		if (!TextUtils.isEmpty(content)) {
			answerBlock.setContentTxt(content);
			txt.setText(content);
		}
	}

	/**
	 * Writes id, name and type for the grade and the course under the six keys loadLocalData
	 * reads.
	 */
	private void save2Local(Grade g, Course c) {
		SharedPreferences sf = getSharedPreferences(PRE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sf.edit();
		editor.putString("A_GI", g.getId()).putString("A_GN", g.getName())
				.putString("A_GT", g.getType()).putString("A_CI", c.getId())
				.putString("A_CN", c.getName()).putString("A_CT", c.getType())
				.commit();
	}

	private void savePic2Local(String picture) {
		SharedPreferences sf = getSharedPreferences(PRE_NAME,
				Context.MODE_PRIVATE);
		sf.edit().putString("A_PICTURE", picture).commit();
	}

	private void saveContent2Local(String content) {
		SharedPreferences sf = getSharedPreferences(PRE_NAME,
				Context.MODE_PRIVATE);
		sf.edit().putString("A_CONTENT", content).commit();
	}

	/**
	 * Clears the preview and its tap handler, deletes the file at the draft path if it exists, and
	 * forgets the path in memory and in preferences, where putString with null removes the key.
	 */
	private void deleteImage() {
		pic.setImageBitmap(null);
		pic.setTag(null);
		pic.setOnClickListener(null);
		File f = null;
		if (!TextUtils.isEmpty(answerBlock.getContentPic())) {
			f = new File(answerBlock.getContentPic());
			if (f.exists()) {
				f.delete();
			}
		}
		savePic2Local(null);
		answerBlock.setContentPic(null);
		picPanel.setVisibility(View.GONE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Trimmed text is saved on every stop so the draft survives until the next onCreate.
		saveContent2Local(txt.getText().toString().trim());
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		SharedPreferences sf = getSharedPreferences(PRE_NAME,
				Context.MODE_PRIVATE);
		// Set by clearLocalData while this instance was in the background.
		boolean needClear = sf.getBoolean("CLEAR", false);
		if (needClear) {
			sf.edit().putBoolean("CLEAR", false).commit();
			answerBlock.setParameter(null, null);
			answerBlock.setContentTxt(null);
			deleteImage();
			gcTV.setText(getString(R.string.select_subject));
			txt.setText(null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		// Handled here only when the cursor is at position 0 and a picture is shown. The first
		// press shows a prompt and records the time; a second press within 2000 ms deletes the
		// picture. Example: press at 10000, then at 11500, gap 1500 < 2000, so the picture is
		// deleted.
		if (keyCode == KeyEvent.KEYCODE_DEL && txt.getSelectionStart() == 0
				&& checkImageDelete()) {
			long current = System.currentTimeMillis();
			if (current - lastTime < 2000) {
				deleteImage();
			} else {
				if (Config.isDebug)
					Log.e("", "onKeyDown");
				AlertUtil.showToast(this,
						"再按一次回退键删除照片");
				lastTime = current;
			}
			// The key is reported as consumed in both branches, so the default handler never sees
			// it.
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	/**
	 * The panel's visibility is the single signal for whether a picture is shown: showPicture
	 * makes it visible and deleteImage hides it.
	 */
	private boolean checkImageDelete() {
		return picPanel.getVisibility() == View.VISIBLE;
	}

	private void initView() {

		getMenu().setTitle(getString(R.string.title_ask));
		getMenu().getMenu_right_btn().setVisibility(View.INVISIBLE);
		getMenu().getMenu_left_btn().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						AskActivity.this.onBackPressed();
					}
				});
		txt = (EditText) findViewById(R.id.et_ask_text);
		txt.addTextChangedListener(textWatcher);
		pic = (ImageView) findViewById(R.id.iv_ask_pic);
		picPanel = findViewById(R.id.rl_ask_pic);
		picPanel.setVisibility(View.GONE);

		gcTV = (TextView) findViewById(R.id.tv_grade_subject);
		choseSubject = findViewById(R.id.ll_select_subject);
		choseSubject.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Left and top of the selector, relative to its parent, tell the fragment where to
				// open.
				int[] location = new int[] { choseSubject.getLeft(),
						choseSubject.getTop() };

				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				SubjectFragment sf = (SubjectFragment) fm
						.findFragmentByTag("choiceSubject");
				// The first tap creates and adds the fragment with the current choice preselected;
				// later taps show the hidden instance again and call onResume so it refreshes.
				if (sf == null) {
					Grade g = answerBlock.getParameter().mGrade;
					Course c = answerBlock.getParameter().mSubject;
					String gK = null, cK = null, title = null;
					// A preselection is passed only when both grade and course are set; otherwise
					// the keys and title stay null.
					if (g != null && c != null) {
						gK = g.getType();
						cK = c.getType();
						title = g.getName() + " " + c.getName();
					}
					sf = SubjectFragment.newInstance(location, gK, cK, title);
					sf.registerListener(gradeListener);
					ft.add(R.id.fl_subject_fragment, sf, "choiceSubject");
				} else {
					ft.show(sf);
					sf.onResume();
				}
				ft.commit();
			}

		});

		selectImage = findViewById(R.id.tv_photo);
		selectImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				FragmentManager fm = getSupportFragmentManager();
				// A new fragment on each tap, on the back stack so Back or popBackStack removes
				// it; the callback is registered before the commit.
				ImageSelectFragment sf = ImageSelectFragment.newInstance();
				sf.registerCallback(callback);
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(R.id.fl_camera_fragment, sf, "choiceImage");
				ft.addToBackStack(null);
				ft.commit();
			}
		});

		inputPanel = findViewById(R.id.rl_input);
		findViewById(R.id.btn_next).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only non-empty trimmed text replaces the draft's text; an empty field
						// leaves the earlier value in place.
						String t = txt.getText().toString().trim();
						if (!TextUtils.isEmpty(t)) {
							answerBlock.setContentTxt(t);
						}
						// AskTypeActivity starts only when answerBlock.check accepts the draft.
						if (answerBlock.check(AskActivity.this)) {
							Intent intent = new Intent(AskActivity.this,
									AskTypeActivity.class);
							intent.putExtra("ANSWER_BLOCK", answerBlock);
							startActivity(intent);
						}
					}
				});

		record = findViewById(R.id.tv_recorder);
		record.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				FragmentManager fm = getSupportFragmentManager();
				Fragment recorderFm = fm.findFragmentByTag("recorder");

				// Only one recorder at a time; taps while it is still in the manager do nothing.
				if (recorderFm == null) {
					recorderfg = RecorderFragment.newInstance();
					FragmentTransaction ft = fm.beginTransaction();
					ft.add(R.id.fl_recorder_fragment, recorderfg, "recorder");
					ft.addToBackStack(null);
					ft.commit();
					recorderfg
							.setRecognizerCallBack(new RecorderFragment.RecognizerCallback() {

								@Override
								public void ultimate(String result) {
									if (!filterVoiceCmd(result)) {
										int p = txt.getSelectionStart();
										StringBuffer sb = new StringBuffer(txt
												.getText().toString());

										// When p equals the length the cursor is at the end, so
										// the result is appended instead.
										if (p < sb.length()) {
											sb.insert(p, result);
											txt.setText(sb.toString());
											txt.setSelection(result.length() + p);
										} else {
											txt.append(result);
											txt.setSelection(txt.length());
										}
									}
								}

								@Override
								public void candidate(String result) {
									if (!filterVoiceCmd(result)) {
										int p = txt.getSelectionStart();
										StringBuffer sb = new StringBuffer(txt
												.getText().toString());

										if (p < sb.length()) {
											sb.insert(p, result);
											txt.setText(sb.toString());
											txt.setSelection(result.length() + p);
										} else {
											txt.append(result);
											txt.setSelection(txt.length());
										}
									}
								}
							});
				}
			}
		});
	}

	/**
	 * Returns true when t was consumed as a command or dropped, and false when the caller should
	 * insert it. A lone "。" is dropped when the field is empty or already ends with one. The
	 * delete command clears the field, and the select-all command selects everything. Null or
	 * empty t returns true, so nothing is inserted.
	 */
	private boolean filterVoiceCmd(String t) {
		boolean insert = true;
		if (!TextUtils.isEmpty(t)) {
			String current = txt.getText().toString();
			if ("。".equals(t)
					&& (current.endsWith("。") || "".equals(current))) {
				return true;
			}
			String delCmd = getString(R.string.voice_cmd_del);
			String selectCmd = getString(R.string.voice_cmd_select_all);
			if (t.startsWith(delCmd)
					|| (!current.contains(delCmd) && (current + t).contains(delCmd))) {
				txt.setText("");
			} else if (t.startsWith(selectCmd)) {
				Selection.selectAll(txt.getText());
			} else {
				insert = false;
			}
		}
		return insert;
	}

	/**
	 * Codes for the first processing pass after capture and for re-editing a shown picture;
	 * onActivityResult offers any other code to camera.isActivityResult.
	 */
	final private int PROCESS_PIC_REQUEST_CODE = 17;
	final private int EDIT_PIC_REQUEST_CODE = 18;

	private OriginalSystemCamera camera;
	/**
	 * Both choices create the camera lazily, discard the previous picture, and target a new jpg in
	 * the image cache directory, named by the current time in milliseconds.
	 */
	private ImageSelectFragment.ImageSelectType callback = new ImageSelectFragment.ImageSelectType() {

		@Override
		public void selectFromCamera() {
			if (camera == null) {
				camera = new OriginalSystemCamera(AskActivity.this, dispatcher);
			}
			resetPictureResource();
			String savePath = CacheFileDirUtil.getInstance().getImageCacheDir()
					+ "/" + System.currentTimeMillis() + ".jpg";
			camera.takePicture(Uri.fromFile(new File(savePath)));
		}

		@Override
		public void selectFromLocal() {
			if (camera == null) {
				camera = new OriginalSystemCamera(AskActivity.this, dispatcher);
			}
			resetPictureResource();
			String savePath = CacheFileDirUtil.getInstance().getImageCacheDir()
					+ "/" + System.currentTimeMillis() + ".jpg";
			camera.selectPicture(Uri.fromFile(new File(savePath)));
		}
	};

	/**
	 * Lets OriginalSystemCamera launch its intents through this activity, so their results arrive
	 * in onActivityResult here.
	 */
	private OriginalSystemCamera.IntentDispatcher dispatcher = new OriginalSystemCamera.IntentDispatcher() {

		@Override
		public void startActivityForResultIntent(Intent intent, int requestCode) {
			startActivityForResult(intent, requestCode);
		}
	};

	/**
	 * Deletes the old picture file and clears the path before the call to deleteImage, so
	 * deleteImage then finds no path and only clears the view.
	 */
	private void resetPictureResource() {
		String p = answerBlock.getContentPic();
		if (!TextUtils.isEmpty(p)) {
			File f = new File(p);
			if (f.exists()) {
				f.delete();
			}
			answerBlock.setContentPic(null);
			savePic2Local(null);
			deleteImage();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * A null bitmap, from a missing or unreadable file, sends control to deleteImage so no stale
	 * path is kept. A tap reopens PictureProcessActivity on the path stored in the tag, with a
	 * scale-up animation on Jelly Bean and later.
	 */
	private void showPicture(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap != null) {
			pic.setImageBitmap(bitmap);
			pic.setTag(path);
			picPanel.setVisibility(View.VISIBLE);
			pic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AskActivity.this,
							PictureProcessActivity.class);
					intent.putExtra("PICTURE_PATH", pic.getTag().toString());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						ActivityOptions opts = ActivityOptions
								.makeScaleUpAnimation(v, v.getLeft(),
										v.getTop(), v.getWidth(), v.getHeight());
						startActivityForResult(intent, EDIT_PIC_REQUEST_CODE,
								opts.toBundle());
					} else {
						startActivityForResult(intent, EDIT_PIC_REQUEST_CODE);
					}
				}
			});
		} else {
			deleteImage();
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Results from the first processing pass and from an edit both store the returned path,
		// persist it and show it.
		if (resultCode == RESULT_OK) {
			if (requestCode == PROCESS_PIC_REQUEST_CODE) {

				String path = data
						.getStringExtra("PICTURE_PATH");
				answerBlock.setContentPic(path);
				savePic2Local(path);
				showPicture(path);
			} else if (requestCode == EDIT_PIC_REQUEST_CODE) {
				String path = data
						.getStringExtra("PICTURE_PATH");
				answerBlock.setContentPic(path);
				savePic2Local(path);
				showPicture(path);
			} else {
				// For a camera result, the dialog opens and the image-select fragment is popped
				// once. camera.onActivityResult then runs off the UI thread, and its outcome is
				// posted to mHandler.
				if (camera != null && camera.isActivityResult(requestCode)) {
					if (pbDialog == null) {
						pbDialog = new ProgressDialog(this);
						pbDialog.setMessage("正在压缩图片...");
						pbDialog.setIndeterminate(true);
						pbDialog.setCancelable(false);
					}
					// The pop and the show happen only while the dialog is hidden, so a repeated
					// result does not pop another back stack entry.
					if (!pbDialog.isShowing()) {
						getSupportFragmentManager().popBackStack();
						pbDialog.show();
					}
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								if (camera.onActivityResult(requestCode,
										resultCode, data)) {
									mHandler.sendEmptyMessage(PICTURE_READY);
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
			}
		} else {
			// A cancelled capture or selection discards its target file; a cancelled edit keeps
			// the current picture.
			if (requestCode != EDIT_PIC_REQUEST_CODE) {
				reset();
			}
		}
	}

	/**
	 * Returns early when there is no camera or target uri; otherwise deletes the target file,
	 * clears the draft picture and resets the camera.
	 */
	private void reset() {
		if (camera == null || camera.getUri() == null) {
			return;
		}
		String path = camera.getUri().getPath();
		if (!TextUtils.isEmpty(path)) {
			File f = new File(path);
			f.delete();
		}
		answerBlock.setContentPic(null);
		savePic2Local(null);
		camera.reset();
	}

	/**
	 * Message codes the worker thread sends to mHandler.
	 */
	final private int PICTURE_READY = 0x41;
	final private int PICTURE_FAILED = 0x42;
	/**
	 * Created with no looper argument while the activity is built, so it handles messages on the
	 * main thread, where dialogs and activity starts are allowed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			// The prepared file goes to PictureProcessActivity, and its result returns under
			// PROCESS_PIC_REQUEST_CODE.
			case PICTURE_READY:
				if (pbDialog != null) {
					pbDialog.dismiss();
				}
				Intent intent = new Intent(AskActivity.this,
						PictureProcessActivity.class);
				intent.putExtra("PICTURE_PATH",
						camera.getUri().getPath());
				startActivityForResult(intent, PROCESS_PIC_REQUEST_CODE);
				break;
			case PICTURE_FAILED:
				AlertUtil.showToast(AskActivity.this,
						getString(R.string.image_failed));
				if (pbDialog != null) {
					pbDialog.dismiss();
				}
				break;
			}

		}
	};

	private void uploadData() {

	}

	/**
	 * Posts the text, the grade and subject types, and the remote thumbnail when present; the
	 * grade and subject are dereferenced, so both must be set. The parser's two strings become the
	 * question values, then AskStepTwoActivity opens with the input panel's bounds and no
	 * transition.
	 */
	private void createQuestion() {
		RequestParameter rp = RequestParameter
				.build("http://api.qa-service.example/question");
		if (!TextUtils.isEmpty(answerBlock.getContentTxt())) {
			rp.put("content", answerBlock.getContentTxt());
		}
		rp.put("grade", answerBlock.getParameter().mGrade.getType());
		rp.put("subject", answerBlock.getParameter().mSubject.getType());
		if (!TextUtils.isEmpty(answerBlock.getContentPicRemote())) {
			rp.put("thumbnail", answerBlock.getContentPicRemote());
		}
		NetCenter.Instance(this).post(rp, new ResponseHandler<String[]>(this) {
			@Override
			public String[] parser(String response) throws Exception {
				return new QuestionIDParser().parse(response);
			}

			@Override
			public void onSuccess(RequestParameter requestParameter,
					String[] response) {
				// Each callback returns early when the activity has no base context.
				if (AskActivity.this.getBaseContext() == null) {
					return;
				}
				if (response != null) {
					answerBlock.setQuestion(response[0]);
					answerBlock.setQuestionN(response[1]);
					Intent i = new Intent(AskActivity.this,
							AskStepTwoActivity.class);
					i.putExtra("ANSWER_BLOCK", answerBlock);
					int[] area = new int[] { inputPanel.getLeft(),
							inputPanel.getTop(), inputPanel.getWidth(),
							inputPanel.getHeight() };
					i.putExtra("INPUT_AREA", area);
					startActivity(i);
					overridePendingTransition(0, 0);

				}

			}

			@Override
			public void onFailure(RequestParameter requestParameter,
					Exception e) {
				super.onFailure(requestParameter, e);
				if (AskActivity.this.getBaseContext() == null) {
					return;
				}
				// The error is shown as a toast unless isIntercept reports it as already handled.
				if (!isIntercept(e)) {
					AlertUtil.showToast(AskActivity.this,
							BaseParser.parseHTTPException(e));
				}

			}

			@Override
			public void onPostRequest(RequestParameter requestParameter) {
				if (AskActivity.this.getBaseContext() == null) {
					return;
				}
				AlertUtil.hideProgressView(vpb, AskActivity.this);

			}
		});

	}

	@Override
	public void onBackPressed() {
		// The subject, image and type fragments each get a chance to consume Back, in that order;
		// the subject fragment only while visible.
		Fragment fg = getSupportFragmentManager().findFragmentByTag(
				"choiceSubject");
		if (fg != null) {
			if (!fg.isHidden() && ((SubjectFragment) fg).onBackPressed()) {
				return;
			}
		}
		fg = getSupportFragmentManager().findFragmentByTag("choiceImage");
		if (fg != null) {
			if (((ImageSelectFragment) fg).onBackPressed()) {
				return;
			}
		}
		fg = getSupportFragmentManager().findFragmentByTag(
				"qaType");
		if (fg != null) {
			if (((QATypeFragment) fg).onBackPressed()) {
				return;
			}
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * For type 1, any previous progress view is hidden first. With a picture the upload step runs;
	 * without one, the question is created directly. Other types are ignored.
	 */
	private QATypeFragment.QATypeChoice qaTypeCallback = new QATypeFragment.QATypeChoice() {

		@Override
		public void typed(int type) {
			switch (type) {
			case 1:
				if (vpb != null) {
					AlertUtil.hideProgressView(vpb, AskActivity.this);
				}
				if (!TextUtils.isEmpty(answerBlock.getContentPic())) {
					vpb = AlertUtil.showProgressView(AskActivity.this, null,
							"上传文件(1/2)", "正在上传");
					uploadData();
				} else {
					vpb = AlertUtil.showProgressView(AskActivity.this, null,
							"创建问题", "正在创建");
					createQuestion();
				}

				break;
			default:
				break;
			}
		}
	};
}
