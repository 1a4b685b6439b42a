/*
 * Shows and edits the signed-in user's profile. Values cached in PreferencesUtil under keys such
 * as UserNickName fill the views, and row clicks open input, grade, phone, password or date
 * screens whose results come back through onActivityResult. Nickname, real name, phone and address
 * are stored only locally, while grade, birthday and avatar go through updateUser, which runs its
 * Runnable on mHandler only when the server answers true. The avatar flow picks or captures an
 * image, crops it to 80x80, writes it to Config.HEAD_PATH, uploads it with OssCenter and then
 * saves the returned URL. Logout is confirmed in a fragment, then clears tokens, push and chat
 * state and most preferences before opening LoginActivity.
 */
package com.velnovo.laoshibang.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalletix.xmpp.ClientConfig;
import com.zalletix.xmpp.XMPPService;
import com.velnovo.laoshibang.Config;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.oss.OssCallBack;
import com.velnovo.laoshibang.component.oss.OssCenter;
import com.velnovo.laoshibang.component.oss.OssException;
import com.velnovo.laoshibang.component.oss.OssFile;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.Grade;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.net.parser.BooleanParser;
import com.velnovo.laoshibang.ui.activity.fragment.ExitAppFragment;
import com.velnovo.laoshibang.ui.activity.fragment.ImageSelectFragment;
import com.velnovo.laoshibang.ui.widget.RingImageView;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.DateUtil;
import com.velnovo.laoshibang.util.DrawableUitls;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.mj.ahttp.RequestParameter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Calendar;

import org.apache.http.conn.HttpHostConnectException;

public class UserActivity extends BaseActivity implements View.OnClickListener, DatePicker.OnDateChangedListener {

	private Context context;

	/**
	 * Request codes for the image chain. They share the onActivityResult switch with the CODE_*
	 * values, so all of them must stay distinct.
	 */
	private final int TAKE_PICTURE = 99;
	private final int PICK_IMAGE = 88;
	private final int TAILOR_IMAGE = 77;
	
	private RingImageView avatar;
	private TextView tv_nickname, name,grade,birth,cell,address,title;
    private DatePicker datePicker;
    /**
     * Epoch millis of the date last read from the picker. onDateChanged writes it, and updateDate
     * later sends it and shows it.
     */
    private long dateTime;
    private AlertDialog ad;
	private DisplayImageOptions options;
	/**
	 * Request codes for the screens started from onClick. The address row is started with
	 * CODE_EMAIL, so its result is handled in that case of onActivityResult.
	 */
	final int CODE_NICKNAME = 300, CODE_REALNAME = 301,CODE_CELL=302,CODE_EMAIL=303,CODE_GRADE=304,CODE_ADDRESS=305;
	
	/**
	 * Progress view created in uploadFile and hidden by either the success or the failure
	 * callback.
	 */
	AlertUtil.ProgressView vpb;

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		context = this;
		// Initializes the ImageLoader singleton each time onCreate runs. The options show the
		// default avatar while loading, for an empty URI and on failure, and cache results in
		// memory and on disk.
		ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(this);
		ImageLoader.getInstance().init(configuration);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_avatar_s)
				.showImageForEmptyUri(R.drawable.default_avatar_s)
				.showImageOnFail(R.drawable.default_avatar_s)
				.cacheInMemory(true)
				.cacheOnDisk(true).build();
		
		initView();
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title);
		avatar = (RingImageView) findViewById(R.id.riv_avatar);
		name = (TextView) findViewById(R.id.real_name);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		grade = (TextView) findViewById(R.id.tv_grade);
		birth = (TextView) findViewById(R.id.tv_birth);
		cell = (TextView) findViewById(R.id.tv_cell);
		address = (TextView) findViewById(R.id.tv_address);	
		findViewById(R.id.rl_avatar).setOnClickListener(this);
		findViewById(R.id.rl_nickname).setOnClickListener(this);
		findViewById(R.id.rl_real_name).setOnClickListener(this);
		findViewById(R.id.rl_pwd).setOnClickListener(this);
		findViewById(R.id.rl_grade).setOnClickListener(this);
		findViewById(R.id.rl_birth).setOnClickListener(this);
		findViewById(R.id.rl_cell).setOnClickListener(this);
		findViewById(R.id.rl_address).setOnClickListener(this);
		findViewById(R.id.menu_left).setOnClickListener(this);
		findViewById(R.id.btn_logout).setOnClickListener(this);
		title.setText(getResources().getString(R.string.self_my_data));
		
		initUser();
	}

	/**
	 * Fills every field from cached preferences, each with an empty-string default, so a missing
	 * value shows an empty label.
	 */
	private void initUser() {
		tv_nickname.setText(PreferencesUtil.getString("UserNickName", "", context));
		name.setText(PreferencesUtil.getString("UserRealName", "", context));
		grade.setText(PreferencesUtil.getString("UserGrade", "", context));
		String birthday = PreferencesUtil.getString("UserBirthday", "", context);
		// Birthday is stored as a string of epoch millis. It is parsed only when non-empty,
		// because Long.valueOf("") would throw NumberFormatException.
		if (birthday!=null && !birthday.equals("")) {
			birth.setText(DateUtil.parseTimeYYmmDD(Long.valueOf(birthday)));
		}
		cell.setText(PreferencesUtil.getString("UserPhone", "", context));
		address.setText(PreferencesUtil.getString("UserAddress", "", context));
		String url = PreferencesUtil.getString("UserHeadUrl", "", context);
		if (!TextUtils.isEmpty(url)&&null!=url) {
			// The listener sets the loaded bitmap on the avatar again once loading finishes. Null
			// results are skipped, so the fail placeholder set by the options stays.
			ImageLoader.getInstance().displayImage(url, avatar, options, new SimpleImageLoadingListener(){
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					if(loadedImage!=null){
						avatar.setImageBitmap(loadedImage);
					}
				}
			});
		}else {
			// With no stored URL the avatar shows the default drawable and nothing is requested.
			avatar.setImageResource(R.drawable.default_avatar_s);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Adds the image-source chooser into the user_camera_fragment container on the back stack.
		// Its callback pops it again after launching the picker or camera.
		case R.id.rl_avatar:
			FragmentManager fm = getSupportFragmentManager();
			ImageSelectFragment sf = ImageSelectFragment.newInstance();
			sf.registerCallback(callback);
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.user_camera_fragment, sf, "uchoiceImage");
			ft.addToBackStack(null);
			ft.commit();
			
			break;
			
		case R.id.rl_cell:  //修改手机号
			Intent ci = new Intent(context,ModifyTelPhoneActivity.class);
			startActivityForResult(ci, CODE_CELL);
			break;
			
		case R.id.rl_nickname:   //修改昵称
			Intent ui = new Intent(this, InputActivity.class);
			ui.putExtra("TYPE",InputActivity.TYPE_NICKNAME);
			ui.putExtra("TITLE","修改昵称");
			// InputActivity receives the current value as DEFAULT and returns the edited one as
			// the VALUE extra, which onActivityResult reads.
			ui.putExtra("DEFAULT", PreferencesUtil.getString("UserNickName", "", context));
			ui.putExtra("INPUTTYPE", "昵称");
			startActivityForResult(ui, CODE_NICKNAME);
			break;
			
		case R.id.rl_real_name:    //修改真实名字
			Intent ni = new Intent(this, InputActivity.class);
			ni.putExtra("TYPE",InputActivity.TYPE_TEXT);
			ni.putExtra("TITLE","修改真实姓名");
			ni.putExtra("DEFAULT", PreferencesUtil.getString("UserRealName", "", context));
			ni.putExtra("INPUTTYPE", "姓名");
			startActivityForResult(ni, CODE_REALNAME);
			break;
		case R.id.rl_grade:
			Intent gi = new Intent(context,GradeChoiceActivity.class);
			// The grade screen gets the stored grade name and returns a Grade object under VALUE.
			gi.putExtra("GRADE", PreferencesUtil.getString("UserGrade", "", context));
			startActivityForResult(gi, CODE_GRADE);
			break;
		case R.id.rl_pwd:
			startActivity(new Intent(context,PasswordChangeActivity.class));
			break;
		case R.id.rl_birth:
			  // A stored birthday in millis becomes the picker's starting date. For example
			  // "946684800000" opens at that day, and an empty value opens at today.
			  String savedBirthday = PreferencesUtil.getString("UserBirthday", "", context);
			  // 未设置生日时以当前时间为初始值
			  datePickDialog(TextUtils.isEmpty(savedBirthday) ? System.currentTimeMillis() : Long.valueOf(savedBirthday));
			break;
			
		case R.id.rl_address:   //修改地址
			Intent ei = new Intent(context, InputActivity.class);
			ei.putExtra("TYPE",InputActivity.TYPE_ADDRESS);
			ei.putExtra("TITLE","修改地址");
			ei.putExtra("DEFAULT", PreferencesUtil.getString("UserAddress", "", context));
			ei.putExtra("INPUTTYPE", "地址");
			// The address edit is started with CODE_EMAIL, so its result lands in that case of
			// onActivityResult, which writes UserAddress.
			startActivityForResult(ei, CODE_EMAIL);
			break;	
		case R.id.btn_logout:  //退出登录
			// The logout confirmation uses the same container and back-stack handling as the image
			// chooser.
			FragmentManager fms = getSupportFragmentManager();
			ExitAppFragment ef = ExitAppFragment.newInstance();
			ef.registerCallback(exitCallback);
			FragmentTransaction fts = fms.beginTransaction();
			fts.add(R.id.user_camera_fragment, ef, "exitApp");
			fts.addToBackStack(null);
			fts.commit();
			
			break;
			
		case R.id.menu_left:
			finish();
			break;
		}
	}
	
	/**
	 * On confirmation, all user data is cleared first and then the confirmation fragment is
	 * popped.
	 */
	private ExitAppFragment.ExitSelectType exitCallback = new ExitAppFragment.ExitSelectType(){
		@Override
		public void selectSureExit() {
			//确认退出按钮
			exitClearData();
			getSupportFragmentManager().popBackStack();
		}
	};
	
	/**
	 * FirstStart and lastVersion are read before editor.clear() below and written back afterwards,
	 * so they survive logout. If absent, they default to true and 0.
	 */
	private void exitClearData() {
		// 先获取以下在缓存中保存的信息，再清理数据
		boolean isFirstStart = PreferencesUtil.getSharedPreference(context).getBoolean("FirstStart", true);
		long lastVersion = PreferencesUtil.getSharedPreference(context).getLong("lastVersion", 0);
		
		// Sends a DELETE with the device model, the device id and the current token. The steps
		// below do not wait for its response.
		RequestParameter rp = RequestParameter.build("https://api.tutorapp.example/user/device");
		rp.put("deviceModel", android.os.Build.MODEL);
		// getDeviceId can throw a SecurityException without phone-state permission. The catch lets
		// the request go out without an imei.
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = tm.getDeviceId();
			rp.put("imei", deviceId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The token is read here, before clearToken runs below, so the request still carries it.
		rp.put("access_token", PreferencesUtil.getAccessToken(this));

		NetCenter.Instance(context).delete(rp, new ResponseHandler<Boolean>(context) {

			@Override
			public Boolean parser(String response) throws Exception {
				return new BooleanParser().parse(response);
			}

			@Override
			public void onSuccess(RequestParameter requestParameter, Boolean response) {
				if (response) {
				}
			}
		});

		// 清除token
		NetCenter.Instance(context).clearToken();

		// 清除推送
		SharedPreferences sp = context.getSharedPreferences("push_pref", Context.MODE_PRIVATE);
		// Empties the separate push_pref preference file. commit writes it synchronously.
		sp.edit().clear().commit();

		// 清除iq
		ClientConfig cc = new ClientConfig();
		// Clears the chat client settings and then stops the chat service.
		cc.clear(context);

		// 关闭聊天服务
		Intent iqi = new Intent(context, XMPPService.class);
		context.stopService(iqi);
		
		// 清除缓存文件
		SharedPreferences.Editor editor = PreferencesUtil.getSharedPreference(context)
				.edit();
		// Wipes the main preference file, then restores only the two values saved at the top.
		editor.clear();
		editor.putBoolean("FirstStart", isFirstStart);
		editor.putLong("lastVersion", lastVersion);
		editor.commit();
		
		//删除缓存头像
		File file = new File(Config.HEAD_PATH);
		if (file.exists()) {
			// Removes the locally saved avatar written by saveBitmap.
			file.delete();
		}

		// 显示登录页面
		Intent i = new Intent(context, LoginActivity.class);
		// Starts the login screen. The finish that follows removes this activity so back does not
		// return to the profile.
		startActivity(i);

		// 关闭当前Activity
		finish();
	}
	
	
	/*
	 * 用给定时间初始化日期选择器
	 * */
	public void initDate(DatePicker datePicker, long initDateTime) {
		// Splits the millis into year, zero-based month and day in the default time zone. For
		// example, 15 March becomes 2 for the month.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(initDateTime);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// Passing this as the listener makes every user change call onDateChanged, which keeps
		// dateTime current.
		datePicker.init(year, month, day, this);
		// Blocks focus for the picker's child views, so its inner text fields do not take keyboard
		// input.
		datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
	}

	/**
	 * Builds the date dialog from the common_date layout and keeps it in ad. Pressing the positive
	 * button calls updateDate with the current dateTime.
	 */
	public AlertDialog datePickDialog(long initDateTime) {
		LinearLayout dateTimeLayout = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.common_date, null);
		datePicker = (DatePicker) dateTimeLayout.findViewById(R.id.datepicker);	
		initDate(datePicker, initDateTime);
		ad = new AlertDialog.Builder(context).setTitle("请选择日期").setView(dateTimeLayout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						updateDate();
					}
				}).show();
	 
		// Called directly so dateTime holds the starting date even if the user confirms without
		// touching the picker. The zero arguments are unused because the method reads the picker
		// itself.
		onDateChanged(datePicker, 0, 0, 0);
		return ad;
	}
	
	@Override
	public void onDateChanged(DatePicker datePicker, int year, int month,
			int dayOfMonth) {
		    // Reads the date from the picker, not from the parameters. Calendar.getInstance keeps
		    // the current time of day, so choosing 1 June at 14:05 stores 1 June 14:05 in millis.
		    Calendar calendar = Calendar.getInstance();
		    calendar.set(datePicker.getYear(), datePicker.getMonth(),
		            datePicker.getDayOfMonth());
	        dateTime = calendar.getTimeInMillis();
		
	}
	
	/**
	 * Sends the birthday as a millis string. The label and the UserBirthday preference change only
	 * after the server returns true.
	 */
	private void updateDate() {
		updateUser("user.birthday", String.valueOf(dateTime),new Runnable() {
			
			@Override
			public void run() {
				birth.setText(DateUtil.parseTimeYYmmDD(dateTime));
				PreferencesUtil.putString("UserBirthday", String.valueOf(dateTime), context);
				
			}
		});
	}
	
	/**
	 * Requests the system crop activity with a 1:1 aspect and the given output size. return-data
	 * true makes the cropped bitmap come back in the result extras under data, which setPicToView
	 * reads.
	 */
	public void cropImage(Uri uri, int outputX, int outputY) {   
        Intent intent = new Intent("com.android.camera.action.CROP");   
        intent.setDataAndType(uri, "image/*");   
        intent.putExtra("crop", "true");   
        intent.putExtra("aspectX", 1);   
        intent.putExtra("aspectY", 1);   
        intent.putExtra("outputX", outputX);   
        intent.putExtra("outputY", outputY);   
        intent.putExtra("outputFormat", "PNG");   
        intent.putExtra("noFaceDetection", true);   
        intent.putExtra("return-data", true);   
        startActivityForResult(intent, TAILOR_IMAGE);   
    }   
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled. A cancelled screen leaves both the views and the
		// preferences unchanged.
		if (resultCode == RESULT_OK)
			switch (requestCode) {	
			case CODE_NICKNAME: //昵称
				String nickname = data.getStringExtra("VALUE");
				tv_nickname.setText(nickname);
				PreferencesUtil.putString("UserNickName", nickname, context);
				break;
			
			case CODE_REALNAME:  //真实姓名
				String realName = data.getStringExtra("VALUE");
				name.setText(realName);
				PreferencesUtil.putString("UserRealName", realName, context);
				break;
				
			case CODE_CELL:   //电话号码
				String cellphone = data.getStringExtra("VALUE");
				cell.setText(cellphone);
				PreferencesUtil.putString("UserPhone", cellphone, context);
				break;
			case CODE_EMAIL:
				String marks = data.getStringExtra("VALUE");
				address.setText(marks);
				PreferencesUtil.putString("UserAddress", marks, context);
				break;
			case CODE_GRADE:
				// The server receives the grade type, while locally both the display name and the
				// type are stored, only after a true response.
				final Grade g = (Grade) data.getSerializableExtra("VALUE");
				updateUser("grade", g.getType(), new Runnable() {
					
					@Override
					public void run() {
						grade.setText(g.getName());
						PreferencesUtil.putString("UserGrade", g.getName(), context);
						PreferencesUtil.putString("UserGradeType", g.getType(), context);
					}
				});
				break;
					
			case PICK_IMAGE:    //相册
				// A gallery pick returns a content URI, which is passed straight to cropping at
				// 80x80.
				cropImage(data.getData(),80, 80);
				break;
			case TAKE_PICTURE:  //相机
				 // The camera wrote to temp.jpg through EXTRA_OUTPUT, so data is not read here.
				 // The same path is rebuilt and cropped.
				 File picture = new File(Environment.getExternalStorageDirectory() + "/temp.jpg");
				 Uri u = Uri.fromFile(picture);
				 cropImage(u, 80, 80);
				 break;
			case TAILOR_IMAGE:  //剪切细节
				setPicToView(data);
			break;
		}
	}
	
	/**
	 * When the crop result has no extras, nothing is saved or uploaded.
	 */
	private void setPicToView(Intent picdata) {
        Bundle bundle = picdata.getExtras();
        if (bundle != null) {
           Bitmap photo = bundle.getParcelable("data");
           saveBitmap(Config.HEAD_PATH, photo);//保存修改后的图片
        }
     }
	
	 /**
	  * Replaces any existing file with a PNG. The quality value 100 is ignored by the PNG format.
	  * After writing, the file at Config.HEAD_PATH is uploaded, which is the path the only caller
	  * passes.
	  */
	 public void saveBitmap(String bitName,Bitmap mBitmap) {
	        File f = new File(bitName);
	        if(f.exists()){
	        	f.delete();
	        }
	     
	        try {
	            FileOutputStream fOut = new FileOutputStream(f);
	      
	            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
	       
	            fOut.flush();
	        
	            fOut.close();
	        } catch (Exception e) {
	      
	            e.printStackTrace();
	        }
	        
	        uploadFile(Config.HEAD_PATH);
	 }

	private void uploadFile(String path) {
		// Shows a blocking progress view before the upload. Every callback below posts its UI work
		// to mHandler.
		vpb = AlertUtil.showProgressView(this, null, "上传文件", "正在上传");
		OssFile ossFile = new OssFile();
		ossFile.setSrc(path);
		ossFile.setType(OssFile.Type.image_png);
		// The object key comes from OssCenter, derived from the configured file.
		ossFile.setKey(OssCenter.instance(this).getQaBucketKey(ossFile));

		OssCenter.instance(this).resumableUpload(ossFile, new OssCallBack() {
			@Override
			public void onSuccess(String objectKey, final String url) {
				if (Config.isDebug)
					Log.e("url:", "picture url" + url);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						AlertUtil.hideProgressView(vpb, UserActivity.this);
						AlertUtil.showToast(UserActivity.this, "上传成功");
						// After the upload, the new URL is sent to the server. Only a true
						// response stores the URL, shows the saved file with rounded corners
						// (radius 48) and deletes the camera temp file.
						updateUser("user.portraitUrl", url,new Runnable() {
							
							@Override
							public void run() {
								 PreferencesUtil.putString("UserHeadUrl", url, context);
								 Bitmap b = DrawableUitls.getRoundedCornerBitmap(BitmapFactory.decodeFile(Config.HEAD_PATH), 48);
							     avatar.setImageBitmap(b);
							     //删除缓存
							     File f = new File(Environment.getExternalStorageDirectory()+"/temp.jpg");
								 if(f.exists()){
									 f.delete();
								 }
							}
						});
					}
				});
			}

			@Override
			public void onProgress(String objectKey, final int byteCount, final int totalSize) {
				if (Config.isDebug)
					Log.e("progress", "upload" + byteCount + "/" + totalSize);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						try {
							// Integer percentage, so 30000 of 120000 bytes shows 25. If totalSize
							// is 0 the division throws, and the catch leaves the text unchanged.
							int progress = byteCount * 100 / totalSize;
							vpb.updateContent("正在上传(" + progress + "%)");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

			}

			@Override
			public void onFailure(String objectKey, final OssException ossException) {
				if (Config.isDebug)
					Log.e("exception", "fail:" + ossException.toString());
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// Maps the wrapped cause to a message: no host or refused connection gives
						// the network-error text, a timeout gives the timeout text, and anything
						// else a generic failure. The progress view is hidden in every case.
						Exception e = ossException.getException();
						if (e instanceof UnknownHostException || e instanceof HttpHostConnectException) {
							AlertUtil.showToast(UserActivity.this, getString(R.string.string_net_error));
						} else if (e instanceof SocketTimeoutException) {
							AlertUtil.showToast(UserActivity.this, getString(R.string.string_net_timeout));
						} else {
							AlertUtil.showToast(UserActivity.this, "上传失败");
						}
						AlertUtil.hideProgressView(vpb, UserActivity.this);
					}
				});

			}
		});
	}
	
	/**
	 * Each choice launches its intent and then pops the chooser fragment.
	 */
	private ImageSelectFragment.ImageSelectType callback = new ImageSelectFragment.ImageSelectType() {

		@Override
		public void selectFromLocal() {
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(intent, PICK_IMAGE);
			// 从回退栈中推出该片段
			getSupportFragmentManager().popBackStack();
		}

		@Override
		public void selectFromCamera() {
			Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// This temp.jpg path must match the one rebuilt in the TAKE_PICTURE case and deleted
			// after a successful upload.
			Uri u = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/temp.jpg"));
			openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, u);
			startActivityForResult(openCameraIntent, TAKE_PICTURE);
			// 从回退栈中退出该片段
			getSupportFragmentManager().popBackStack();
		}
	};
	
	/**
	 * Sends one key and value as a PUT to the student resource named by the stored UserId. The
	 * runnable is posted to mHandler only when the parsed body is true, so a false response
	 * changes nothing and shows nothing.
	 */
	public void updateUser(String key,String value,final Runnable runnable) {
		RequestParameter rp = RequestParameter.build("https://api.tutorapp.example/student/" +PreferencesUtil.getString("UserId", "", context));
		rp.put(key, value);
		NetCenter.Instance(this).put(rp, new ResponseHandler<Boolean>(this) {
			@Override
			public Boolean parser(String response) throws Exception {
				return new BooleanParser().parse(response);
			}

			@Override
			public void onSuccess(RequestParameter requestParameter, Boolean response) {
				if (response) {
					mHandler.post(runnable);
				}
			}

			@Override
			public void onFailure(RequestParameter requestParameter, Exception e) {
				super.onFailure(requestParameter, e);
				// An error toast appears only while the activity still has a base context and
				// isIntercept has not already handled the exception.
				if (getBaseContext() != null) {
					if (!isIntercept(e))
						AlertUtil.showToast(UserActivity.this, BaseParser.parseHTTPException(e));
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			flag = true;
		} else
			flag = super.onKeyDown(keyCode, event);
		return flag;
	}
	
}
