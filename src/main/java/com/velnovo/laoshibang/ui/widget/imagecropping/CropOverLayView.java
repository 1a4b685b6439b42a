/*
 * Draws a crop frame over an image: the area outside frameRect is dimmed, the frame gets a white
 * outline and a dot at each corner, and touches reshape it. onLayout and setBitmapRect place the
 * starting frame. On touch-down, EdgeUtil.calculateHandle picks a handle from the point, the frame
 * and the handle radius; each move lets that handle rewrite frameRect, and touch-up drops it.
 * setEnabled(true) and disShow install enter and exit animations that change frameRect and bgAlpha
 * by one step per onDraw, and onDraw keeps invalidating until a step reports it has finished.
 * Touches are ignored while the view is disabled or an animation runs.
 */
package com.velnovo.laoshibang.ui.widget.imagecropping;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class CropOverLayView extends View {

	// ---------------------------------------------------------------------------------------------
	// view attribute
	// ---------------------------------------------------------------------------------------------
	private Paint bgPaint;
	private Paint cornerPaint;

	/**
	 * Dimming alpha used by drawFrame and driven by the animations, which stop once it reaches
	 * DEFAULT_ALPHA on the way up or 0 on the way down.
	 */
	private int bgAlpha = 180;

	/**
	 * Crop rectangle in view pixels: it is drawn, reshaped in place by handles, and handed out
	 * live by getCropFrame.
	 */
	private RectF frameRect;
	/**
	 * Bounds given to each handle in config: the whole view after layout, or the rect passed to
	 * setBitmapRect.
	 */
	private RectF bitmapRect;

	/**
	 * Per-frame steps that the animations add to each horizontal edge and to bgAlpha; each prepare
	 * recomputes them.
	 */
	private float animationOffsetX = 5;
	private float animationOffsetA = 5;

	private static final int TARGET_RADIUS_DP = 24;
	private static final float DEFAULT_CORNER_SIZE = 8.0f;
	private static final float DEFAULT_LINE_WIDTH = 1.0f;
	private static final float DEFAULT_DASH_WIDTH = 6.0f;
	/**
	 * Touch radius used to pick a handle; init replaces it with its pixel value.
	 */
	private float mHandleRadius = TARGET_RADIUS_DP;

	private Path path;

	private static final float DEFAULT_OFFSET_A = 5.0f;
	private static final float DEFAULT_OFFSET_X = 5.0f;
	private static final int DEFAULT_ALPHA = 180;

	private float cornerSize = DEFAULT_CORNER_SIZE;
	private float lineWidth = DEFAULT_LINE_WIDTH;
	private float dashWidth = DEFAULT_DASH_WIDTH;

	// -----------------------------------------------------------------s----------------------------
	// handler
	// ---------------------------------------------------------------------------------------------
	private EdgeHandle mEdgeHandle;
	/**
	 * Running animation, or null when none runs. While it is set, touches are refused and onDraw
	 * keeps requesting frames.
	 */
	private DisplayAnimation show;
	// ---------------------------------------------------------------------------------------------
	// crop
	// ---------------------------------------------------------------------------------------------
	private RectF animationRect;

	/**
	 * View size cached by onLayout and used as the bounds of the offscreen layer in onDraw.
	 */
	private int width;
	private int height;

	// ---------------------------------------------------------------------------------------------
	// constructor
	// ---------------------------------------------------------------------------------------------
	public CropOverLayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CropOverLayView(Context context) {
		super(context);

		init(context);
	}

	public CropOverLayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	/**
	 * 初始化界面属性
	 * @param context
	 */
	private void init(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Converts the dp constants to pixels. At density 2.0 this gives corners of 16 px, lines
		// of 2 px, dashes of 12 px and a touch radius of 48 px.
		cornerSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_CORNER_SIZE, dm);
		lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_LINE_WIDTH, dm);
		dashWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_DASH_WIDTH, dm);
		mHandleRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TARGET_RADIUS_DP, dm);

		bgPaint = new Paint();
		bgPaint.setAntiAlias(true);
		bgPaint.setStyle(Paint.Style.FILL);
		// DST_OUT erases the destination wherever frameRect is filled, which leaves a clear hole
		// in the dimming.
		bgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		dashPaint = new Paint();
		dashPaint.setAntiAlias(true);
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setStrokeWidth(lineWidth);
		dashPaint.setColor(Color.WHITE);
		// Each dash is dashWidth long, followed by a gap of half that, with a phase of 1.
		PathEffect effects = new DashPathEffect(new float[] { dashWidth, dashWidth / 2, dashWidth, dashWidth / 2 }, 1);
		dashPaint.setPathEffect(effects);

		cornerPaint = new Paint();
		cornerPaint.setAntiAlias(true);
		cornerPaint.setStyle(Paint.Style.STROKE);
		cornerPaint.setStrokeWidth(lineWidth);
		cornerPaint.setColor(Color.WHITE);

		frameRect = new RectF();
		bitmapRect = new RectF();
		path = new Path();
		animationRect = new RectF();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// A view that is disabled and not animating counts as hidden, so nothing is drawn. This is
		// how the overlay disappears after an exit animation.
		if (!isEnabled() && show == null)
			return;

		// execute advances one step, and false means it has finished. A finished exit disables the
		// view; setEnabled(false) starts no animation, so the next draw hits the early return
		// above. A finished enter only clears show and then draws its final frame.
		if (show != null && !show.execute()) {
			if (show.getStatus() == DisplayAnimation.OUT) { // -- out, exit
		        show =  null;
		        setEnabled(false);
		        invalidate();
		        return;
			} else { // -- enter, set to null
		        show =  null;
	        }
        }

        // Drawing into an offscreen layer confines DST_OUT to the dimming painted in this pass, so
        // it does not clear what the canvas already holds beneath the view. restoreToCount then
        // composites the layer back.
        int saved = canvas.saveLayer(0, 0, width, height, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
			| Canvas.CLIP_TO_LAYER_SAVE_FLAG);

        drawFrameWW(canvas);
        drawCornersWW(canvas);
        canvas.restoreToCount(saved);

        // While an animation is still live, request another frame so that execute runs again.
        if(show != null) {
        	invalidate();
        }
    }
	
	private void drawFrameWW(Canvas canvas) {
        // paint background               
        canvas.drawColor(Color.argb(120, 0, 0, 0));
        canvas.drawRect(frameRect, bgPaint);               
        
        // draw outline
        final float cornerOffset = cornerSize / 2.0f;
        Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lineWidth * 2 );
		paint.setColor(Color.WHITE);
        path.reset();

        path.moveTo(frameRect.left - lineWidth / 2.0f, frameRect.top + cornerOffset);
        path.lineTo(frameRect.left - lineWidth / 2.0f, frameRect.bottom - cornerOffset);
        path.moveTo(frameRect.left + cornerOffset, frameRect.top - lineWidth / 2.0f);
        path.lineTo(frameRect.right - cornerOffset, frameRect.top - lineWidth / 2.0f);

        path.moveTo(frameRect.right + lineWidth / 2.0f, frameRect.top + cornerOffset);
        path.lineTo(frameRect.right + lineWidth / 2.0f, frameRect.bottom - cornerOffset);
        path.moveTo(frameRect.left + cornerOffset, frameRect.bottom + lineWidth / 2.0f);
        path.lineTo(frameRect.right - cornerOffset, frameRect.bottom + lineWidth / 2.0f);
        
        canvas.drawPath(path, paint);
    }
	/**
	 * Same outline as drawFrameWW, but the dim uses bgAlpha and the segments are stroked with
	 * dashPaint.
	 */
	private void drawFrame(Canvas canvas) {
		// paint background
		canvas.drawColor(Color.argb(bgAlpha, 0, 0, 0));
		canvas.drawRect(frameRect, bgPaint);

        // draw dash lines
        final float cornerOffset = cornerSize / 2.0f;
        path.reset();
        path.moveTo(frameRect.left - lineWidth / 2.0f, frameRect.top + cornerOffset);
        path.lineTo(frameRect.left - lineWidth / 2.0f, frameRect.bottom - cornerOffset);
        path.moveTo(frameRect.left + cornerOffset, frameRect.top - lineWidth / 2.0f);
        path.lineTo(frameRect.right - cornerOffset, frameRect.top - lineWidth / 2.0f);

        path.moveTo(frameRect.right + lineWidth / 2.0f, frameRect.top + cornerOffset);
        path.lineTo(frameRect.right + lineWidth / 2.0f, frameRect.bottom - cornerOffset);
        path.moveTo(frameRect.left + cornerOffset, frameRect.bottom + lineWidth / 2.0f);
        path.lineTo(frameRect.right - cornerOffset, frameRect.bottom + lineWidth / 2.0f);
        canvas.drawPath(path, dashPaint);

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Recomputing only when the layout changed keeps a frame that handles have reshaped from
		// being reset on every layout pass.
		if (changed) {
			width = getWidth();
			height = getHeight();
			bitmapRect.set(0, 0, width, height);
			if (mFixAspectRatio) {
				// With a fixed ratio on an 1000x800 view and a 4:3 ratio, the half-width is 320
				// and the half-height 240, giving a 640x480 frame centred in the view. With 1:1,
				// both halves are 320.
				final float MIN_SIZE = Math.min(width, height);
				float cropWidth = 0;
				float cropHeight = 0;
				if (mAspectRatioX > mAspectRatioY) {
					cropWidth = MIN_SIZE * .4f;
					cropHeight = mAspectRatioY * cropWidth / mAspectRatioX;
				} else {
					cropHeight = MIN_SIZE * .4f;
					cropWidth = mAspectRatioX * cropHeight / mAspectRatioY;
				}
				frameRect.set(bitmapRect.centerX() - cropWidth, bitmapRect.centerY() - cropHeight, bitmapRect.centerX() + cropWidth, bitmapRect.centerY() + cropHeight);
			} else {
				// These are half-extents, so the frame spans 80% of each side. On a 1000x800 view
				// the frame runs from (100, 80) to (900, 720).
				final float cropWidth = width * .4f;
				final float cropHeight = height * .4f;
				frameRect.set(bitmapRect.centerX() - cropWidth, bitmapRect.centerY() - cropHeight, bitmapRect.centerX() + cropWidth, bitmapRect.centerY() + cropHeight);
			}
		}
	}

	protected void setBitmapRect(RectF rect) {
		bitmapRect.set(rect);
		// The frame is inset by cornerSize on every side. For example, rect (0,0,500,400) with 16
		// px corners gives (16,16,484,384). A later changed layout overwrites both rects.
		frameRect.set(rect.left + cornerSize, rect.top + cornerSize, rect.right - cornerSize, rect.bottom - cornerSize);
		invalidate();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// The enter animation works as follows. prepare collapses the frame to its centre line,
		// then each step widens each side by width/50, so the edges arrive after 25 steps. bgAlpha
		// rises from 0 by 7 per step and would need 26 steps, so the edges usually end the
		// animation. It then snaps to animationRect with alpha 180.
		if (enabled) { // show animation
			show = new DisplayAnimation() {

				@Override
				public boolean execute() {
					frameRect.left -= animationOffsetX;
					frameRect.right += animationOffsetX;
					bgAlpha += animationOffsetA;
					if (frameRect.left <= animationRect.left || frameRect.right >= animationRect.right || bgAlpha >= DEFAULT_ALPHA) {
						frameRect.left = animationRect.left;
						frameRect.right = animationRect.right;
						bgAlpha = DEFAULT_ALPHA;
						return false;
					}
					return true;
				}

				@Override
				public void prepare() {
					animationRect.set(frameRect);
					frameRect.left = animationRect.centerX();
					frameRect.right = frameRect.left;

					animationOffsetX = animationRect.width() / 50;
					bgAlpha = 0;
					animationOffsetA = DEFAULT_OFFSET_A + 2;
				}

				@Override
				public int getStatus() {
	                return ENTER;
                }
			};
			show.prepare();
		}
	}

	public void disShow() {
		// The exit animation narrows each side by width/40 per step, so it reaches the centre in
		// 20 steps. bgAlpha falls from 180 by 9 per step and hits 0 at the same time. It ends by
		// restoring the starting frame, so a later enter begins from the original size.
		show = new DisplayAnimation() {

			@Override
			public boolean execute() {
				frameRect.left += animationOffsetX;
				frameRect.right -= animationOffsetX;
				bgAlpha -= animationOffsetA;

				final float centerX = animationRect.centerX();
				if (frameRect.left >= centerX || frameRect.right <= centerX || bgAlpha <= 0) {
					frameRect.set(animationRect);
					bgAlpha = 0;
					return false;
				}

				return true;
			}

			@Override
			public void prepare() {

				animationRect.set(frameRect);
				
				// -- stand values
				animationOffsetX = animationRect.width() / 40;
				bgAlpha = DEFAULT_ALPHA;
				animationOffsetA = DEFAULT_OFFSET_A + 4;
				
			}

			@Override
			public int getStatus() {
	            return OUT;
            }
		};
		show.prepare();
		// onDraw runs the steps, so a redraw is needed to start the animation.
		invalidate();
	}

	private Paint dashPaint;

	/**
	 * Translations add up: the origin moves to a corner offset by half cornerSize, then goes down
	 * by the height, right by the width and up by the height. Each circle centre therefore lands
	 * on a frame corner. The radius is 15 raw pixels, and restore undoes the translations.
	 */
	private void drawCornersWW(Canvas canvas) {
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		p.setAntiAlias(true);
		RectF r = new RectF(0, 0, cornerSize, cornerSize);
		canvas.save();

        // -- left-top
		canvas.translate(frameRect.left - cornerSize / 2, frameRect.top - cornerSize / 2);
		canvas.drawCircle(r.width()/2, r.height()/2, 15, p);
        // -- left-bottom
		canvas.translate(0, frameRect.height());
        canvas.drawCircle(r.width()/2, r.height()/2, 15, p);
        // -- right-bottom
		canvas.translate(frameRect.width(), 0);
		canvas.drawCircle(r.width()/2, r.height()/2, 15, p);
        // -- right-top
		canvas.translate(0, -frameRect.height());
		canvas.drawCircle(r.width()/2, r.height()/2, 15, p);
		canvas.restore();
	}
	
	/**
	 * Same walk as drawCornersWW, but it strokes squares cornerSize wide, centred on each corner,
	 * with cornerPaint.
	 */
	private void drawCorners(Canvas canvas) {
		RectF r = new RectF(0, 0, cornerSize, cornerSize);
		canvas.save();

        // -- left-top
		canvas.translate(frameRect.left - cornerSize / 2, frameRect.top - cornerSize / 2);
		canvas.drawRect(r, cornerPaint);
        // -- left-bottom
		canvas.translate(0, frameRect.height());
        canvas.drawRect(r, cornerPaint);
        // -- right-bottom
		canvas.translate(frameRect.width(), 0);
		canvas.drawRect(r, cornerPaint);
        // -- right-top
		canvas.translate(0, -frameRect.height());
		canvas.drawRect(r, cornerPaint);
		canvas.restore();
    }

	// ---------------------------------------------------------------------------------------------
	// Handle touch event
	// ---------------------------------------------------------------------------------------------
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture for other views.
        if(!isEnabled() || show != null)
            return false;
        boolean handled = false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onActionDown(event.getX(), event.getY());
			handled = true;
			break;

		case MotionEvent.ACTION_MOVE:
			onActionMove(event.getX(), event.getY());
			// Stops the parent from taking over the drag; this is released again on up or cancel.
			getParent().requestDisallowInterceptTouchEvent(true);
			handled = true;
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			getParent().requestDisallowInterceptTouchEvent(false);
			onActionUp();
			handled = true;
			break;

		default:
			break;
		}

		return handled;
    }

	/**
	 * Returns the live rect itself, so a caller sees later drags, and any edit the caller makes
	 * changes the drawn frame.
	 */
	public RectF getCropFrame() {
		return frameRect;
	}
	
	/**
	 * When the ratio is fixed, onLayout sizes the frame to mAspectRatioX:mAspectRatioY, and the
	 * handle receives these values through config.
	 */
	private boolean mFixAspectRatio = DEFAULT_FIXED_ASPECT_RATIO;
	private static final boolean DEFAULT_FIXED_ASPECT_RATIO = false;

	private int mAspectRatioX = DEFAULT_ASPECT_RATIO_X;
	private int mAspectRatioY = DEFAULT_ASPECT_RATIO_Y;

	private static final int DEFAULT_ASPECT_RATIO_X = 1;
	private static final int DEFAULT_ASPECT_RATIO_Y = 1;

	private void onActionDown(float x, float y) {
		// The result is null when EdgeUtil returns no handle for this point; moves in the rest of
		// the gesture then do nothing.
		mEdgeHandle = EdgeUtil.calculateHandle(x, y, frameRect, mHandleRadius);
		if (mEdgeHandle != null) {
			// Configured once per gesture with the bounds, the touch radius, half the corner size
			// and the aspect settings.
			mEdgeHandle.config(bitmapRect, mHandleRadius, cornerSize / 2, mFixAspectRatio, mAspectRatioX, mAspectRatioY);
		}
	}

	private void onActionMove(float x, float y) {
		if (mEdgeHandle != null) {
			// The handle reshapes frameRect in place from the finger position.
			mEdgeHandle.transform(x, y, frameRect);
			invalidate();
		}
    }

	private void onActionUp() {
		// 当操作被重置的时候 重置handle值
		if (mEdgeHandle != null) {
			// Clearing the handle makes the next gesture pick its own handle again.
			mEdgeHandle = null;
		}
	}

	/**
	 * prepare runs once when an animation is installed, and execute runs once per onDraw until it
	 * returns false. getStatus, ENTER or OUT, tells onDraw whether to disable the view when the
	 * animation finishes.
	 */
	interface DisplayAnimation {
		public static final int ENTER = 1;
		public static final int OUT = 2;
		
		void prepare();
		
		/**
		 * false will terminate the execute
		 *
		 * @return
		 */
		boolean execute();
		int getStatus();
	}
}
