/*
 * Turns press-and-hold on a view into a voice recording with a live level overlay. A press picks
 * an output path, starts the AudioMessage recorder and adds a full-screen AmplitudeView to the
 * activity's decor view. A Handler runnable then polls the recorder's peak amplitude every 100 ms
 * and sets the overlay's drawable level. Moves compare the finger against the view's on-screen
 * rectangle and flip the overlay hint when it leaves or re-enters. Release or cancel removes the
 * overlay, stops polling and stops the recorder, and isOut exposes where the finger last was.
 */
package com.zalletix.xmpp.component.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalletix.xmpp.util.CacheFileDirUtil;

public class AmplitudeTouch implements View.OnTouchListener{

	/**
	 * True while the last checked finger position lay outside the view; starts false and is not
	 * reset when a new press begins.
	 */
	private boolean isOut=false;
	private AmplitudeView apv;
	private AudioMessage audioMessage;
	private Activity ac;
	/**
	 * Null or empty means a new path under the voice cache dir is made on the next press; once
	 * set, every later press reuses it.
	 */
	private String output;
	
	/**
	 * Built with the no-argument constructor, so it binds to the looper of the thread that creates
	 * this listener; create it on the UI thread so r may touch views.
	 */
	private Handler mHandler;
	
	public AmplitudeTouch(AudioMessage audioMessage,Activity ac){
		this.ac=ac;
		this.audioMessage=audioMessage;
		mHandler=new Handler();
	}
	
	public void setOutput(String output){
		this.output=output;
	}
	
	public boolean isOut(){
		return this.isOut;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Masking strips the pointer-index bits, so only the base action code is compared.
		switch(event.getAction() & MotionEvent.ACTION_MASK){
		case MotionEvent.ACTION_DOWN:
			if(TextUtils.isEmpty(output)){
				// A press at currentTimeMillis 12345 would give <voice cache dir>/12345.amr.
				output = CacheFileDirUtil.getInstance().getVoiceCacheDir()+"/"+System.currentTimeMillis()+".amr";
			}
			audioMessage.setOutputFile(output);
			audioMessage.recorder();
			// The overlay and polling start after recorder() returns; if recorder setup failed,
			// getMaxAmplitude reports 0 and the overlay stays at level 0.
			showAmplitude();
			v.setPressed(true);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			hideAmplitude();
			audioMessage.stopRecorder();
			v.setPressed(false);
		// Up and cancel fall through here with no break, so the release point is also checked and
		// may toggle isOut one last time.
		case MotionEvent.ACTION_MOVE:
			checkBound(event,v);
			break;
		}
		// Returning false leaves the event unconsumed, so the view's own touch handling also runs;
		// whether later move and up events arrive depends on that handling taking the down.
		return false;
	}
	
	private void showAmplitude(){
		apv = new AmplitudeView(ac);
		((ViewGroup)ac.getWindow().getDecorView()).addView(apv);
	
		// The first poll runs after 100 ms; r re-posts itself until hideAmplitude removes it.
		mHandler.postDelayed(r, 100);
	}
	
	private void hideAmplitude(){
		((ViewGroup)ac.getWindow().getDecorView()).removeView(apv);
		// Removing the callbacks stops the self-rescheduling poll, which would otherwise keep
		// setting levels on the detached view.
		mHandler.removeCallbacks(r);
	}

	/**
	 * Toggles isOut only when it disagrees with the finger: with isOut false and the raw point
	 * outside the global visible rect, contains is false, the two match, so isOut becomes true and
	 * the overlay shows the red hint.
	 */
	private void checkBound(MotionEvent event,View view){
		Rect mRect = new Rect();
		view.getGlobalVisibleRect(mRect);
		 if(isOut==mRect.contains((int)event.getRawX(), (int)event.getRawY())){
			 isOut=!isOut;
			 apv.outSide(isOut);
		 }
	}  

	Runnable r=new Runnable() {

		@Override
		public void run() {
			// map the recorder amplitude onto the 13 drawable levels (0..12)
			int maxAmplitud = audioMessage.getMaxAmplitude()*13/(32767+1);
			// getMaxAmplitude gives the peak since its previous call, 0..32767 or 0 with no
			// recorder, so each tick shows that interval's peak: 32767*13/32768 is 12, 16384 gives
			// 6, and the clamps keep the level within 0..12.
			maxAmplitud=maxAmplitud<0?0:maxAmplitud;
			maxAmplitud=maxAmplitud>12?12:maxAmplitud;
			Log.e("", "maxAmplitud:"+maxAmplitud);
			apv.amplitude(maxAmplitud);
			mHandler.postDelayed(r, 100);
		}
	};
	
	/**
	 * Full-screen overlay centring a 200 dp translucent rounded box that holds the level image
	 * above a hint text; dp values become pixels as dp*density+0.5 truncated, so at density 2 the
	 * box is 400 px and the padding 16 px.
	 */
	class AmplitudeView extends LinearLayout{

		private LevelListDrawable levelD;
		private TextView info;
		
		public AmplitudeView(Context context) {
			super(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            this.setLayoutParams(lp);
            this.setGravity(Gravity.CENTER);
            
            final float scale = context.getResources().getDisplayMetrics().density;
            
            LinearLayout bg = new LinearLayout(context);
            float r = 4*scale+0.5f;
            ShapeDrawable mDrawable = new ShapeDrawable(new RoundRectShape(new float[] { r, r, r,
							r, r, r, r, r }, null, null));
            mDrawable.getPaint().setColor(Color.argb(158, 0, 0, 0));
            bg.setBackground(mDrawable);
            int base = (int) (200 * scale + 0.5f);
            LinearLayout.LayoutParams bgLP = new LinearLayout.LayoutParams(base,base);
            bg.setLayoutParams(bgLP);  
            int padding = (int)(8*scale+0.5f);
            bg.setPadding(padding,padding,padding,padding);
            bg.setGravity(Gravity.CENTER);
            
            RelativeLayout rl = new RelativeLayout(context);
            
            ImageView audio = new ImageView(context);
            levelD = new LevelListDrawable();
            for (int i = 0; i < 13; i++) {
            	// getIdentifier looks up voice_power_0 to voice_power_12 by name, so all 13
            	// drawables must exist; a missing one yields id 0 and getDrawable then throws.
            	int resourcesId = getResources().getIdentifier("voice_power_"+i, "drawable", context.getPackageName());
            	Drawable d = getResources().getDrawable(resourcesId);
            	levelD.addLevel(i, i, d);
			}
            audio.setImageDrawable(levelD);
            // This id is the anchor that the hint's BELOW rule points at, so the two must change
            // together.
            audio.setId(1);
            RelativeLayout.LayoutParams audioLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            audioLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rl.addView(audio,audioLP);
            
            info = new TextView(context);
            info.setText("手指上滑,取消发送");
            info.setTextColor(Color.WHITE);
            info.setPadding(padding/2, padding/2, padding/2, padding/2);
            info.setTag(false);
            RelativeLayout.LayoutParams infoLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            infoLP.addRule(RelativeLayout.BELOW,1);
            infoLP.addRule(RelativeLayout.CENTER_HORIZONTAL);    
            rl.addView(info,infoLP);
            
            bg.addView(rl);
            this.addView(bg);
		}
		
		public void amplitude(int level){
			levelD.setLevel(level);
		}
		
		/**
		 * true shows the second hint on a red background; false restores the initial hint with
		 * color 0, which is fully transparent.
		 */
		public void outSide(boolean t){
			info.setText(t?"松开手指,取消发送":"手指上滑,取消发送");
			info.setBackgroundColor(t?Color.RED:0);
		}
	}
}
