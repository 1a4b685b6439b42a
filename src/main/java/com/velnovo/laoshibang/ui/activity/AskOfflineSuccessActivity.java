/*
 * Displays an AnswerBlock received under the ANSWER_BLOCK extra: its text, its grade and subject,
 * and an optional picture. Without that extra the activity finishes at once. The picture is
 * decoded at reduced size into an ImageSwitcher. Tapping the picture opens PictureViewActivity
 * with the picture's screen bounds, its path and the current orientation. Both the complete button
 * and Back start PrimaryActivity.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.AnswerBlock;
import com.velnovo.laoshibang.util.DateUtil;

public class AskOfflineSuccessActivity extends BaseActivity {
     private TextView content;
     private TextView time;
     private AnswerBlock block;
     private TextView gradeSubjectView;
     private ImageSwitcher image;
     
	@Override
	protected PageInfo trackPage() {
		return null;
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_success);
	    
		
		block = getIntent().getParcelableExtra("ANSWER_BLOCK");
		// initView dereferences block, so a missing extra has to end the activity before initView
		// runs.
		if (block == null) {
			finish();
		} else {
			initView();
		}

	}
	/**
	 * Doesn't call super, so Back does not finish this activity. It starts PrimaryActivity
	 * instead.
	 */
	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, PrimaryActivity.class));
	}
	/**
	 * Doubles sample while both halved dimensions still reach the screen size. Example: a
	 * 4320x7680 image on a 1080x1920 screen goes to 2, then 4 (1080x1920). At 8 the width of 540
	 * falls short, so sample stays 4.
	 */
	private Bitmap decodeSampled(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= dm.widthPixels
				&& opts.outHeight / (sample * 2) >= dm.heightPixels) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
	private void initView(){
		
		setMenuVisibility(View.VISIBLE);
		getMenu().setTitle(getString(R.string.string_offline_success));
		getMenu().getMenu_left_btn().setVisibility(View.GONE);
		final Button rightBtn = getMenu().getMenu_right_btn();
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText(getString(R.string.string_complete));
		getMenu().getMenu_right_btn().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					  startActivity(new Intent(AskOfflineSuccessActivity.this, PrimaryActivity.class));
						
					}
				});
		
		content = (TextView) findViewById(R.id.tv_content);
		content.setText(block.getContentTxt());
		
		time = (TextView) findViewById(R.id.tv_time);
		time.setText(DateUtil.parseTime(0L, 0L));
		
		gradeSubjectView = (TextView) findViewById(R.id.tv_grade_subject);
		// Requires getParameter and its grade and subject to be non-null.
		gradeSubjectView.setText(block.getParameter().mGrade.getName() + " " + block.getParameter().mSubject.getName());
		
		image = (ImageSwitcher)findViewById( R.id.iv_content);
		// The factory builds the views the switcher alternates between. Each view fills the frame
		// and is centre-cropped.
		image.setFactory(new ViewSwitcher.ViewFactory() {

			@Override
			public View makeView() {
				ImageView i = new ImageView( AskOfflineSuccessActivity.this);
				i.setScaleType(ImageView.ScaleType.CENTER_CROP);
				i.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				return i;
			}
		});
		image.setInAnimation(AnimationUtils.loadAnimation( this, android.R.anim.fade_in));
		image.setOutAnimation(AnimationUtils.loadAnimation( this, android.R.anim.fade_out));
		String path = block.getContentPic();
		// A null or empty path hides the switcher. A hidden view gets no taps, so the click
		// listener below never fires.
		if (TextUtils.isEmpty(path)) {
			
			image.setVisibility(View.GONE);
		} else {
			image.setVisibility(View.VISIBLE);
			// The picture is decoded sampled down towards the screen size.
			image.setImageDrawable(new BitmapDrawable(getResources(),
					decodeSampled(block
							.getContentPic())));
		}
		
		
		image.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The tapped view's on-screen bounds go out as BOUND, together with the picture
				// path and the orientation.
				Rect startBounds = new Rect();
				v.getGlobalVisibleRect(startBounds);
				Intent intent = new Intent(AskOfflineSuccessActivity.this, PictureViewActivity.class);
				intent.putExtra("BOUND", startBounds);
				intent.putExtra("THUMBNAIL", block.getContentPic());
				intent.putExtra("ORIENTATION", getResources().getConfiguration().orientation);
				startActivity(intent);
				
			}
		});
		
	}
}
