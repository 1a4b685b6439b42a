/*
 * Shows a bitmap fitted and rotated inside the view, lets the user draw or erase strokes on a
 * transparent overlay bitmap the size of the view, and saves image and overlay together as a PNG.
 * A background task computes the display matrix and the on-screen image rectangle. Touches are
 * clamped to that rectangle and painted straight into the overlay, and each finished path is also
 * kept in a list so rollBack can repaint all but the last. setImageBitmap starts that task only
 * once the view has a size; otherwise onLayout starts it. Rotating clears the strokes and reruns
 * the fit.
 */
package com.velnovo.laoshibang.ui.widget.imagecropping;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.velnovo.laoshibang.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 涂鸦功能
 */
public class GraffitiOverLayView extends View{
	
	/**
	 * Upper bound on the fit scale. A 10x10 bitmap in a 1000x800 view needs min(100, 80) = 80,
	 * which is above this, so loading reports an error instead.
	 */
	private final int MAX_SCALE = 50;
	
	private Bitmap sourceBitmap;
	private float rotateDegree = 0;
	
	private int viewWidth;
	private int viewHeight;
	private RectF bitmapRect;
	/*在View中显示图片的矩阵*/
	private Matrix matrix;
	
	/*橡皮擦*/
	private float ERASER_SIZE = 10;
	private PointF graffitiPoint = new PointF();
	private RectF eraserRect = new RectF();
	/**
	 * Minimum move in pixels, on either axis, before a new curve segment is added to the path.
	 */
	private final float TOUCH_TOLERANCE = 4;
	
	private GFMode gfMode = GFMode.PENCIL;//控制画笔模式橡皮或画笔
	
	public static enum GFMode{
		PENCIL, //画笔
		ERASER //橡皮
	}
	
	/**
	 * Overlay holding all strokes, recreated on every size change; onDraw copies it on top of the
	 * image.
	 */
	private Bitmap pathBitmap = null;
	private Canvas pathCanvas = null;
	private Path currentPath;
	/**
	 * Finished paths in drawing order, used only by rollBack to repaint the overlay.
	 */
	private LinkedList<Path> graffitiPath;
	
	private Paint eraserPaint  =  null;
	private Paint interPaint = null;
	private Paint mPaint;
	
	private InitBitmapTask initBitmapTask;
	private ProgressDialog pbDialog;
	
	private StatueListener listener;

	public GraffitiOverLayView(Context context) {
		super(context);
		init(context);
	}
	
	public GraffitiOverLayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GraffitiOverLayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context){
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Converts the 10 dp default to pixels. At density 2 the eraser square is 20 px wide, its
		// stroke is 10 px and the pencil stroke is 20/2 - 4 = 6 px.
		ERASER_SIZE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ERASER_SIZE, dm);
		
		bitmapRect = new RectF();
		matrix = new Matrix();
		
		/*橡皮擦*/
		eraserPaint = new Paint();
		eraserPaint.setAntiAlias(true);
		eraserPaint.setDither(true);
		eraserPaint.setColor(Color.RED);
		eraserPaint.setStyle(Style.STROKE);
		eraserPaint.setStrokeJoin(Paint.Join.ROUND);
		eraserPaint.setStrokeCap(Paint.Cap.SQUARE);
		eraserPaint.setStrokeWidth(ERASER_SIZE / 2);
		// DST_OUT removes the overlay's pixels where it paints instead of adding colour, which is
		// how erasing works.
		eraserPaint.setXfermode(new PorterDuffXfermode(Mode.DST_OUT));

		interPaint = new Paint();
		interPaint.setAntiAlias(true);
		interPaint.setStyle(Style.STROKE);
		interPaint.setStrokeWidth(2);
		// White outline showing where the eraser square sits.
		interPaint.setColor(Color.WHITE);
		
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(ERASER_SIZE / 2 - 4 );
		
		graffitiPath = new LinkedList<Path>();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// A new size gets a new empty overlay, so strokes already on screen are dropped, and the
		// fit must be recomputed for the new view size.
		if(changed){
			viewWidth = getWidth();
			viewHeight = getHeight();
			pathBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_4444);  
			pathCanvas = new Canvas(pathBitmap);
			pathCanvas.drawColor(Color.TRANSPARENT);
			
			if(initBitmapTask != null){
				// A PENDING task is one setImageBitmap created but could not run while the view
				// had no width. Any other task has already been executed, and an AsyncTask can run
				// only once, so a running one is cancelled and a fresh one replaces it.
				if(initBitmapTask.getStatus() != Status.PENDING){
					if(initBitmapTask.getStatus() != Status.FINISHED){
						initBitmapTask.cancel(true);
					}
					initBitmapTask = new InitBitmapTask();
				}
				initBitmapTask.execute(sourceBitmap,listener);
			}
		}
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Disabled views ignore touches; ImageProcessView enables this overlay only in graffiti
		// mode.
		if(!isEnabled())
			return false;
		else
			return graffitiTouchEvent(event);
	}
	
	private boolean graffitiTouchEvent(MotionEvent event){
		float x = event.getX();
		float y = event.getY();
		// Clamps the touch point to the displayed image rectangle so strokes stay on the picture.
		if(x < bitmapRect.left)
			x = bitmapRect.left;
		else if(x > bitmapRect.right)
			x = bitmapRect.right;
		if(y < bitmapRect.top)
			y = bitmapRect.top;
		else if(y > bitmapRect.bottom)
			y = bitmapRect.bottom;
		
        // For move and up events this is the path begun on the down event.
        Path mPath = currentPath;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			currentPath = new Path();
			mPath = currentPath;
			mPath.moveTo(x, y);
			graffitiPoint.set(x, y);
			setEraserRect(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			float mx = x;
			float my = y;
	        float dx = Math.abs(mx - graffitiPoint.x);
	        float dy = Math.abs(my - graffitiPoint.y);
	        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
	            // Curves through the last point to the midpoint of the last and current points,
	            // which smooths the stroke; moving from (0,0) to (10,0) ends the segment at (5,0).
	            mPath.quadTo(graffitiPoint.x, graffitiPoint.y, (mx + graffitiPoint.x)/2, (my + graffitiPoint.y)/2);
	            graffitiPoint.set(mx,my);
	        }
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// The finished path is kept for rollBack, and currentPath is cleared so the next down
			// event starts a new one.
			graffitiPath.add(mPath);
			currentPath = null;
			break;
		}
		
		// Each event redraws the entire current path onto the overlay.
		if(gfMode == GFMode.ERASER){
			pathCanvas.drawPath(mPath, eraserPaint);
			if(event.getAction() == MotionEvent.ACTION_MOVE 
					|| event.getAction() == MotionEvent.ACTION_UP){
				// Clears the square outline drawn on the previous event, then moves the square to
				// the latest point.
				pathCanvas.drawRect(eraserRect, eraserPaint);
				setEraserRect(graffitiPoint.x, graffitiPoint.y);
			}
			// While the finger is down, the white outline is painted into the overlay at the
			// eraser's position; on lift it is left erased.
			if(event.getAction() != MotionEvent.ACTION_UP)
				pathCanvas.drawRect(eraserRect, interPaint);
		}else if(gfMode == GFMode.PENCIL){
			pathCanvas.drawPath(mPath, mPaint);
		}
		
		invalidate();
		return true;
	}
	
	private void setEraserRect(float x, float y){
		// Centres a square of side ERASER_SIZE on the point; with a 20 px size at (100,100) it
		// spans 90 to 110 on each axis.
		float left = x - ERASER_SIZE / 2;
		float top = y - ERASER_SIZE / 2;
		eraserRect.set(left, top, left + ERASER_SIZE, top + ERASER_SIZE);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.BLACK);
		// Image first, then overlay, so strokes cover the picture.
		drawResourcePic(canvas);
		drawGraffiti(canvas);
	}
	
	/**
	 * 重置涂鸦内容
	 */
	private void resetGraffiti(){
		if(pathCanvas != null){
			// CLEAR wipes the overlay to fully transparent pixels, which drawColor(TRANSPARENT)
			// with the default blending would not do.
			pathCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
			graffitiPath.clear();
			currentPath = null;
		}
	}
	
	private void reset(){
		resetGraffiti();
		rotateDegree = 0;
	}
	
	private void drawResourcePic(Canvas canvas){
		if(sourceBitmap != null){
			canvas.drawBitmap(sourceBitmap, matrix, null);
		}
	}
	
	private void drawGraffiti(Canvas canvas){
		canvas.drawBitmap(pathBitmap, 0, 0, null);
	}
	
	protected void setImageBitmap(Bitmap bitmap , StatueListener listener) {
		if (bitmap != null) {
			sourceBitmap = bitmap;
			this.listener = listener;
			initBitmapTask = new InitBitmapTask();
			// Before the first layout viewWidth is 0, so the task is left PENDING for onLayout to
			// execute.
			if(viewWidth != 0){
				initBitmapTask.execute(bitmap,listener);
			}
		}
	}

	
	public void rotate(){
		resetGraffiti();
		// Steps through 0, 90, 180 and 270, then back to 0 because 270 + 90 = 360 wraps.
		rotateDegree += 90;
		rotateDegree %= 360;
		
		if (initBitmapTask != null) {
			if (initBitmapTask.getStatus() != Status.PENDING) {
				if (initBitmapTask.getStatus() != Status.FINISHED) {
					initBitmapTask.cancel(true);
				}
				initBitmapTask = new InitBitmapTask();
			}
			initBitmapTask.execute(sourceBitmap, listener);
		}
	}
	

	public void rotate(int degree){
		resetGraffiti();
		// The remainder keeps the sign of the sum, so 0 - 90 gives -90.
		rotateDegree += degree;
		rotateDegree %= 360;
		
		if (initBitmapTask != null) {
			if (initBitmapTask.getStatus() != Status.PENDING) {
				if (initBitmapTask.getStatus() != Status.FINISHED) {
					initBitmapTask.cancel(true);
				}
				initBitmapTask = new InitBitmapTask();
			}
			initBitmapTask.execute(sourceBitmap, listener);
		}
	}
	
	public void rollBack(){
		// Clears the overlay, drops the last path and repaints the remaining ones with the pencil
		// paint.
		if(pathCanvas != null && graffitiPath.size() > 0){
			pathCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
			graffitiPath.pollLast();
			for (Iterator<Path> iterator = graffitiPath.iterator(); iterator.hasNext();) {
				Path path = iterator.next(); 	
				if (path != null) {
					pathCanvas.drawPath(path, mPaint);
				}
			}
			invalidate();
		}
	}

	public boolean build(String path){
		// With no strokes and no rotation it returns true and writes no file.
		return graffitiPath.size() == 0 && rotateDegree == 0 ? true : build(path,bitmapRect);
	}
	
	public boolean build(String path, RectF frame) {
		boolean isSucess = false;
		// An empty frame (the fit was cancelled from its dialog, so no image rect) fails the build.
		if (! TextUtils.isEmpty(path) && ! frame.isEmpty()) {
			// The output is exactly the frame's size. Translating by the frame's top-left maps
			// view coordinates onto it, so a 1000x500 frame at (0,150) takes view rows 150 to 650.
			final Bitmap bitmap = Bitmap.createBitmap((int) frame.width(), (int) frame.height(), Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			canvas.save();
			canvas.translate(-frame.left, -frame.top);
			if(sourceBitmap != null){
				canvas.drawBitmap(sourceBitmap, matrix, null);
			}
			canvas.drawBitmap(pathBitmap, 0, 0, null);
			canvas.restore();
			
			boolean flage = writeFile(bitmap,new File(path));
			if (flage) {
				// After a successful write, and a 200 ms delay, the saved composite becomes the
				// new source: strokes and rotation are reset and the image is fitted again.
				postDelayed(new Runnable() {

					@Override
					public void run() {
						reset();
						setImageBitmap(bitmap, listener);
					}
				}, 200);
				isSucess = true;
			}
		}
		return isSucess;
	}
	
	private boolean writeFile(Bitmap bitmap, File file) {
		boolean isSucess = false;
		// Fails without writing when the parent directory does not exist; errors on close are
		// ignored.
		if (bitmap == null || !file.getParentFile().exists()) {
			return isSucess;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			isSucess = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
		return isSucess;
	}

	/**
	 * Both callbacks are invoked from the background task's worker thread, not the UI thread.
	 */
	public static interface StatueListener {
		public void pictureReady(RectF pictureRect);
		public void onError(int errorCode, String errorContent);
	}
	
	private class InitBitmapTask extends AsyncTask<Object, Void, Boolean>{

		@Override
		protected Boolean doInBackground(Object... obj) {
			if(isCancelled())
				return false;
			Bitmap bitmap = (Bitmap) obj[0];
			if(bitmap != null){
				matrix.reset();
				
				float rX = bitmap.getWidth() * 1f / 2;
				float rY = bitmap.getHeight() * 1f / 2;
				
				int bitmapWidth = 0;
				int bitmapHeight = 0;
				// An odd multiple of 90 swaps width and height: 90/90 = 1, so a 2000x1000 image is
				// fitted as 1000x2000.
				if (rotateDegree / 90 % 2 == 0) {
					bitmapWidth = sourceBitmap.getWidth();
					bitmapHeight = sourceBitmap.getHeight();
				}else{
					bitmapWidth = sourceBitmap.getHeight();
					bitmapHeight = sourceBitmap.getWidth();
				}
				// Rotation and scale both pivot on the bitmap centre, then the translation moves
				// that centre to the view centre.
				matrix.postRotate(rotateDegree, rX, rY);
				
				float scale;
				// For 2000x1000 in a 1000x800 view both sides are too large, giving min(0.5, 0.8)
				// = 0.5. A bitmap that already fits is scaled up by the same min rule.
				if (bitmapWidth > viewWidth && bitmapHeight > viewHeight) {
					scale = Math.min(viewWidth * 1f / bitmapWidth, viewHeight * 1f / bitmapHeight);
				} else if(bitmapWidth > viewWidth){
					scale = viewWidth * 1f / bitmapWidth;
				} else if(bitmapHeight > viewHeight){
					scale = viewHeight * 1f / bitmapHeight;
				} else{
					scale = Math.min(viewWidth * 1f / bitmapWidth, viewHeight * 1f / bitmapHeight);
				}
				if(scale > MAX_SCALE){
					if(listener != null){
						listener.onError(1, "图片太小.");
					}
					return false;
				}
				
				float translateX = viewWidth * 1f / 2 - rX;
				float translateY = viewHeight * 1f / 2 - rY;
				
				matrix.postScale(scale, scale, rX, rY);
				matrix.postTranslate(translateX, translateY);
				
				
				if(isCancelled())
					return false;
				if(!Config.isRelease){
					Log.e("", "W:" + viewWidth + " H:" + viewHeight);
					Log.e("", "bitmapWidth:" + bitmapWidth + " bitmapHeight:" + bitmapHeight);
					Log.e("", "Scale:" + scale);
					Log.e("", "translateX:" + translateX + " translateY:" + translateY);
				}
				
				// With scale 0.5 the 2000x1000 image shows as 1000x500 at left 0, top 150. This
				// rect clamps touches and is the default build frame.
				float newW = bitmapWidth * scale;
				float newH = bitmapHeight * scale;
				
				float left = (viewWidth - newW) / 2;
				float top = (viewHeight - newH) / 2;
				bitmapRect.set(left, top, left + newW, top + newH);
				
				if(!Config.isRelease)
					Log.e("", "newW:" + newW + " newH:" + newH +
						" left:" + left + " top:" + top);
				
				// Cancellation is checked between steps so a replaced task stops before notifying
				// the listener.
				if(isCancelled())
					return false;
				
				StatueListener listener = (StatueListener) obj[1];
				if(listener != null){
					listener.pictureReady(bitmapRect);
				}
			}
			return false;
		}
		
		@Override
		protected void onPreExecute() {
			if (pbDialog == null) {
				pbDialog = new ProgressDialog(getContext());
			}
			pbDialog.setMessage("正在加载...");// 设置内容
			pbDialog.setIndeterminate(true);
			pbDialog.setCancelable(true); 
			// Cancelling the dialog, for example with back, cancels the task.
			pbDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
			pbDialog.show();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (pbDialog != null && pbDialog.isShowing()) {
				pbDialog.dismiss();
			}
			// Redraws so onDraw uses the newly computed matrix.
			invalidate();
		}
		
	}
}
