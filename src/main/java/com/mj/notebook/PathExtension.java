package com.mj.notebook;

import android.graphics.PointF;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Binary form of a stroke: page width and height, then x,y of each point; floats, big-endian.
 */
public class PathExtension implements DataExtension {
	private final NBPath path;

	public PathExtension(NBPath path) {
		this.path = path;
	}

	@Override
	public Object getData() {
		return path;
	}

	@Override
	public byte[] toBinary() {
		List<PointF> points = path.getPoints();
		// 8 bytes for width and height plus 8 for each point: 3 points need 32 bytes.
		ByteBuffer bb = ByteBuffer.allocate(8 + 8 * points.size());
		bb.putFloat(path.bitmapW).putFloat(path.bitmapH);
		for (PointF p : points) {
			bb.putFloat(p.x).putFloat(p.y);
		}
		return bb.array();
	}
}
