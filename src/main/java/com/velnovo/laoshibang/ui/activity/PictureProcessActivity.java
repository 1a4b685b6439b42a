/*
 * Screen that loads an image from a file path passed in the launching intent and lets the user
 * rotate, crop or draw on it through a custom view, then writes the result with a background task.
 * The crop and draw buttons switch the view's mode and slide in a secondary panel. The panel's
 * confirm builds the image and stays open, while the main confirm builds it and closes with
 * RESULT_OK. One BuildTask field is reused across taps and replaced whenever it has already been
 * started.
 */
package com.velnovo.laoshibang.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.ui.widget.imagecropping.ImageProcessView;
import com.velnovo.laoshibang.util.AlertUtil;

public class PictureProcessActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Intent extra key; its value must be a non-empty path to a decodable image, otherwise the
	 * screen finishes at once with RESULT_CANCELED.
	 */
	public static final String PICTURE_PATH = "PICTURE_PATH";

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	private ImageProcessView civ;   //自定义的图片操作view
	private View childPanel;        //二级操作菜单
	private Animation in, out;
	private View childRollBack;

	private String path;            //传入的图片路径
	private BuildTask buildTask;    //保存/出图 异步线程

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_process);
		civ = (ImageProcessView)findViewById(R.id.civ_crop);
		path = getIntent().getStringExtra(PICTURE_PATH);
		if (TextUtils.isEmpty(path)) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}
		// decodeFile returns null for a missing or unreadable file, which is caught just below.
		Bitmap btm = BitmapFactory.decodeFile(path);
		if (btm == null) {
			AlertUtil.showToast(this, "加载图片失败");
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}
		civ.setImageBitmap(btm);    //设置要处理的图片
		civ.setMode(ImageProcessView.Mode.NORMAL);  //普通模式
		// Created up front so the first confirm can execute it directly while it is still PENDING.
		buildTask = new BuildTask();
		initView();
	}

	/**
	 * 绑定点击事件.
	 */
	private void initView() {
		findViewById(R.id.iv_del).setOnClickListener(this);
		findViewById(R.id.iv_rotate).setOnClickListener(this);
		findViewById(R.id.iv_modify).setOnClickListener(this);
		findViewById(R.id.iv_cut).setOnClickListener(this);
		findViewById(R.id.iv_ensure).setOnClickListener(this);

		childPanel = findViewById(R.id.ll_child_panel);
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.iv_ensure_child).setOnClickListener(this);
		childRollBack = findViewById(R.id.iv_rollback);
		childRollBack.setOnClickListener(this);

		//二级菜单动画
		in = AnimationUtils.loadAnimation(getBaseContext(), R.anim.popupwindow_slide_in_from_bottom);
		out = AnimationUtils.loadAnimation(getBaseContext(), R.anim.popupwindow_slide_out_to_bottom);
		// The panel is hidden only when the slide-out ends, so childPanelOut starts the animation
		// and visibility changes later.
		out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				childPanel.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_del:   //取消
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		case R.id.iv_rotate://旋转图片
			civ.rotate();
			break;
		case R.id.iv_cut:   //切图
			civ.setMode(ImageProcessView.Mode.CROP);
			childPanelEnter();
			break;
		case R.id.iv_modify:    //涂鸦
			civ.setMode(ImageProcessView.Mode.GRAFFITI);
			childPanelEnter();
			break;
		case R.id.iv_ensure://确定
			if (buildTask != null) {
				// An AsyncTask can be executed only once, so a task that was already started is
				// replaced. For example, a first tap runs the PENDING task, and a second tap while
				// it is RUNNING cancels it and executes a new one.
				if(buildTask.getStatus() != AsyncTask.Status.PENDING){  //非首次
					if(buildTask.getStatus() != AsyncTask.Status.FINISHED){   //未完成则取消
						buildTask.cancel(true);
					}
					buildTask = new BuildTask();
				}
				// The "FINISH" argument makes the task close this screen with RESULT_OK once it
				// succeeds.
				buildTask.execute(path, "FINISH");
			}
			break;
		case R.id.iv_back: //二级菜单, 点击返回.
			childPanelOut();
			civ.startStopAnimation();
			civ.setMode(ImageProcessView.Mode.NORMAL);
			break;
		case R.id.iv_rollback:
			if (civ.getMode() == ImageProcessView.Mode.GRAFFITI) //判断是否是涂鸦模式.
				civ.rollBack();
			break;
		case R.id.iv_ensure_child:
			if (buildTask != null) {
				if(buildTask.getStatus() != AsyncTask.Status.PENDING){  //非首次
					if(buildTask.getStatus() != AsyncTask.Status.FINISHED){   //未完成则取消
						buildTask.cancel(true);
					}
					buildTask = new BuildTask();
				}
				// With a single argument needFinish stays false, so the screen remains open after
				// a successful build.
				buildTask.execute(path);
			}
			break;
		}
	}

	/**
	 * 打开子菜单栏.
	 */
	public void childPanelEnter() {
		childPanel.startAnimation(in); //二级操作菜单进入
		childPanel.setVisibility(View.VISIBLE);
		// Rollback only applies to graffiti; INVISIBLE rather than GONE keeps the button's space
		// in the panel layout.
		childRollBack.setVisibility(civ.getMode() == ImageProcessView.Mode.GRAFFITI ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 关闭子菜单栏.
	 */
	public void childPanelOut() {
		childPanel.startAnimation(out);
	}

	/**
	 * 保存时处理图片的异步线程
	 */
	class BuildTask extends AsyncTask<String, Object, Boolean> {
		private ProgressDialog pbDialog;
		private boolean needFinish = false; //处理完后finish当前界面.

		@Override
		protected Boolean doInBackground(String[] objects) {
			// Only the argument count matters, not its content: ("p", "FINISH") gives true and
			// ("p") gives false.
			needFinish = objects.length > 1;
			String path = objects[0];
			// Runs off the UI thread; the boolean from the view's build decides the outcome shown
			// in onPostExecute.
			return civ.build(path);
		}

		@Override
		protected void onPreExecute() {
			pbDialog = new ProgressDialog(PictureProcessActivity.this);
			pbDialog.setMessage("正在处理...");
			pbDialog.setIndeterminate(true);
			pbDialog.setCancelable(true);
			// Dismissing the dialog with back cancels this task, and a cancelled AsyncTask gets
			// onCancelled instead of onPostExecute.
			pbDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					cancel(true);
				}
			});
			pbDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if(pbDialog != null && pbDialog.isShowing())
				pbDialog.dismiss();
			// On success the panel slides out and the view returns to normal mode; on failure the
			// current mode is kept so the user can retry.
			if(success) {
				childPanelOut();
				civ.setMode(ImageProcessView.Mode.NORMAL);
			} else {
				AlertUtil.showToast(PictureProcessActivity.this, "图片处理失败.");
			}
			// Returns the launching intent unchanged, so the caller receives the same PICTURE_PATH
			// extra.
			if (success && needFinish) {
				setResult(Activity.RESULT_OK, getIntent());
				finish();
			}
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			super.onProgressUpdate(values);
		}
	}
}
