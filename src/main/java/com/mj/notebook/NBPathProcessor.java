package com.mj.notebook;

import android.graphics.Matrix;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Worker that maps finished strokes from screen to page coordinates and hands them to the bridge.
 */
public class NBPathProcessor implements Runnable {
	private final LinkedBlockingQueue<NBPath> queue = new LinkedBlockingQueue<NBPath>();
	private volatile DataBridge bridge;
	private Thread worker;

	public synchronized void start() {
		if (worker == null) {
			worker = new Thread(this, "NBPath-Processor");
			worker.start();
		}
	}

	public synchronized void shutDown() {
		if (worker != null) {
			worker.interrupt();
			worker = null;
		}
	}

	public void setBridge(DataBridge bridge) {
		this.bridge = bridge;
	}

	/** Copies the stroke and the matrix now: the caller goes on to transform the original. */
	public void process(NBPath nbPath) {
		NBPath c = new NBPath();
		c.id = nbPath.id;
		c.setBoardId(nbPath.getBoardId());
		c.color = nbPath.color;
		c.size = nbPath.size;
		c.bitmapW = nbPath.bitmapW;
		c.bitmapH = nbPath.bitmapH;
		c.matrix = nbPath.matrix == null ? new Matrix() : new Matrix(nbPath.matrix);
		c.setPoints(nbPath.getPoints());
		queue.add(c);
	}

	@Override
	public void run() {
		try {
			while (true) {
				NBPath p = queue.take();
				Matrix m = new Matrix();
				DataBridge b = bridge;
				// A stroke whose matrix cannot be inverted is dropped, as is any stroke taken
				// while no bridge is set.
				if (p.matrix.invert(m) && b != null) {
					// The inverse takes the points back out of screen coordinates.
					p.transform(m);
					p.matrix = null;
					b.sendData(new PathExtension(p));
				}
			}
		} catch (InterruptedException e) {
			// shut down
		}
	}
}
