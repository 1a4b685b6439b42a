package com.obvivio.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one block's url to its save path (through a ".tmp" file renamed at the end, so a file
 * at the save path is always whole). buffered reports the bytes so far, the length and bytes/s.
 */
public class RunTask implements ITask, Runnable {
	private final FileBlock fb;
	private volatile int status = IDLE;
	/**
	 * total stays -1 until the response arrives, then holds getContentLength(), which is also -1
	 * when the server sends no length.
	 */
	private int done, total = -1;
	private double speed;

	public RunTask(FileBlock fb) {
		this.fb = fb;
	}

	@Override
	public Runnable process() {
		return this;
	}

	@Override
	public void run() {
		// Only an IDLE task may start, so a second run() or a run() after cancel() returns at once
		// with no callbacks.
		synchronized (this) {
			if (status != IDLE) {
				return;
			}
			status = DOWNLOADING;
		}
		File part = new File(fb.savePath + ".tmp");
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(fb.url).openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(30000);
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + c.getResponseCode() + " " + fb.url);
			}
			total = c.getContentLength();
			fb.callback.started(fb);
			if (part.getParentFile() != null) {
				part.getParentFile().mkdirs();
			}
			long t0 = System.currentTimeMillis();
			try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buf = new byte[8192];
				int n;
				// waitIfPaused() is called before each read, so a paused task blocks here and a
				// cancel ends the loop before the next read.
				while (waitIfPaused() && (n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					done += n;
					// Bytes per second since the transfer began; the max(1, ...) avoids dividing
					// by zero. 81920 bytes after 2000 ms gives 40960.0.
					speed = done * 1000.0 / Math.max(1, System.currentTimeMillis() - t0);
					fb.callback.buffered(fb, done, total, speed);
				}
			}
			// The loop also ends on cancel, so this check keeps a partial file from being renamed
			// to the save path.
			if (status == CANCELED) {
				part.delete();
				fb.callback.canceled(fb);
				return;
			}
			if (!part.renameTo(new File(fb.savePath))) {
				throw new IOException("rename failed: " + fb.savePath);
			}
			status = COMPLETE;
			fb.callback.completed(fb);
		} catch (Exception e) {
			e.printStackTrace();
			part.delete();
			// A cancel that arrives while the transfer is failing is still reported as canceled,
			// not failed.
			if (status == CANCELED) {
				fb.callback.canceled(fb);
			} else {
				status = FAILED;
				fb.callback.failed(fb);
			}
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
	}

	/** Holds the download while paused; false once it is canceled. */
	private synchronized boolean waitIfPaused() throws InterruptedException {
		while (status == PAUSED) {
			wait();
		}
		return status == DOWNLOADING;
	}

	@Override
	public void pause() {
		synchronized (this) {
			if (status != DOWNLOADING) {
				return;
			}
			status = PAUSED;
		}
		// The callback runs after the monitor is released.
		fb.callback.pasued(fb);
	}

	@Override
	public void start() {
		synchronized (this) {
			if (status != PAUSED) {
				return;
			}
			status = DOWNLOADING;
			// Wakes the download thread waiting in waitIfPaused().
			notifyAll();
		}
		fb.callback.restarted(fb, done, total, speed);
	}

	@Override
	public void cancel() {
		int was;
		synchronized (this) {
			was = status;
			// A status numbered at or above CANCELED is left unchanged, so cancel() acts only
			// once.
			if (was >= CANCELED) {
				return;
			}
			status = CANCELED;
			notifyAll();
		}
		// a task not yet run ends here; a running one ends in its loop
		if (was == IDLE) {
			fb.callback.canceled(fb);
		}
	}

	@Override
	public void release() {
		cancel();
	}

	@Override
	public int getSatus() {
		return status;
	}
}
