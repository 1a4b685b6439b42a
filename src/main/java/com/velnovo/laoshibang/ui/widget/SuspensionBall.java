/*
 * Circular floating button with two fainter rings around it. onLayout sizes and centres the inner
 * circle so that both rings fit within the width minus the left padding on each side. onDraw
 * paints the circle and the rings with one paint, lowering its alpha for each step outward, and
 * touch events switch that paint to grey while the view is pressed.
 */
package com.velnovo.laoshibang.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SuspensionBall extends View {
	RectF ball;
	RectF ballWave;
	Paint mPaint;
	/**
	 * Ring thickness in dp, turned into pixels by init.
	 */
	float waveLength = 4f;

	public SuspensionBall(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SuspensionBall(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SuspensionBall(Context context) {
		super(context);
		init();
	}

	private void init() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.WHITE);
		ball = new RectF();
		ballWave = new RectF();
		
		float density = getContext().getResources().getDisplayMetrics().density;
		waveLength *= density;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			int w = getWidth();
			int h = getHeight();
			int pardding = getPaddingLeft();
			
			// Subtracts two rings on each side, for example width 100, padding 10 and density 2
			// give waveLength 8 and d = 100 - 20 - 32 = 48.
			float d = w - pardding * 2 - waveLength * 4;
			ball.set(0, 0, d, d);
			// Centres the circle: with w 100 and d 48 the left edge sits at 26.
			ball.offset((w - d) / 2, (h - d) / 2);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();

		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mPaint.setColor(Color.rgb(215, 215, 215));
				invalidate();
				break;
	
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				mPaint.setColor(Color.WHITE);
				invalidate();
				break;
		}
		// Passing the event to View keeps normal click handling; the grey colour is reset on both
		// UP and CANCEL.
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable d = getBackground();
		if (d != null) {
			d.draw(canvas);
		}

		ballWave.set(ball);
		// setAlpha replaces the alpha of the current colour, so full alpha draws the centre solid
		// white, or grey while pressed.
		mPaint.setAlpha(255);
		canvas.drawArc(ball, 0, 360, false, mPaint);

		mPaint.setAlpha(170);
		// A negative inset grows the oval by waveLength on every side, making each ring waveLength
		// thick around the previous one.
		ballWave.inset(-waveLength, -waveLength);
		canvas.drawArc(ballWave, 0, 360, false, mPaint);

		mPaint.setAlpha(100);
		ballWave.inset(-waveLength, -waveLength);
		canvas.drawArc(ballWave, 0, 360, false, mPaint);
	}
}
