package com.mj.notebook;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * One stroke: its points (screen coordinates while drawn, page coordinates once transformed), the
 * page size it was drawn on, colour and width.
 */
public class NBPath extends NBData {
	public float bitmapW, bitmapH;
	public int color, size;
	public Matrix matrix;
	public Path path = new Path();
	private String boardId;
	private List<PointF> points = new ArrayList<PointF>();

	public void addPoint(float x, float y) {
		// The first point starts the path; each later point adds a line segment.
		if (points.isEmpty()) {
			path.moveTo(x, y);
		} else {
			path.lineTo(x, y);
		}
		points.add(new PointF(x, y));
	}

	public void setPoints(List<PointF> pts) {
		// Builds new PointF objects, so the copy shares no points with the list it was given.
		points = new ArrayList<PointF>();
		path.reset();
		for (PointF p : pts) {
			addPoint(p.x, p.y);
		}
	}

	public List<PointF> getPoints() {
		return points;
	}

	/** Draws the stroke as it is; its width is in page units, so it is multiplied by scale. */
	public void draw(Canvas canvas, Paint paint, float scale) {
		paint.setColor(color);
		paint.setStrokeWidth(size * scale);
		canvas.drawPath(path, paint);
	}

	/**
	 * The path and the point list are mapped together so they stay in step.
	 */
	public void transform(Matrix m) {
		path.transform(m);
		float[] xy = new float[2];
		for (PointF p : points) {
			xy[0] = p.x;
			xy[1] = p.y;
			m.mapPoints(xy);
			p.set(xy[0], xy[1]);
		}
	}

	public String getBoardId() {
		return boardId;
	}

	public void setBoardId(String boardId) {
		this.boardId = boardId;
	}

	public int getColor() {
		return color;
	}

	public int getSize() {
		return size;
	}

	public void setBitmapW(float bitmapW) {
		this.bitmapW = bitmapW;
	}

	public void setBitmapH(float bitmapH) {
		this.bitmapH = bitmapH;
	}

	public void setMatrix(Matrix matrix) {
		this.matrix = matrix;
	}
}
