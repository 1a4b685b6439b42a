/*
 * A single worker thread takes encoded items from an unbounded queue, waits until the board has a
 * nonzero size and decodes each item. A stroke is rescaled to that size and passed to the listener
 * on the worker thread. Interrupting the worker ends the loop.
 */
package com.mj.notebook;

import android.graphics.Matrix;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Worker that decodes incoming board data and scales strokes from the sender's page size to this
 * board's size before handing them on.
 */
public class NBDataReceiver implements Runnable {
	public interface DataListener {
		void dataPrepared(NBData data);
	}

	/**
	 * Filled by receiveData from any thread; items queue up while the worker waits for a size.
	 */
	private final LinkedBlockingQueue<NBDataEncrypt> queue = new LinkedBlockingQueue<NBDataEncrypt>();
	private final DataListener listener;
	private int w, h;
	private Thread worker;

	public NBDataReceiver(DataListener listener, int w, int h) {
		this.listener = listener;
		this.w = w;
		this.h = h;
	}

	public synchronized void start() {
		if (worker == null) {
			worker = new Thread(this, "NBData-Receiver");
			worker.start();
		}
	}

	public synchronized void shutDown() {
		if (worker != null) {
			worker.interrupt();
			worker = null;
		}
	}

	public synchronized void setBitmapWH(int w, int h) {
		this.w = w;
		this.h = h;
		// Wakes the worker if it is waiting in run for a nonzero size.
		notifyAll();
	}

	public void receiveData(NBDataEncrypt data) {
		queue.add(data);
	}

	@Override
	public void run() {
		try {
			while (true) {
				NBDataEncrypt e = queue.take();
				int bw, bh;
				// data is held until the board knows its size
				synchronized (this) {
					// A loop, so a wake-up while the size is still zero waits again.
					while (w == 0 || h == 0) {
						wait();
					}
					// Copied under the lock so one item is scaled with a consistent width and
					// height.
					bw = w;
					bh = h;
				}
				NBData d;
				try {
					d = e.decode();
				} catch (RuntimeException ex) {
					ex.printStackTrace();
					// An item that fails to decode is dropped and the next one is taken.
					continue;
				}
				if (d instanceof NBPath) {
					NBPath p = (NBPath) d;
					if (p.bitmapW > 0 && p.bitmapH > 0) {
						Matrix m = new Matrix();
						// Float division. For example, a 1000×500 sender page on a 2000×1000 board
						// scales by 2 and 2.
						m.setScale(bw / p.bitmapW, bh / p.bitmapH);
						p.transform(m);
					}
					// Records the new size, so the stroke's page size matches its rescaled points.
					p.bitmapW = bw;
					p.bitmapH = bh;
				}
				listener.dataPrepared(d);
			}
		} catch (InterruptedException e) {
			// shut down
		}
	}
}
