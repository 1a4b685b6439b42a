/*
 * Shows an image for cropping, lets the user rotate it in 90-degree steps and overwrites a file
 * path with the cropped result. When the "isRotate" extra is true, the bitmap is decoded from the
 * intent's data Uri and scaled with DrawableUitls.zoomLoadImg to Config.DEFAULT_W by
 * Config.DEFAULT_H; otherwise it is decoded from the file named by the "path" extra. The crop
 * button saves to that same path and returns RESULT_OK, and the back button returns
 * RESULT_CANCELED. A flag of 2 stores the path in path2 and any other value in path, and savePhoto
 * picks the field by the same test.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.ContentResolver;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velnovo.laoshibang.Config;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.ui.widget.coper.CropImageView;
import com.velnovo.laoshibang.util.DrawableUitls;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AskCropPhotoActivity extends BaseActivity implements
        View.OnClickListener {

	/**
	 * Only one of the two is set, depending on flag.
	 */
	private String path, path2;
	private CropImageView cropImageView;
	private ImageView cropBtn, back_img;
	private Bitmap bm;
	private Bitmap scaledBitmap;
	private static final int ROTATE_NINETY_DEGREES = 90; // 旋转90度
	private int flag;

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_ask_crop_photo);

		cropImageView = (CropImageView) findViewById(R.id.CropImageView);
		flag = getIntent().getIntExtra("flag", 0);
		// The single "path" extra is stored in path2 for flag 2, so savePhoto later writes to the
		// file the caller will read.
		if (2 == flag) {
			path2 = getIntent().getStringExtra("path"); //图片路径
		} else {
			path = getIntent().getStringExtra("path"); //图片路径
		}
		boolean isRotate = getIntent()
				.getBooleanExtra("isRotate", false); //是否是从系统相册里边获取的图片
		if (isRotate) {
			Uri uri = getIntent().getData(); //图片裁剪的路径
			ContentResolver cr = this.getContentResolver();
			try {
				if (bm != null) {
					bm.recycle();
				}
				// If the Uri cannot be opened, the FileNotFoundException is only printed and
				// scaledBitmap stays null.
				bm = BitmapFactory.decodeStream(cr.openInputStream(uri));
				scaledBitmap = DrawableUitls.zoomLoadImg(bm, Config.DEFAULT_W, Config.DEFAULT_H);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			if (2 == flag) {
				bm = BitmapFactory.decodeFile(path2);
			} else {
				bm = BitmapFactory.decodeFile(path);
			}
			scaledBitmap = DrawableUitls.zoomImg(bm, 0, 0);
		}
		cropImageView.setImageBitmap(scaledBitmap);
		cropImageView.setGuidelines(0);
		cropBtn = (ImageView) findViewById(R.id.crop);
		back_img = (ImageView) findViewById(R.id.crop_back);
		ImageView crop_rote = (ImageView) findViewById(R.id.crop_rote);
		cropBtn.setOnClickListener(this);
		back_img.setOnClickListener(this);
		crop_rote.setOnClickListener(this);
	}

	/**
	 * 存储图片
	 *
	 * @param bm 要保存的图片
	 */
	private void savePhoto(Bitmap bm) {
		// Deletes any existing file, then writes the bitmap as JPEG at quality 100; an IOException
		// is only printed.
		File f;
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
			bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);// 把位图的压缩信息写入到一个指定的输出流中。format:JPEG,PNG或者WEBP.
			fos.flush(); //清空缓冲区，并将输出流中的字节写入到底层设备中。
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.crop_rote: // 旋转图片
			cropImageView.rotateImage(ROTATE_NINETY_DEGREES);
			break;
		case R.id.crop: // 裁剪图片并保存
			// The crop is written over the caller's own path, so the caller reads the result from
			// the path it sent rather than from result data.
			savePhoto(cropImageView.getCroppedImage());
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.crop_back: // 退出图片裁剪
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// The superclass call finishes the activity with the default result, which is
		// RESULT_CANCELED unless one was set.
		super.onBackPressed();
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The requested orientation changes before the superclass handles the new configuration.
		setPhotoViewPosition();
		super.onConfigurationChanged(newConfig);
	}

	private void setPhotoViewPosition() {
		// Requests the opposite of the current orientation: landscape asks for portrait and
		// portrait asks for landscape; any other value leaves the request unchanged.
		int ori = getResources().getConfiguration().orientation;
		switch (ori) {
		case Configuration.ORIENTATION_LANDSCAPE: //横屏
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //Activity  requested 只竖屏
			break;
		case Configuration.ORIENTATION_PORTRAIT: //竖屏
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); //只横屏
			break;
		}
	}
}
