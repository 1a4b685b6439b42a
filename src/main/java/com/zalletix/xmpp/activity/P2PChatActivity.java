/*
 * A one-to-one chat screen for the peer whose id arrives in the CHATID extra. The conversation is
 * read from the local database by a loader and shown in a list. Text is sent through the bound
 * XMPPService. Camera or gallery images and held-button voice recordings are first stored as
 * SENDING rows, then uploaded to the object store and sent with their url. Worker threads,
 * recorder callbacks and downloads all report through mHandler, whose REFRESH message restarts the
 * loader. A database listener, registered between onStart and onStop, also triggers REFRESH.
 */
package com.zalletix.xmpp.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.AsyncTaskLoader;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalletix.xmpp.ClientConfig;
import com.zalletix.xmpp.R;
import com.zalletix.xmpp.XMPPService;
import com.zalletix.xmpp.XMessage;
import com.zalletix.xmpp.component.media.AmplitudeTouch;
import com.zalletix.xmpp.component.media.AudioMessage;
import com.zalletix.xmpp.component.media.IState;
import com.zalletix.xmpp.qa.Attach;
import com.zalletix.xmpp.qa.Audio;
import com.zalletix.xmpp.qa.Image;
import com.zalletix.xmpp.sqlite.DBHelper;
import com.zalletix.xmpp.util.CacheFileDirUtil;
import com.zalletix.xmpp.util.ImageGrab;
import com.velnovo.laoshibang.component.oss.OssCallBack;
import com.velnovo.laoshibang.component.oss.OssCenter;
import com.velnovo.laoshibang.component.oss.OssException;
import com.velnovo.laoshibang.component.oss.OssFile;
import com.velnovo.laoshibang.util.OriginalSystemCamera;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.zalletix.xmpp.util.SourceParserUtil;
import com.obvivio.download.DownloadCallback;
import com.obvivio.download.FileBlock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.id.StanzaIdUtil;

/**
 * The activity is its own callback for loader id 0, which always yields a DBLoader for the current
 * oppositeID.
 */
public class P2PChatActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor> {
	protected ListView chatList;
	private Button send;
	private EditText sendET;
	protected GridView extra;
	private CheckBox audio;

	private ImageView ivExtra;
	protected ChatP2PAdapter chatP2PAdapter;
	private AmplitudeTouch touch;
	private Button btnAudio;
	protected AudioMessage audioMessage;

	private XMPPService xmppService;
	/**
	 * xmppService is null until the bind completes and again after a disconnect, so each path that
	 * sends checks it or takes a snapshot of it first.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			xmppService = ((XMPPService.XMPPBinder) service).getService();

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			xmppService = null;

		}
	};
	/**
	 * Created lazily on the first gallery or camera pick; onActivityResult ignores results while
	 * it is still null.
	 */
	private OriginalSystemCamera camera;
	/**
	 * Lets the camera helper launch its intents through this activity, so their results come back
	 * to onActivityResult here.
	 */
	private OriginalSystemCamera.IntentDispatcher dispatcher = new OriginalSystemCamera.IntentDispatcher() {
		@Override
		public void startActivityForResultIntent(Intent intent, int requestCode) {
		 	startActivityForResult(intent, requestCode);
		}
	};

	/**
	 * Message codes for mHandler; REFRESH is 0x11, which is 17, so none of the codes equal 0.
	 */
	private  final int PICTURE_READY=65;
	private final int PICTURE_FAILED=66;
	private final int PICTURE_PREPARED=67;
	private ProgressDialog pbDialog;
	private final int REFRESH = 0X11;

	/**
	 * Because dispatchMessage is overridden, posted Runnables also pass through this switch after
	 * running, with what 0, which matches no case.
	 */
	private Handler mHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case PICTURE_FAILED:
				if (pbDialog != null) {
					pbDialog.dismiss();
				}
				break;
			case PICTURE_READY:
				if (pbDialog != null) {
					pbDialog.dismiss();
				}
				// Builds the outgoing message on the main thread, with one image attachment
				// pointing at the camera's output path. It saves the row so the image shows at
				// once, then starts the upload.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						XMessage xm = buildXMessage();
						List<Attach> attaches = new ArrayList<>();
						Image image = new Image();
						image.setId(xm.getId());
						image.setCache(camera.getUri().getPath());
						image.setFileType("image/png");
						attaches.add(image);
						xm.setAttaches(attaches);
						DBHelper.getInstance(getApplicationContext()).saveMessage(xm);
						mHandler.sendEmptyMessage(REFRESH);
						uploadData(image.getId(), image.getCache(), image.getFileType(), xm);
					}
				});
				break;
			case REFRESH:
				// Restarting loader 0 calls onCreateLoader again, so the query uses whatever
				// oppositeID holds at that moment.
				getLoaderManager().restartLoader(0, null, P2PChatActivity.this);
				break;
			case PICTURE_PREPARED:
				// obj is the FileBlock whose id was the row _id passed to ImageGrab. The bitmap is
				// set only if a row view with that id is currently in the list; otherwise the
				// decoded image is dropped.
				FileBlock fb = (FileBlock) msg.obj;
				Bitmap bitmap = BitmapFactory.decodeFile(fb.getSavePath());
				if (bitmap != null) {
					View convertView = chatList.findViewById(fb.getId());
					if (convertView != null) {
						ChatP2PAdapter.ViewHolderImage holder = (ChatP2PAdapter.ViewHolderImage) convertView.getTag();
						if (holder != null) {
							holder.image.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
							chatList.setSelection(chatP2PAdapter.getCount() - 1);
						}
					}
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatp2p_activity);
		// AMR narrowband at 8000 Hz, matching the .amr file names and the audio/amr type given to
		// recordings.
		audioMessage = new AudioMessage();
		audioMessage.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		audioMessage.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		audioMessage.setSamplingRate(8000);
		// Each branch posts its work to mHandler, so adapter and view changes run on the main
		// thread.
		audioMessage.setState(new IState() {

			@Override
			public void state(final int state, final Object obj) {
				switch (state) {
				// The adapter gets the path now playing; pause, stop and error clear it with null.
				case IState.PLAY_START:
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							String playPath = obj.toString();
							chatP2PAdapter.uiPlay(playPath);
						}
					});

					break;
				case IState.PLAY_PAUSE:
				case IState.PLAY_STOP:
				case IState.PLAY_ERROR:
					mHandler.post(new Runnable() {

						@Override
						public void run() {

							chatP2PAdapter.uiPlay(null);
						}
					});
					break;
				// A SENDING row is saved as soon as recording starts, and the message is kept as
				// btnAudio's tag. The stop and error branches read it back from there.
				case IState.RECORDER_START:
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							XMessage xm = buildXMessage();
							List<Attach> attaches = new ArrayList<>();
							Audio audio = new Audio();
							audio.setId(xm.getId());
							audio.setCache(audioMessage.getOutputFile());
							audio.setFileType("audio/amr");
							attaches.add(audio);
							xm.setAttaches(attaches);
							DBHelper.getInstance(getApplicationContext()).saveMessage(xm);
							mHandler.sendEmptyMessage(REFRESH);
							btnAudio.setTag(xm);
						}
					});
					break;
				case IState.RECORDER_STOP:
					// After 300 ms, a release outside the button (touch.isOut()) deletes the file
					// and the row. Otherwise the duration is stored on the attachment and the
					// upload starts.
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (touch.isOut()) {
								File file = new File(audioMessage.getOutputFile());
								if (file.exists()) {
									file.delete();
								}
								DBHelper.getInstance(getApplicationContext()).removeMessage(((XMessage) btnAudio.getTag()).getId());
								mHandler.sendEmptyMessage(REFRESH);
							} else {
								XMessage xm = (XMessage) btnAudio.getTag();
								Audio attach = (Audio) xm.getAttach(xm.getId());
								attach.setDuration(audioMessage.getDuration());
								uploadData(attach.getId(), attach.getCache(), attach.getFileType(), xm);
							}
						}
					}, 300);
					break;
				// A failed recording leaves nothing behind: the file and the row created at
				// RECORDER_START are both removed.
				case IState.RECORDER_ERROR:
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							File file = new File(audioMessage.getOutputFile());
							if (file.exists()) {
								file.delete();
							}

							DBHelper.getInstance(getApplicationContext()).removeMessage(((XMessage) btnAudio.getTag()).getId());
							mHandler.sendEmptyMessage(REFRESH);
						}
					});
					break;
				default:
					break;
				}
			}
		});

		// Order matters here. audioMessage must exist before initView builds AmplitudeTouch from
		// it. oppositeID must be set before initLoader, because onCreateLoader reads it.
		initView();
		bindService(new Intent(this, XMPPService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		oppositeID = getIntent().getStringExtra("CHATID");
		((TextView) findViewById(R.id.menu_title)).setText(getIntent().getStringExtra("CHATN"));
		((TextView) findViewById(R.id.menu_sub_title)).setText(SourceParserUtil.getDeviceDescription(getIntent().getStringExtra("CHATS")) + "-在线");
		getLoaderManager().initLoader(0, null, this);

	}

	private void initView() {
		chatList = (ListView) findViewById(R.id.chat);
		sendET = (EditText) findViewById(R.id.et_text);
		// An empty field animates the extras icon in and hides send. Text shows send only when it
		// was hidden, so the animation plays once per change rather than on every keystroke.
		sendET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 0) {

					animate(ivExtra);
					send.setVisibility(View.GONE);
				} else {
					if (send.getVisibility() == View.GONE) {
						animate(send);
						ivExtra.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		send = (Button) findViewById(R.id.btn_send);
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Blank text, or an unbound service, does nothing and leaves the field unchanged.
				// Otherwise the save and send run on a worker thread, while the field is cleared
				// right away.
				final String content = sendET.getText().toString().trim();

				if (!TextUtils.isEmpty(content)) {
					if (xmppService != null) {

						new Thread(new Runnable() {
							public void run() {
								XMessage xm = buildXMessage();
								xm.setText(content);
								DBHelper.getInstance(getApplicationContext()).saveMessage(xm);
								xmppService.sendMessage(xm);
								mHandler.sendEmptyMessage(REFRESH);
							}
						}).start();

						sendET.setText(null);
					}
				}
			}
		});

		findViewById(R.id.menu_left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		extra = (GridView) findViewById(R.id.gv_extra);
		// Position 0 picks from the gallery and 1 takes a photo. Both target a new .jpg in the
		// image cache, named by the current milliseconds. Position 2 calls callTeacher.
		extra.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String savePath = null;
				switch (position) {
				case 0:
					if (camera == null) {
						camera = new OriginalSystemCamera(P2PChatActivity.this, dispatcher);

					}
					savePath = CacheFileDirUtil.getInstance().getImageCacheDir() + "/" + System.currentTimeMillis() + ".jpg";
					camera.selectPicture(Uri.fromFile(new File(savePath)));
					return;
				case 1:

					if (camera == null) {
						camera = new OriginalSystemCamera(P2PChatActivity.this, dispatcher);

					}
					savePath = CacheFileDirUtil.getInstance().getImageCacheDir() + "/" + System.currentTimeMillis() + ".jpg";
					camera.takePicture(Uri.fromFile(new File(savePath)));
					break;
				case 2:
					callTeacher();
					break;

				}
			}
		});
		extra.setAdapter(new ChatExtraAdapter(this, extra));

		audio = (CheckBox) findViewById(R.id.cb_audio);
		ivExtra = (ImageView) findViewById(R.id.iv_extra);

		btnAudio = (Button) findViewById(R.id.btn_audio);
		touch = new AmplitudeTouch(audioMessage, this);
		// On a masked action of 0 (ACTION_DOWN), a fresh .amr path is set before AmplitudeTouch
		// sees the event. Returning true keeps the move and up events coming to this listener.
		btnAudio.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if ((event.getAction() & MotionEvent.ACTION_MASK) == 0) {
					String path = CacheFileDirUtil.getInstance().getVoiceCacheDir() + "/" + System.currentTimeMillis() + ".amr";
					touch.setOutput(path);
				}
				touch.onTouch(v, event);

				return true;
			}
		});

		// Checked swaps the text field for the hold-to-record button, and the extras icon replaces
		// send. Unchecked brings send back only if text is waiting.
		audio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					sendET.setVisibility(View.GONE);
					btnAudio.setVisibility(View.VISIBLE);
					if (send.getVisibility() == View.VISIBLE) {
						animate(ivExtra);
						send.setVisibility(View.GONE);
					}
				} else {
					sendET.setVisibility(View.VISIBLE);
					btnAudio.setVisibility(View.GONE);

					if (sendET.getText().toString().length() > 0 && send.getVisibility() == View.GONE) {
						animate(send);
						ivExtra.setVisibility(View.GONE);
					}
				}
			}
		});
		ivExtra.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (extra.getVisibility() == View.VISIBLE) {
					extra.setVisibility(View.GONE);
				} else {
					extra.setVisibility(View.VISIBLE);
				}

			}
		});
	}

	/**
	 * Starts whichever activity handles this action string, passing the current peer id as
	 * CONTACT.
	 */
	public void callTeacher() {
		Intent intent = new Intent("com.zalletix.idy.callteacher");

		intent.putExtra("CONTACT", oppositeID);
		startActivity(intent);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only OK results that the camera helper recognises are handled. The dialog is created
		// once, reused and can't be cancelled, and it is shown only if it is not already on
		// screen.
		if(resultCode==Activity.RESULT_OK&&camera != null && camera.isActivityResult(requestCode)) {
			if (pbDialog == null) {
				pbDialog = new ProgressDialog(this);
				pbDialog.setMessage("正在压缩图片...");
				pbDialog.setIndeterminate(true);
				pbDialog.setCancelable(false);
			}
			if (!pbDialog.isShowing()) {
				getFragmentManager().popBackStack();
				pbDialog.show();
			}
			// Camera post-processing, such as compression, runs off the UI thread.
			// A false result or an exception is turned into PICTURE_FAILED so the modal dialog is always
			// dismissed.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {

						if (camera.onActivityResult(requestCode, resultCode, data)) {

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

	protected String oppositeID;

	/**
	 * The new stanza id also serves as the attachment id for every attachment built in this
	 * activity. The message is outgoing (remote false) and starts as SENDING.
	 */
	private XMessage buildXMessage() {
		XMessage xm = new XMessage();
		xm.setId(StanzaIdUtil.newStanzaId());
		xm.setType(XMessage.Type.chat.ordinal());
		xm.setTo(oppositeID);
		xm.setRemote(false);
		xm.setFrom(PreferencesUtil.getUserName(this) + "@xmpp.service.example/" + ClientConfig.RESOURCE_VALUE);
		xm.setTime(System.currentTimeMillis());
		xm.setStatus(XMessage.Status.SENDING.getV());
		return xm;
	}

	/**
	 * Puts the attachment's file in the object store; with its url the row is written again (url,
	 * voice length) and the message goes out through XMPPService. The row is then READ (sent; a
	 * receipt makes it RECEIVED) or FAILURE.
	 */
	private void uploadData(final String attachId, String path, String type, final XMessage xm) {
		OssFile file = new OssFile();
		file.setSrc(path);
		// Any type starting with "audio" maps to audio_amr; everything else, including "image/png"
		// from the camera path, maps to image_jpg.
		file.setType(type.startsWith("audio") ? OssFile.Type.audio_amr : OssFile.Type.image_jpg);
		OssCenter.instance(this).resumableUpload(file, new OssCallBack() {
			@Override
			public void onSuccess(String objectKey, String url) {
				// attachId equals the message id in both callers, so this finds the one attachment
				// the message holds.
				Attach attach = xm.getAttach(attachId);
				if (attach instanceof Image)
					((Image) attach).setUrl(url);
				else
					((Audio) attach).setUrl(url);
				final XMPPService service = xmppService;
				// The service is captured once, and READ is chosen only when it is bound and
				// prepared. With status FAILURE, sendMessage is not called.
				xm.setStatus(service != null && service.isPrepared() ? XMessage.Status.READ.getV() : XMessage.Status.FAILURE.getV());
				new Thread(new Runnable() {
					public void run() {
						DBHelper db = DBHelper.getInstance(getApplicationContext());
						// The row is rewritten by deleting and saving it again, so the stored url,
						// duration and status come from xm.
						db.removeMessage(xm.getId());
						db.saveMessage(xm);
						if (xm.getStatus() == XMessage.Status.READ.getV())
							service.sendMessage(xm); // a failure to send marks the row FAILURE
						mHandler.sendEmptyMessage(REFRESH);
					}
				}).start();
			}

			@Override
			public void onProgress(String objectKey, int byteCount, int totalSize) {
			}

			@Override
			public void onFailure(String objectKey, OssException ossException) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("status", XMessage.Status.FAILURE.getV() + "");
				DBHelper.getInstance(getApplicationContext()).updateMessage(xm.getId(), map);
				mHandler.sendEmptyMessage(REFRESH);
			}
		});
	}

	/**
	 * Makes the view visible, then scales both axes from 0 to 1 over the platform's short
	 * animation time, slowing toward the end.
	 */
	private void animate(View show) {
		show.setVisibility(View.VISIBLE);
		AnimatorSet animationSet = new AnimatorSet();
		animationSet.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
		animationSet.setInterpolator(new DecelerateInterpolator());
		animationSet.play(ObjectAnimator.ofFloat(show, View.SCALE_X, 0, 1)).with(ObjectAnimator.ofFloat(show, View.SCALE_Y, 0, 1));

		animationSet.start();
	}

	/**
	 * Switches the open screen to another peer. The new oppositeID and titles are set before
	 * REFRESH, so the restarted loader queries the new conversation.
	 */
	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		oppositeID = intent.getStringExtra("CHATID");
		((TextView) findViewById(R.id.menu_title)).setText(intent.getStringExtra("CHATN"));
		((TextView) findViewById(R.id.menu_sub_title)).setText(SourceParserUtil.getDeviceDescription(intent.getStringExtra("CHATS")) + "-在线");
		mHandler.sendEmptyMessage(REFRESH);
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// While the activity is started, database changes refresh the list; a loader that already
		// exists is requeried now. The notification with id 546 is cancelled here and in
		// onRestart.
		DBHelper.getInstance(this).registerDBListener(dbListener);
		if (getLoaderManager().getLoader(0) != null) {
			mHandler.sendEmptyMessage(REFRESH);
		}
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(546);

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(546);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unregistered in onStop, the counterpart of onStart, so no refreshes arrive while the
		// activity is stopped.
		DBHelper.getInstance(this).removeDBListener(dbListener);

	}

	private DBHelper.DBListener dbListener = new DBHelper.DBListener() {

		@Override
		public void onDataBaseChange(int type) {
			// Only MESSAGE changes reload the chat; any other type is ignored.
			switch (type) {
			case DBHelper.MESSAGE:
				mHandler.sendEmptyMessage(REFRESH);
				break;
			}
		}

	};

	/**
	 * Only completed acts. It hands the FileBlock to mHandler, which decodes the file and updates
	 * the row on the main thread.
	 */
	private DownloadCallback callback = new DownloadCallback() {

		@Override
		public void started(FileBlock fileBlock) {
		}

		@Override
		public void restarted(FileBlock fileBlock, int completedBlockNumber, int totalBlockNumber, double progress) {

		}

		@Override
		public void pasued(FileBlock fileBlock) {

		}

		@Override
		public void failed(FileBlock fileBlock) {
		}

		@Override
		public void completed(FileBlock fileBlock) {
			mHandler.sendMessage(mHandler.obtainMessage(PICTURE_PREPARED, fileBlock));
		}

		@Override
		public void canceled(FileBlock fileBlock) {
		}

		@Override
		public void buffered(FileBlock fileBlock, int completedBlockNumber, int totalBlockNumber, double progress) {

		}
	};

	/**
	 * For each visible row of contentT 2 whose cache file is empty or missing, the remote url in
	 * "file" maps to imageCacheDir/url.hashCode(). A negative hash gives a name starting with "-".
	 * The download starts only when that file is absent too, using the row _id as its id.
	 */
	protected void loadPicture() {
		if (chatP2PAdapter.getCount() > 0) {
			int first = chatList.getFirstVisiblePosition();
			int last = chatList.getLastVisiblePosition();
			for (int i = first; i <= last; i++) {
				Cursor c = (Cursor) chatList.getItemAtPosition(i);
				if (c != null) {
					int type = c.getInt(c.getColumnIndex("contentT"));
					if (type == 2) {
						String pathImage = c.getString(c.getColumnIndex("cache"));
						if (TextUtils.isEmpty(pathImage) || !new File(pathImage).exists()) {
							String url = c.getString(c.getColumnIndex("file"));
							if (!TextUtils.isEmpty(url)) {
								pathImage = CacheFileDirUtil.getInstance().getImageCacheDir() + "/" + url.hashCode();
								if (!new File(pathImage).exists()) {
									String pid = c.getString(c.getColumnIndex("_id"));
									ImageGrab.grabPic(pid, url, callback);
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public android.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new DBLoader(this, oppositeID);
	}

	@Override
	public void onLoadFinished(android.content.Loader<Cursor> loader, Cursor data) {
		// The first load creates the adapter and later loads swap in the new cursor; both scroll
		// to the newest row. loadPicture is posted so it runs after the list has laid out the new
		// data.
		if (chatP2PAdapter == null) {
			chatP2PAdapter = new ChatP2PAdapter(this, data, audioMessage);
			chatList.setAdapter(chatP2PAdapter);
			chatList.setSelection(chatP2PAdapter.getCount() - 1);
		} else {
			chatP2PAdapter.changeCursor(data);
			chatList.setSelection(chatP2PAdapter.getCount() - 1);
		}
		chatList.post(new Runnable() {

			@Override
			public void run() {
			 loadPicture();
			}
		});

	}

	@Override
	public void onLoaderReset(android.content.Loader<Cursor> loader) {
		// Detaches the cursor from the adapter when the loader is reset.
		if (chatP2PAdapter != null) {
			chatP2PAdapter.swapCursor(null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the bindService call in onCreate.
		unbindService(serviceConnection);
	}

	/**
	 * The peer id is fixed when the loader is built, which is why a peer change needs
	 * restartLoader. onStartLoading always calls forceLoad, so every start requeries instead of
	 * reusing an earlier cursor. loadInBackground clears the peer's hint before the query runs.
	 */
	public static class DBLoader extends AsyncTaskLoader<Cursor> {
		private String opposite;

		public DBLoader(Context context, String opposite) {
			super(context);
			this.opposite = opposite;
		}

		@Override
		public Cursor loadInBackground() {
			DBHelper.getInstance(getContext()).clearHint(opposite);
			return DBHelper.getInstance(getContext()).queryChat(opposite);
		}

		@Override
		protected void onStartLoading() {
			forceLoad();
		}

	}

}
