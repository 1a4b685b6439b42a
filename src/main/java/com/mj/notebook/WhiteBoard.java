package com.mj.notebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.TextureView;

/**
 * The board view: one finger draws (draw mode) or pans (view mode), two fingers zoom and pan.
 */
public class WhiteBoard extends TextureView {
	public enum Mode {
		draw, view
	}

	private final WhiteBoardHelper helper;
	private Mode mode = Mode.draw;
	private String boardId;
	private boolean locked;
	private NBPath current;
	private float lastX, lastY, lastDist;

	public WhiteBoard(Context context) {
		super(context);
		helper = new WhiteBoardHelper(this);
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setCurrentColor(int color) {
		helper.setCurrentColor(color);
	}

	public void setCurrentSW(int sw) {
		helper.setCurrentSW(sw);
	}

	public void registerBridge(DataBridge bridge) {
		helper.setBridge(bridge);
	}

	public void setBoardId(String boardId) {
		this.boardId = boardId;
	}

	/** While locked (e.g. the background is loading) touches are ignored and remote strokes wait. */
	public void lockUI(boolean lock) {
		locked = lock;
		// Unlocking also redraws the strokes.
		helper.lock(lock);
		if (!lock) {
			helper.refreshPath();
		}
	}

	public void setRangeSize(float w, float h) {
		helper.initFrame(w, h);
	}

	/** The background has arrived (null: it could not be had); the board is unlocked. */
	public void setSourceBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			lockUI(false);
			return;
		}
		// A bitmap unlocks without refreshPath; initFrame sets the board up from the bitmap
		// instead.
		locked = false;
		helper.lock(false);
		helper.initFrame(bitmap);
	}

	public void bitmapPerCent(int done, int total) {
		helper.percent(done, total);
	}

	public void receiveData(NBDataEncrypt data) {
		helper.receiveData(data);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Returning false leaves the whole gesture unconsumed while locked or before the surface
		// exists.
		if (locked || !isAvailable()) {
			return false;
		}
		float x = e.getX(), y = e.getY();
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (mode == Mode.draw) {
				// A stroke starts only in draw mode; in view mode the finger pans.
				current = helper.buildPath();
				current.setBoardId(boardId);
				current.addPoint(x, y);
			}
			// the pager may take a swipe only in view mode at the fitted size
			getParent().requestDisallowInterceptTouchEvent(mode == Mode.draw || helper.getBaseScale() > 1);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger drops the unfinished stroke, so it is never processed or sent.
			if (current != null) {
				// a second finger turns the stroke into a zoom
				current = null;
				helper.refreshPath();
			}
			getParent().requestDisallowInterceptTouchEvent(true);
			// The finger spacing and midpoint become the reference, so the first two-finger move
			// does not jump.
			lastDist = spacing(e);
			x = (e.getX(0) + e.getX(1)) / 2;
			y = (e.getY(0) + e.getY(1)) / 2;
			break;
		case MotionEvent.ACTION_MOVE:
			if (e.getPointerCount() > 1) {
				float d = spacing(e);
				x = (e.getX(0) + e.getX(1)) / 2;
				y = (e.getY(0) + e.getY(1)) / 2;
				// The lastDist check avoids dividing by zero when the fingers met; spacing 200 to
				// 220 px zooms by 1.1.
				if (lastDist > 0 && helper.canZoom(x, y)) {
					helper.zoom(d / lastDist, d / lastDist, x, y);
				}
				// Pans by how far the midpoint moved since the last event.
				helper.translate(x - lastX, y - lastY);
				lastDist = d;
			} else if (current != null) {
				current.addPoint(x, y);
				helper.drawNBPath(current);
			} else if (mode == Mode.view) {
				helper.translate(x - lastX, y - lastY);
				// Past the edge the pager may take the swipe.
				if (helper.isOutRange()) {
					getParent().requestDisallowInterceptTouchEvent(false);
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Uses the last midpoint, since x and y here are the lifted finger's.
			helper.autoLocation(lastX, lastY);
			// The reference moves to the finger that stays, so a one-finger pan goes on without a
			// jump. With three or more fingers it is simply pointer 0 or 1.
			int i = e.getActionIndex() == 0 ? 1 : 0;
			x = e.getX(i);
			y = e.getY(i);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (current != null) {
				// A finished stroke goes for processing. A tap or pan instead lets the helper
				// settle the view.
				helper.process(current);
				current = null;
			} else {
				helper.autoLocation(x, y);
			}
			break;
		}
		// Stored after every event, so each move measures its delta from the previous event.
		lastX = x;
		lastY = y;
		return true;
	}

	private static float spacing(MotionEvent e) {
		return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
	}
}
