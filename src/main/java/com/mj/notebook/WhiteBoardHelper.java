/*
 * Draws a whiteboard on a TextureView: a background (a source bitmap, or a white rectangle of the
 * frame size) plus strokes, all placed on screen by one shared matrix that maps frame coordinates
 * to view pixels. Public methods, surface callbacks and the data receiver's callback never draw
 * directly; each turns its request into a Command, adds it to cmds under mx, and a single worker
 * thread started by start() executes them one by one in posting order. matrix, mDatas, pathBitmap
 * and mPaint are changed by those commands on the worker, so an InitFrameCommand has to run first,
 * since it creates the matrix and the stroke layer the others use. Local strokes go through
 * process(), which maps them back to frame coordinates; remote strokes arrive through dataPrepared
 * and are stored as they come. While lock(true) holds, remote strokes skip the screen redraw and
 * set needRefresh, which the next process() call flushes.
 */
package com.mj.notebook;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 板书处理类
 *
 */
public class WhiteBoardHelper implements Runnable {
    /**
     * Background image; it is set by the InitFrameCommand(Bitmap) constructor, and while it is
     * null drawBackground fills the mapped frame rectangle with white instead.
     */
    private Bitmap sourceBitmap;
    /**
     * Frame-sized ARGB layer in unscaled frame coordinates that holds every stored stroke; it is
     * recreated with pathCanvas whenever the frame size changes.
     */
    private Bitmap pathBitmap;
    private Canvas pathCanvas;
    private final boolean DEBUG = true;
    //画布
	private TextureView tv;
	private Thread mainT;
	private final String TAG = "com.mj.WBHelper";
	/**
	 * Fit scale chosen by calculateRange; the matrix's current x scale divided by it gives the
	 * zoom relative to the fitted view, as used by getBaseScale and AutoLocationCommand.
	 */
	private float originalScale = 1; 
	//当前笔宽
	private int currentSW = 0;
	//当前颜色
	private int currentColor = Color.BLACK;
	//当前数据
	private List<NBData> mDatas = new ArrayList<NBData>();
	//画笔
	private Paint mPaint;
	//矩阵
	private Matrix matrix;
	//初始化的位置
	private RectF rangeOriginal = new RectF();
	//等待唤醒的对象
	private byte[] mx = new byte[0];
	//线程标识
	private boolean run = false;
	//是否锁定屏幕
	private boolean lockUI = false;
	//是否需要增量绘制
	private boolean needRefresh = false;
	/**
	 * Limits on that relative zoom, applied only when AutoLocationCommand runs; ZoomCommand itself
	 * does not clamp.
	 */
	private final float MAX_SCALE = 4.0f;
	private final float MIN_SCALE = 1.0f;
	//指令集
	private LinkedList<Command> cmds;
	//底色
	private Paint blankBgPaint;
	//百分比
	private Paint percentPaint;
	//坐标变换管理器
	private NBPathProcessor nbPathP;
	//数据接收器
	private NBDataReceiver receiver;
	private TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
		
		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			Log.e(TAG, "surface texture updated");
		}
		
		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			Log.e(TAG, "surface destroyed");
			// The processor, the receiver and this worker are all stopped when the surface goes
			// away, and they are restarted together in onSurfaceTextureAvailable.
			if (nbPathP != null) {
				nbPathP.shutDown();
			}
			if (receiver != null) {
				receiver.shutDown();
			}
			shutDown();
			// Returning true tells the TextureView to release the SurfaceTexture itself.
			return true;
		}
		
		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
				int height) {
			Log.e(TAG, "surface change");
			//参数发生了变化 repaint
			if (sourceBitmap != null) {
				// The frame size is unchanged here, so the InitFrameCommand takes its non-first
				// branch and either redraws or adapts to a changed orientation.
				postCommand(new InitFrameCommand(sourceBitmap));
			}else {
				if (!rangeOriginal.isEmpty()) {
					postCommand(new InitFrameCommand((int)rangeOriginal.width(), (int)rangeOriginal.height()));
				}
			}
		}
		
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
				int height) {
			//绑定了回调
			Log.e(TAG, "surface available");
			// Remembered so that InitFrameCommand can tell a change of orientation from a plain
			// return to the foreground.
			orientatePortrait = width < height;
			// The threads are started before the init command is queued, so the command is taken
			// by a running worker.
			nbPathP.start();
			receiver.start();
			start();
			//如果可以直接绑定
			if (sourceBitmap != null) {
				postCommand(new InitFrameCommand(sourceBitmap));
			}else {
				if (!rangeOriginal.isEmpty()) {
					postCommand(new InitFrameCommand((int)rangeOriginal.width(), (int)rangeOriginal.height()));
				}
			}
		}
	};
	
	/**
	 * Called by the receiver; the stroke is only queued, so all drawing and mDatas changes stay on
	 * the worker thread.
	 */
	private NBDataReceiver.DataListener dataListener = new NBDataReceiver.DataListener() {
		@Override
		public void dataPrepared(NBData nbpath) {
			Log.e(TAG, "dataPrepared:"+nbpath.id);
			Log.e(TAG, "is ui lock:"+lockUI);
			postCommand(new PathTransformCommand(nbpath));
		}
	};
	
	/**
	 * Source of stroke ids for buildPath, starting at 1; getAndIncrement gives distinct ids even
	 * when called from several threads.
	 */
	private AtomicInteger count = new AtomicInteger(1);
	public void start(){
		// A new worker is created only when none is alive, so repeated surface-available callbacks
		// do not start a second one.
		if(mainT == null || !mainT.isAlive()){
			mainT = new Thread(this,"PATH-Transform-Thread");
			run = true;
			mainT.start();
		}
	}
	public void shutDown(){
		// Clearing run and waking the worker makes its loop exit after the current command;
		// commands still queued are not executed.
		run = false;
		synchronized (mx) {
			mx.notify();
		}
	}
	
	public void setBridge(DataBridge bridge) {
		nbPathP.setBridge(bridge);
	}
	
	/**
	 * cmds is a plain LinkedList filled from caller threads and drained by the worker thread;
	 * every access to it holds mx.
	 */
	private void postCommand(Command cmd){
		synchronized (mx) {
			cmds.add(cmd);
			mx.notify();
		}
	}
	public int getCurrentSW() {
		return currentSW;
	}

	public void setCurrentSW(int currentSW) {
		this.currentSW = currentSW;
	}

	public int getCurrentColor() {
		return currentColor;
	}

	public void setCurrentColor(int currentColor) {
		this.currentColor = currentColor;
	}
	
	public WhiteBoardHelper(TextureView t){
		this.tv = t;
		this.tv.setSurfaceTextureListener(textureListener);
		cmds = new LinkedList<Command>();
    	DisplayMetrics dm = tv.getContext().getResources().getDisplayMetrics();
    	
    	float density = dm.density;
    	
		// Default stroke width is 2 dp in pixels, e.g. density 3 gives 6.
		currentSW = (int) (2 * density);
		
		mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(currentColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(currentSW);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        
        blankBgPaint = new Paint();
        blankBgPaint.setAntiAlias(true);
        blankBgPaint.setColor(Color.WHITE);
        blankBgPaint.setStyle(Paint.Style.FILL);
        
        percentPaint = new Paint();
        percentPaint.setAntiAlias(true);
        percentPaint.setColor(Color.WHITE);
        percentPaint.setStyle(Paint.Style.FILL);
        percentPaint.setTextSize(40 * density);
        percentPaint.setTextAlign(Paint.Align.CENTER);
        
        nbPathP = new NBPathProcessor();
        // Created with a zero bitmap size; InitFrameCommand later passes the real frame size
        // through setBitmapWH.
        receiver = new NBDataReceiver(dataListener,0,0);
	}
	/**
	 * Builds a new stroke with the next id, the current frame size, color and width; before the
	 * first init the frame size is 0 by 0.
	 */
	public NBPath buildPath(){
		NBPath nbPath = new NBPath();
		nbPath.id = "" + count.getAndIncrement();
		nbPath.bitmapW = rangeOriginal.width();
		nbPath.bitmapH = rangeOriginal.height();
		nbPath.color = currentColor;
		nbPath.size = currentSW;
		return nbPath;
	}
	@Override
	public void run() {
		while (run) {
			Command cmd;
			synchronized (mx) {
				cmd = cmds.poll();
			}
			if(cmd == null){
				try {
					//释放-等待
					synchronized (mx) {
						// The queue and run are checked again under mx, so a post or shutdown
						// made after poll() returned null is not waited past.
						if (run && cmds.isEmpty()) {
							mx.wait();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			if (DEBUG) {
				Log.e("", "run command:"+cmd.getClass().getName());
			}
			cmd.execute(tv);
		}
		
	}
	public void process(NBPath nbPath) {
		// Runs on the caller thread; the stroke is handed to the processor first, and then the
		// command that stores it is queued behind any command already posted.
		nbPath.matrix = matrix;
		nbPath.size = currentSW;
		nbPathP.process(nbPath);
		postCommand(new UpdatePathCanvasCommand(nbPath));
		// needRefresh is set by PathTransformCommand while the UI was locked; the full redraw is
		// queued after this stroke so it includes it.
		if (needRefresh) {
			postCommand(new RefreshPathCommand());
		}
	}
	
	public void receiveData(NBDataEncrypt base64){
		receiver.receiveData(base64);
	}
	public void lock(boolean lock) {
		// While true, incoming remote strokes are drawn only into pathBitmap and not onto the
		// screen.
		lockUI = lock;
	}
	private boolean isOutRange = false;
	public boolean isOutRange() {
		return isOutRange;
	}
	
	/**
	 * 进度
	 */
	public void percent(int pre, int total) {
		// Before the first init there is no matrix to place the text, and a total of zero or less
		// would divide by zero in PercentCommand.
		if (matrix == null || total <= 0) return;
		// Older queued progress commands are discarded so only the latest progress is drawn.
		synchronized (mx) {
			Iterator<Command> it = cmds.iterator();
			while (it.hasNext()) {
				if (it.next() instanceof PercentCommand) {
					it.remove();
				}
			}
		}
		postCommand(new PercentCommand(pre, total));
	}
	public void autoLocation(float fingersCenterX, float fingersCenterY) {
		postCommand(new AutoLocationCommand(fingersCenterX,fingersCenterY));
	}
	
	/**
	 * Maps the frame rectangle to screen and tests the point against it; this reads matrix on the
	 * caller thread, so it needs an InitFrameCommand to have run.
	 */
	public boolean canZoom(float x, float y) {
		RectF dst = new RectF();
		matrix.mapRect(dst, rangeOriginal);
		return dst.contains(x, y);
	}
	public void refreshPath() {
		postCommand(new RefreshPathCommand());
	}
	public void drawNBPath(NBPath path) {
		// Queued for the worker thread, in order with the other commands; a copy of the stroke so
		// far is drawn, as the caller goes on adding points to it.
		NBPath drawn = new NBPath();
		drawn.color = path.color;
		drawn.size = path.size;
		drawn.path.set(path.path);
		postCommand(new PathDrawCommand(drawn));
	}
	public void zoom(float sx, float sy, float px, float py) {
		Log.e("","run command zoom:");
		postCommand(new ZoomCommand(sx,sy,px,py));
	}
	
	public void initFrame(float w, float h){
		postCommand(new InitFrameCommand((int)w,(int)h));
	}
	
	public void initFrame(Bitmap bitmap) {
		if(bitmap == null)return;
		postCommand(new InitFrameCommand(bitmap));
	}
	
	public void translate(float sx, float sy) {
		postCommand(new TranslateCommand(sx, sy));
		
	}
	private boolean orientatePortrait = true;
	
	/**
	 * Full redraw used after a pan or zoom; strokes come from the cached pathBitmap layer rather
	 * than from replaying mDatas.
	 */
	private void drawFrame(int frameW, int frameH){
		//获取canvas并绘制背景与路径层
		if (DEBUG) {
			Log.e("", "draw frame");
		}
		Canvas canvas = null;
		try {
			canvas = tv.lockCanvas(new Rect(0, 0, frameW, frameH));
			if (canvas != null) {
				canvas.drawColor(Color.BLACK);
				//背景
				drawBackground(canvas);
				//路径层
				drawPathLayout(canvas);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(canvas != null){
				tv.unlockCanvasAndPost(canvas);
			}
		}
	}
	
	/**
	 * Fits and centers the frame, e.g. a 1000x500 frame in a 1080x1920 view: s = 1.08, scaled
	 * about (500,250) then moved by (40,710), giving the rect (0,690)-(1080,1230) centered at
	 * (540,960). The steps are post-concatenated, so callers start from a new or reset matrix.
	 */
	private void calculateRange(float sourceW, float sourceH, float w, float h){
		//0.判断缩放比例
		float s = getBestScale(sourceW,sourceH,w,h);
		
		//以图片的中心点为中心
		float rX = (sourceW / 2);
		float rY = (sourceH / 2);
		float translateX = (w / 2 - rX);
		float translateY = (h / 2 - rY);
		matrix.postScale(s, s, rX, rY);
		matrix.postTranslate(translateX, translateY);
		originalScale = s;
	}

	/**
	 * Every branch yields the smaller of the two ratios, so the whole frame fits in the view; a
	 * result above 50 falls back to 1, e.g. a 10x10 frame in a 1080-wide view would give 108 and
	 * is shown at 1.
	 */
	private float getBestScale(float sourceW, float sourceH, float w, float h) {
		float sW = w / sourceW;
		float sH = h / sourceH;
		float s = Math.min(sW, sH);
		if (sourceW > w && sourceH < h) {
			s = sW;
		}else if (sourceH > h && sourceW < w) {
			s = sH;
		}else {
			s = Math.min(sW, sH);
		}
		if (s > 50) {
			Log.e("","图片太小.");
			s = 1.0f;
		}
		return s;
	}

	/**
	 * X scale of the view matrix, used to scale stroke widths to screen size.
	 */
	private float getCurrentScale() {
		float[] values = new float[9];
		matrix.getValues(values); 
		return values[Matrix.MSCALE_X];
	}
	
	private void drawBackground(Canvas canvas) {
		if (sourceBitmap != null) {
			canvas.drawBitmap(sourceBitmap, matrix,null);
		}else {
			RectF range = new RectF();
			matrix.mapRect(range, rangeOriginal);
			canvas.drawRect(range, blankBgPaint);
		}
	}
	
	private void drawPathLayout(Canvas canvas) {
		canvas.drawBitmap(pathBitmap, matrix,null);
	}
	
	/**
	 * 当前基础缩放值（默认的初始缩放值为1）
	 */
	public float getBaseScale(){
		// With no matrix yet the zoom is reported as 1; otherwise, e.g. a fit scale of 0.5 and a
		// current scale of 1.0 gives 2.
		if (matrix == null) {
			return 1;
		}
		float[] values = new float[9];
		matrix.getValues(values);
		float baseScale = 1.0f;
		float last = values[Matrix.MSCALE_X];
		baseScale = last / originalScale;
		Log.e(TAG, "baseScale:"+baseScale);
		return baseScale;
	}
	
	//手动进行双缓冲同步
	public void syncBuffer() {
		// Locks and posts the surface twice with an empty dirty rect; a failed lock is logged and
		// the loop goes on to the next pass.
		for (int i = 0; i < 2; i++) {
			Canvas canvas = null;
			try {
				canvas = tv.lockCanvas(new Rect(0, 0, 0, 0));
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}finally{
				if (canvas != null) {
					tv.unlockCanvasAndPost(canvas);
				}
			}	
		}
	}
	
	class InitFrameCommand extends Command{
		int w;
		int h;
		public InitFrameCommand(int w, int h){
			this.w = w;
			this.h = h;
		}
		public InitFrameCommand(Bitmap sourceBitmap) {
			w = sourceBitmap.getWidth();
			h = sourceBitmap.getHeight();
			// The background is replaced on the caller thread when the command is built, not when
			// the worker executes it.
			WhiteBoardHelper.this.sourceBitmap = sourceBitmap;
		}
		@Override
		protected void execute(TextureView tv) {
			// A zero width or height, e.g. initFrame(0, 0) before a size is known, is ignored
			// entirely.
			if(w == 0 || h == 0)return;
			receiver.setBitmapWH(w,h);
			int canvasW = tv.getWidth();
			int canvasH = tv.getHeight();
			//1.查看是否第一次
			if(rangeOriginal.isEmpty() || rangeOriginal.width() != w || rangeOriginal.height() != h){
				Log.e(TAG, "first or range change,t orientatePortrait:"+orientatePortrait+" canvasW:"+canvasW+" canvasH:"+canvasH);
				mDatas.clear();
				//目前的参照位置 - 在原尺寸中
				rangeOriginal.set(0,0,w,h);
				matrix = new Matrix();
				//做该尺寸的处理
				calculateRange(w, h, canvasW, canvasH);
				
				pathBitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		        
		        pathCanvas = new Canvas(pathBitmap);
		        
			}else {
				//不是第一次
				//屏幕方向未变 - UI回到前台
				if(orientatePortrait == (canvasW < canvasH)){
					Log.e(TAG, "ui brought front, orientatePortrait:"+orientatePortrait+" canvasW:"+canvasW+" canvasH:"+canvasH);
					new RefreshPathCommand().execute(tv);
					orientatePortrait = canvasW < canvasH;
					return;
				}
				
				Log.e(TAG, "screen orientation change, orientatePortrait:"+orientatePortrait+" canvasW:"+canvasW+" canvasH:"+canvasH);
				//走到这里说明屏幕方向发生了变化
				Matrix m = new Matrix();
				
				float[] values = new float[9];
				matrix.getValues(values);
				float last = values[Matrix.MSCALE_X];
				
				Log.e(TAG, "last scale:"+last+" originalScale:"+originalScale);
				
				// The fit scale still equals the current scale, meaning the user has not zoomed,
				// so the frame is refitted to the new view size.
				if ( originalScale == last ) {//未缩放
					matrix.reset();
					calculateRange(w,h,canvasW,canvasH);
					if (mDatas.size() > 0){
						matrix.getValues(values);
						float s = values[Matrix.MSCALE_X];
						//走到这里一定是横屏或竖屏互转
						float rX = canvasH / 2;
						float rY = canvasW / 2;
						m.postScale(s / last, s / last, rX, rY);
						m.postTranslate((canvasW - canvasH)/2 , (canvasH - canvasW)/2);
					}
				}else {
					//进行缩放
					originalScale = getBestScale(w, h, canvasW, canvasH);
					//以图片的中心点为中心
					float tX = (canvasW - canvasH)/2;
					float tY = (canvasH - canvasW)/2;
					// Shifts by half the swap of the view sides, e.g. from 1080x1920 to 1920x1080:
					// tX = 420 and tY = -420, moving the old center (540,960) to the new center
					// (960,540).
					matrix.postTranslate(tX, tY);
				}
			}
			orientatePortrait = canvasW < canvasH;
			new RefreshPathCommand().execute(tv);
		}
		
	}
	
	class TranslateCommand extends Command{
		public TranslateCommand(float dx, float dy){
			this.dx = dx;
			this.dy = dy;
		}
		float dx;
		float dy;
		@Override
		protected void execute(TextureView tv) {
			matrix.postTranslate(dx, dy);
			RectF dst = new RectF();
			matrix.mapRect(dst, rangeOriginal);
			// True when blank space shows at the left or right, i.e. the mapped frame no longer
			// covers the view width.
			isOutRange = dst.left > 0 || dst.right < tv.getWidth();
			int canvasW = tv.getWidth();
			int canvasH = tv.getHeight();
			drawFrame(canvasW, canvasH);
		}
	}
	
	public class ZoomCommand extends Command{
		private float scaleX;
		private float scaleY;
		private float pX;
		private float pY;
		
		public ZoomCommand(float sx, float sy, float px, float py){
			this.scaleX = sx;
			this.scaleY = sy;
			this.pX = px;
			this.pY = py;
		}
		@Override
		protected void execute(TextureView tv) {
			int canvasW = tv.getWidth();
			int canvasH = tv.getHeight();
			// Scales about the pivot in view pixels; bounds are applied later by
			// AutoLocationCommand.
			matrix.postScale(scaleX, scaleY, pX, pY);
			drawFrame(canvasW, canvasH);
		}
	}
	/**
	 * Draws an in-progress stroke straight onto the screen, clipped to the frame; it is not stored
	 * in mDatas or pathBitmap.
	 */
	class PathDrawCommand extends Command{
		NBPath nbPath;
		public PathDrawCommand(NBPath nbPath){
			this.nbPath = nbPath;
		}
		@Override
		protected void execute(TextureView tv) {
			if (nbPath != null) {
				Canvas canvas = null;
				try {
					//绘制RENDER区域
					RectF range = new RectF();
					matrix.mapRect(range, rangeOriginal);
					Rect canvasRect = new Rect();
					range.round(canvasRect);
					canvas = tv.lockCanvas(new Rect(0, 0, tv
							.getWidth(), tv.getHeight()));
					if (canvas != null) {
						//只绘制画布区域
						canvas.save();
						canvas.clipRect(canvasRect);
						nbPath.draw(canvas,mPaint,getCurrentScale());
						canvas.restore();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					if(canvas != null){
						tv.unlockCanvasAndPost(canvas);
					}
				}
			}
		}
	}
	
	/**
	 * Replays every stroke in mDatas through the matrix instead of drawing pathBitmap, with widths
	 * scaled, e.g. size 6 at scale 0.5 draws 3 pixels wide; it clears needRefresh.
	 */
	class RefreshPathCommand extends Command{

		@Override
		protected void execute(TextureView tv) {
			Canvas canvas = null;
			//绘制RENDER区域
			RectF range = new RectF();
			matrix.mapRect(range, rangeOriginal);
			Rect canvasRect = new Rect();
			range.round(canvasRect);
			try {
				canvas = tv.lockCanvas(new Rect(0, 0, tv
						.getWidth(), tv.getHeight()));
				if (canvas != null) {
					//每一帧都重置background
					canvas.drawColor(Color.BLACK);
					//只绘制画布区域
					canvas.save();
					canvas.clipRect(canvasRect);
					drawBackground(canvas);
					NBPath nbPath = null;
					for(NBData data : mDatas){
						// Entries of mDatas are cast to NBPath, so each stored item is expected to
						// be one.
						nbPath = (NBPath) data;
						Path p = new Path();
						p.addPath(nbPath.path);
						p.transform(matrix);
						mPaint.setColor(nbPath.color);
						mPaint.setStrokeWidth(nbPath.size * getCurrentScale());
						canvas.drawPath(p, mPaint);
					}
					canvas.restore();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(canvas != null){
					tv.unlockCanvasAndPost(canvas);
				}
			}
			//去除增量绘制标记
			needRefresh = false;
		}
	}
	
	/**
	 * Maps a locally drawn stroke from view pixels back to frame coordinates, e.g. with scale 2
	 * and translation (100,0) the screen point (300,50) becomes (100,25); if the matrix cannot be
	 * inverted the stroke is not stored.
	 */
	class UpdatePathCanvasCommand extends Command{
		NBPath nbPath;
		public UpdatePathCanvasCommand(NBPath nbPath){
			this.nbPath = nbPath;
		}
		@Override
		protected void execute(TextureView tv) {
			Matrix m = new Matrix();
			if(matrix.invert(m)){
				//当前的坐标和全局绘制的坐标是一致的。范围也是一致的
				nbPath.transform(m);
				mDatas.add(nbPath);
				mPaint.setColor(nbPath.color);
				// The unscaled size is used because pathCanvas draws in frame coordinates.
				mPaint.setStrokeWidth(nbPath.size);
				pathCanvas.drawPath(nbPath.path, mPaint);
			}
		}
	}
	
	class PathTransformCommand extends Command{
		NBData data;
		public PathTransformCommand(NBData data){
			this.data = data;
		}
		@Override
		protected void execute(TextureView tv) {
			//不加载直接加入缓存
			NBPath p = (NBPath) data;
			//设置画笔颜色
			mPaint.setColor(p.color);
			mPaint.setStrokeWidth(p.size);
			mDatas.add(data);
			pathCanvas.drawPath(p.path, mPaint);
			//判断是否允许绘制
			if (!lockUI) {
				if (DEBUG) {
					Log.d(TAG, "RefreshPathCommand");
				}
				//全量重新绘制
				new RefreshPathCommand().execute(tv);
			}else {
				//标记需要刷新
				needRefresh = true;
			}
		}
	}
	
	/**
	 * 恢复到合理位置
	 *
	 */
	class AutoLocationCommand extends Command{
		float fingersCenterX;
		float fingersCenterY;
		public AutoLocationCommand(float fX, float fY){
			fingersCenterX = fX;
			fingersCenterY = fY;
		}
		@Override
		protected void execute(TextureView tv) {
			// 限制缩放范围
			float baseScale = 1.0f;
			float[] values = new float[9];
			matrix.getValues(values);
			float last = values[Matrix.MSCALE_X];
			baseScale = last / originalScale;
			if (baseScale > MAX_SCALE || baseScale < MIN_SCALE) {
				float t = 1;
				if (baseScale > MAX_SCALE) {
					t = MAX_SCALE / baseScale;
				}else{
					t = MIN_SCALE / baseScale;
				}
				Log.e("", "max min matrix");
				matrix.postScale(t, t, fingersCenterX,fingersCenterY);
			}
			
			int canvsW = tv.getWidth();
			int canvsH = tv.getHeight();
			//自动位置调整
			float t = 0;
			RectF dst = new RectF();
			// dst is measured once after clamping, and each axis is handled on its own: a frame
			// smaller than the view is centered, a larger one has any gap at an edge closed.
			matrix.mapRect(dst, rangeOriginal);
			if (dst.width() <= canvsW) {
				t = canvsW * 0.5f - dst.centerX();
				if (t != 0) {
					Log.e("", "dst.width() <= canvasW:"+t);
					matrix.postTranslate(t, 0);
				}
			}
			if (dst.height() <= canvsH) {
				t = canvsH * 0.5f - dst.centerY();
				if (t != 0) {
					Log.e("", "dst.height() <= canvasH:"+t);
					matrix.postTranslate(0, t);
				}
			}
			int padding = 0;
			if (dst.width() > canvsW) {
				if (dst.left > padding) {
					Log.e("", "dst.width() > canvasW dst.left > padding："+dst.left);
					// E.g. a left edge at 30 while wider than the view is moved by -30 so the
					// frame meets the view's left side.
					matrix.postTranslate(padding - dst.left, 0);
				}else if (dst.right < (canvsW - padding)) {
					Log.e("", "dst.width() > canvasW dst.right < (canvasW - padding)："+dst.right);
					matrix.postTranslate((canvsW - padding) - dst.right, 0);
				}
			}
			if (dst.height() > canvsH) {
				if (dst.top > padding) {
					Log.e("", "top blank");
					matrix.postTranslate( 0, padding - dst.top);
				}else if (dst.bottom < (canvsH - padding)) {
					Log.e("", "bottom blank");
					matrix.postTranslate( 0, (canvsH - padding) - dst.bottom);
				}
			}
			new RefreshPathCommand().execute(tv);
		}
	}

	/**
	 * Unit of work run by the worker thread in posting order; execute receives the view to draw
	 * on.
	 */
	abstract class Command{
		//具体执行
		protected abstract void execute(TextureView tv);
	}
	
	/**
	 * Draws progress text, e.g. pre 3 and total 8 gives 300 / 8 = 37, shown as "37%", in integer
	 * arithmetic.
	 */
	class PercentCommand extends Command{
		private int pre;
		private int total;
		public PercentCommand(int pre, int total) {
			this.pre = pre;
			this.total = total;
		}
		@Override
		protected void execute(TextureView tv) {
			RectF tr = new RectF();
			matrix.mapRect(tr, rangeOriginal);
			String text = pre * 100 / total + "%";
			Rect canvasRect = new Rect();
			percentPaint.getTextBounds(text, 0, text.length(), canvasRect);
			// The text bounds are grown by their own height above and below and centered on the
			// frame center, and only that region is locked and repainted with the background
			// before the text.
			canvasRect.inset(0, -canvasRect.height());
			canvasRect.offset((int)tr.centerX() - canvasRect.centerX(), (int)tr.centerY() - canvasRect.centerY());
			Canvas canvas = null;
			try {
				canvas = tv.lockCanvas(canvasRect);
				drawBackground(canvas);
				canvas.drawText(text, tr.centerX(), tr.centerY(), percentPaint);
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(canvas != null){
					tv.unlockCanvasAndPost(canvas);
				}
			}
		}
	}
}
