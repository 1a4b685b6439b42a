/*
 * Lets the user crop a photo, given either as a content URI or as a file path, and hands that path
 * to ImageProcessView.build before returning RESULT_OK. There are two layouts, one for portrait
 * and one for landscape. Each holds an ImageProcessView with crop, rotate and back buttons, and
 * only the layout matching the current orientation is visible. Both views show the same decoded
 * bitmap and are rotated together. The crop button runs BuildTask, which calls build on the
 * visible view off the main thread. While the activity is resumed, an orientation listener turns
 * the portrait buttons to counter the device's rotation, and onPause puts back the auto-rotation
 * setting that onCreate may have switched on.
 */
package com.velnovo.laoshibang.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnovo.laoshibang.Config;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.ui.widget.imagecropping.ImageProcessView;
import com.velnovo.laoshibang.ui.widget.takephoto.MyCameraButtonAnimation;
import com.velnovo.laoshibang.ui.widget.takephoto.MyCameraButtonAnimationForFather;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.DrawableUitls;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AskCropPicActivity extends BaseActivity implements
		View.OnClickListener {
    /**
     * Auto-rotation setting as read in onCreate. onPause writes it back, so a 0 that onCreate
     * switched to 1 is restored to 0.
     */
    private int rotateFlag;
	
	/**
	 * Portrait (civ_crop) and landscape (civ_crop_l) crop views. Every rotate click goes to both,
	 * so neither lags behind when the orientation changes.
	 */
	private ImageProcessView cropImageView,cropImageView1;
	private ImageView cropBtn,cropBtn1,crop_rote,crop_rote1,back_img,back_img1;
	private Bitmap bm, sampledBitmap;
	/**
	 * flag 2 selects path2 instead of path everywhere: for decoding, for saving and for the path
	 * handed to BuildTask.
	 */
	private int flag;
	private String path;
	private String path2;
	private static final int ROTATE_NINETY_DEGREES = 90; 
	/**
	 * llp holds the portrait controls and lll the landscape ones. For a portrait or landscape
	 * configuration exactly one of them is visible.
	 */
	LinearLayout llp,lll;
	/**
	 * An AsyncTask can be executed only once, so onClick replaces this instance after it has been
	 * started.
	 */
	private  BuildTask buildTask;
	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Must come before setContentView below, because requesting a window feature after the
        // content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,             
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);  
			        try {
			        	// If the setting is missing, SettingNotFoundException skips the write and
			        	// leaves rotateFlag at 0.
			        	rotateFlag =  Settings.System.getInt(getContentResolver(),Settings.System.ACCELEROMETER_ROTATION);  
			        	if( rotateFlag == 0){ //如果检测到系统没有开始旋转，那么就程序代码开启横向旋转
			        		Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
			        	}
			        	
					} catch (Settings.SettingNotFoundException e) {
						e.printStackTrace();
					}            
		setContentView(R.layout.activity_ask_crop_pic);
		llp = (LinearLayout) findViewById(R.id.ll_p);
	    lll = (LinearLayout) findViewById(R.id.ll_l);
		// Needs llp and lll to be looked up first. It sets the starting visibility, and later
		// changes go through onConfigurationChanged.
		setPhotoViewPosition1();
		cropImageView = (ImageProcessView) findViewById(R.id.civ_crop);
		cropImageView1 = (ImageProcessView) findViewById(R.id.civ_crop_l);
		flag = getIntent().getIntExtra("flag", 0);
		if (2 == flag) {
			path2 = getIntent().getStringExtra("path");
		} else {
			path = getIntent().getStringExtra("path");
		}

		boolean isRotate = getIntent().getBooleanExtra("isRotate", false);

		// With isRotate the image comes from the intent's data URI and is scaled by zoomLoadImg to
		// Config.DEFAULT_W by DEFAULT_H. Otherwise the file at the selected path is decoded with
		// subsampling.
		if (isRotate) {
			Uri orgUri = getIntent().getData();
			ContentResolver cr = this.getContentResolver();
			try {
				if (bm != null) {
					bm.recycle();
				}
				// On FileNotFoundException, sampledBitmap stays null and both crop views are then
				// given null.
				bm = BitmapFactory.decodeStream(cr.openInputStream(orgUri));
				sampledBitmap = DrawableUitls.zoomLoadImg(bm,
						Config.DEFAULT_W, Config.DEFAULT_H);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

		} else {
			if (bm != null) {
				bm.recycle();
			}

			// Two-pass decode: this first pass only fills the image size, so that
			// computeSampleSize can choose inSampleSize before the real decode.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			if (2 == flag) {
				BitmapFactory.decodeFile(path2, opts);
			} else {
				BitmapFactory.decodeFile(path, opts);
			}
			opts.inSampleSize = DrawableUitls.computeSampleSize(opts, -1,
					838860);
			// Without this reset, the second decodeFile would again return only the bounds and no
			// bitmap.
			opts.inJustDecodeBounds = false;
			if (sampledBitmap != null) {
				sampledBitmap.recycle();
			}

			try {
				if (2 == flag) {
					sampledBitmap = BitmapFactory.decodeFile(path2, opts);
				} else {
					sampledBitmap = BitmapFactory.decodeFile(path, opts);
				}
			} catch (Exception e) {
				// A failure is only logged. decodeFile also returns null for an unreadable file,
				// so sampledBitmap may be null here.
				Log.e("corpPic", e.toString());
			}
		}
		
		
		cropImageView.setImageBitmap(sampledBitmap);
		cropImageView.setMode(ImageProcessView.Mode.CROP);
		
		cropImageView1.setImageBitmap(sampledBitmap);
		cropImageView1.setMode(ImageProcessView.Mode.CROP);
		
		buildTask=new BuildTask();
		// Created here, but it is enabled only in onResume and disabled in onPause.
		orientationEventListener = new MyOrientationEventListener(this);
		cropBtn = (ImageView) findViewById(R.id.crop);
		back_img = (ImageView) findViewById(R.id.crop_back);
		crop_rote = (ImageView) findViewById(R.id.crop_rote);
		cropBtn.setOnClickListener(this);
		back_img.setOnClickListener(this);
		crop_rote.setOnClickListener(this);
		
		cropBtn1 = (ImageView) findViewById(R.id.crop_l);
		back_img1 = (ImageView) findViewById(R.id.crop_back_l);
		crop_rote1 = (ImageView) findViewById(R.id.crop_rote_l);
		cropBtn1.setOnClickListener(this);
		back_img1.setOnClickListener(this);
		crop_rote1.setOnClickListener(this);
	}

	/**
	 * Deletes any existing file at the flag-selected path, then writes bm there as a JPEG at
	 * quality 100. An IOException is only printed.
	 */
	private void savePhoto(Bitmap bm) {
		File f = null;
		
		if (2 == flag) {
			f = new File(path2);
		} else {
			f = new File(path);
		}
		if (f.exists()) {
			f.delete();
		}
		try {
			FileOutputStream fos = new FileOutputStream(f);
			// 把位图的压缩信息写入到一个指定的输出流中
			bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			// 把缓存在流中的数据全部写出到输出流中
			fos.flush();
			// 使用close()方法，关闭流并释放与之关联的所有资源
			fos.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.crop_rote:
		case R.id.crop_rote_l:
			   // Either rotate button turns both views, which keeps the hidden layout in step with
			   // the visible one.
			   cropImageView.rotate();
			   cropImageView1.rotate();
			break;
		case R.id.crop:
		case R.id.crop_l:
			// A task that has left PENDING cannot run again. A running task is cancelled and a
			// fresh BuildTask replaces it, so a repeated tap restarts the crop instead of throwing
			// IllegalStateException.
			if(buildTask != null){
				if (buildTask.getStatus()!=AsyncTask.Status.PENDING) {
					if(buildTask.getStatus()!=AsyncTask.Status.FINISHED)buildTask.cancel(true);
					buildTask=new BuildTask();
				}
				
				if (2 == flag) {
					
					buildTask.execute(path2);
				} else {
					buildTask.execute(path);
				}
			}
			
			break;
		case R.id.crop_back:
		case R.id.crop_back_l:
			// Returns with no data. The caller sees RESULT_OK only from BuildTask.onPostExecute.
			this.setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		// Visibility follows the current resources' orientation. Any value other than portrait or
		// landscape leaves both layouts unchanged.
		switch(getResources().getConfiguration().orientation){
        case Configuration.ORIENTATION_PORTRAIT:
            llp.setVisibility(View.VISIBLE);
            lll.setVisibility(View.INVISIBLE);
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            lll.setVisibility(View.VISIBLE);
            llp.setVisibility(View.INVISIBLE);
            break;
		}
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * Applies the same visibility switch as onConfigurationChanged, once, from onCreate.
	 */
	private void setPhotoViewPosition1(){
		switch(getResources().getConfiguration().orientation){
        case Configuration.ORIENTATION_PORTRAIT:
            llp.setVisibility(View.VISIBLE);
            lll.setVisibility(View.INVISIBLE);
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            lll.setVisibility(View.VISIBLE);
            llp.setVisibility(View.INVISIBLE);
            break;
		}
		
	}
	/**
	 * Requests the opposite of the current orientation: portrait asks for landscape, and landscape
	 * asks for portrait.
	 */
	private void setPhotoViewPosition(){
		switch(getResources().getConfiguration().orientation){
        case Configuration.ORIENTATION_PORTRAIT:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;
		}
		
	}
	
	/**
	 * Maps display rotation to a preview angle shifted by 90 degrees: ROTATION_0 gives 90,
	 * ROTATION_90 gives 0, ROTATION_180 gives 270 and ROTATION_270 gives 180. Any other value
	 * returns 0.
	 */
	public static int getPreviewDegree(Activity activity) {
		// 获得手机的方向
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		int degree = 0;
		// 根据手机的方向计算相机预览画面应该选择的角度
		switch (rotation) {
		case Surface.ROTATION_0:
			degree = 90;
			break;
		case Surface.ROTATION_90:
			degree = 0;
			break;
		case Surface.ROTATION_180:
			degree = 270;
			break;
		case Surface.ROTATION_270:
			degree = 180;
			break;
		}
		
		Log.e("degree", "degree:" + degree);
		return degree;
	}

    @Override  
    protected void onResume() {  
        super.onResume();  
        // Paired with disable in onPause, so sensor callbacks arrive only while the activity is in
        // the foreground.
        orientationEventListener.enable();  
    }  
  
    @Override  
    protected void onPause() {  
        super.onPause();  
        orientationEventListener.disable();
        // Writes back the value read in onCreate: 1 stays 1, and 0 is restored after onCreate
        // forced 1. Any other value leaves the setting as it is now.
        if( 1 == rotateFlag ){ //如果用户设置旋转屏幕
            Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);               //设置系统参数
         }else if( rotateFlag == 0){ //如果用户设置的是不旋转
        	 Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);               //设置系统参数   
         }
    }  
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	
    }
	  private MyOrientationEventListener orientationEventListener;
	    /**
	     * The angle the buttons were last animated to: 0, 90, 180 or 270, or 360 when the listener
	     * has wrapped upright past 0.
	     */
	    private int lastBtOrientation = 0;  
	    /**
	     * Animates only the portrait rotate and back buttons. The landscape buttons are never
	     * turned.
	     */
	    private MyCameraButtonAnimation buttonAnimation = new MyCameraButtonAnimation() {  
	  
	        @Override  
	        public void executeAnimation(Animation animation) {  
	        	crop_rote.startAnimation(animation);
	        	back_img.startAnimation(animation);
	        }  
	  
	    };  
	    /**
	     * Animates the portrait crop button, using its own RotateAnimation instance from the
	     * listener.
	     */
	    private MyCameraButtonAnimationForFather buttonAnimationForFather = new MyCameraButtonAnimationForFather() {  
		  
	        @Override  
	        public void executeAnimation(Animation animation) {  
	        	cropBtn.startAnimation(animation);
	        }  
	  
	    }; 
	
	    private class MyOrientationEventListener extends OrientationEventListener {  
	        public MyOrientationEventListener(Context context) {  
	            super(context);  
	        }  
	  
	        @Override  
	        public void onOrientationChanged(int orientation) {  
	  
	            // The buttons keep their current angle until a valid reading arrives.
	            if (orientation == ORIENTATION_UNKNOWN){
	            	
	            	return; //手机平放时，检测不到有效的角度  

	            }
	            // Angles above 315 or at most 45 match none of the branches below, so they keep
	            // this 0.
	            int phoneRotation = 0;
	            // 可以根据不同角度检测处理，这里只检测四个角度的改变  
	            if (orientation > 315 && orientation <= 45){
	            	phoneRotation = 0 ; 
	            	
	            }	          
	            else if (orientation > 45 && orientation <= 135){
	                phoneRotation = 90 ; 	    		 
	    		  
	    		  
	    		}
	            else if (orientation > 135 && orientation <= 225){
	                phoneRotation = 180 ; 
	            }	           
	            else if (orientation > 225 && orientation <= 315){
	                phoneRotation = 270 ; 
	            }
	            
	         // 根据不同旋转角度的大小分别修改
	            if (phoneRotation == 0 && lastBtOrientation == 360)
	                lastBtOrientation = 0;
	                
	            // Makes the turn take the short way across 0. Example: with last 270 and phone 0,
	            // the difference of 270 exceeds 180, so phone becomes 360. The buttons then go
	            // from 90 to 0 instead of from 90 through to 360.
	            if ((phoneRotation == 0 || lastBtOrientation == 0)
	                    && Math.abs(phoneRotation
	                            - lastBtOrientation) > 180) {
	                phoneRotation = phoneRotation == 0 ? 360
	                        : phoneRotation;
	                lastBtOrientation = lastBtOrientation == 0 ? 360
	                        : lastBtOrientation;  
	            }  
	                // Rotations  
	                if (phoneRotation != lastBtOrientation) {  
	                    // The angles are subtracted from 360 so the buttons turn against the
	                    // device. Example: last 0 and phone 90 animate from 360 to 270.
	                    int fromDegress = 360 - lastBtOrientation;  
	                    int toDegrees = 360 - phoneRotation;  
	                    Log.i("AskCropPicActivity", "fromDegress=" + fromDegress  
	                            + ", toDegrees=" + toDegrees);  
	                    RotateAnimation animation = new RotateAnimation(fromDegress,  
	                            toDegrees, RotateAnimation.RELATIVE_TO_SELF, 0.5f,  
	                            RotateAnimation.RELATIVE_TO_SELF, 0.5f);  
	                    animation.setDuration(500); // animation duration  
	                    animation.setFillAfter(true); // Keep the result  
	                    // A second instance for the crop button, so the two animation targets
	                    // don't share one Animation object.
	                    RotateAnimation animationfather = new RotateAnimation(fromDegress,  
		                            toDegrees, RotateAnimation.RELATIVE_TO_SELF, 0.5f,  
		                            RotateAnimation.RELATIVE_TO_SELF, 0.5f);  
	                    animationfather.setDuration(500); // animation duration  
	                    animationfather.setFillAfter(true); // Keep the result   
	                    buttonAnimation.executeAnimation(animation);  
	                    buttonAnimationForFather.executeAnimation(animationfather);
	                    // Stored after animating, so the next reading is compared with the angle
	                    // the buttons now show.
	                    lastBtOrientation = phoneRotation;  
	                }  
	            }  
	        }
	        /**
	         * Each instance is executed once at most. Its result is whatever
	         * ImageProcessView.build returns for the given path.
	         */
	        class BuildTask extends AsyncTask<String, Object, Boolean> {
	    		private ProgressDialog pbDialog;

	    		@Override
	    		protected Boolean doInBackground(String... params) {

	    			String path = params[0];

	    			// Picks the crop view of the layout that is visible when the background work
	    			// starts.
	    			int phoneOrientation = getResources().getConfiguration().orientation; 
	    			
	    			if ( phoneOrientation == Configuration.ORIENTATION_LANDSCAPE){                  
	    				return cropImageView1.build(path);
                } else{                           //竖屏
                	return cropImageView.build(path);
                }   
	    			
	    			

	    		}

	    		@Override
	    		protected void onPreExecute() {
	    			pbDialog = new ProgressDialog(AskCropPicActivity.this);
	    			pbDialog.setMessage("正在处理...");
	    			pbDialog.setIndeterminate(true);
	    			// Cancelling the dialog cancels the task. A cancelled AsyncTask skips
	    			// onPostExecute, so the activity stays open.
	    			pbDialog.setCancelable(true);
	    			pbDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialogInterface) {
							cancel(true);
							
						}
	    				
	    			});

	    			pbDialog.show();
	    		}

	    		@Override
	    		protected void onPostExecute(Boolean result) {
	    			// The dialog is dismissed before the result is handled, so none is left
	    			// showing over a finishing activity.
	    			if (pbDialog != null && pbDialog.isShowing()) {
	    				pbDialog.dismiss();
	    			}
	    			// On success, the visible view leaves CROP mode and the activity finishes. On
	    			// failure, a toast appears and the activity stays open, so the user can try
	    			// again.
	    			if (result) {
	    				
	    				
	    				switch(getResources().getConfiguration().orientation){
                    	
                    	
		                    case Configuration.ORIENTATION_PORTRAIT:
		                    	 cropImageView.setMode(ImageProcessView.Mode.NORMAL); 
                         
		                        break;
		                    case Configuration.ORIENTATION_LANDSCAPE:
		                    	 cropImageView1.setMode(ImageProcessView.Mode.NORMAL);
		                        
		                        break;
                    	}
			            
						// Sends the caller's own intent back as the result data, carrying its
						// original extras such as path and flag.
						setResult(Activity.RESULT_OK, getIntent());
						finish();
						

					} else {
						AlertUtil.showToast(AskCropPicActivity.this, "图片处理失败.");
					}
	    		}

	    		@Override
	    		protected void onProgressUpdate(Object[] values) {
	    			super.onProgressUpdate(values);
	    		}
	    		
	    	}
	    
}
