/*
 * onStartCommand picks the titled row or the first queued one, and start() marks it running and
 * spawns a thread. fetch() then streams the video into path+".tmp", resuming from that file's
 * length, before renaming it into place. The worker field is the ownership token shared by the
 * binder and the thread: pause, cancel or a new start replace it, and the old thread quits at its
 * next check. A finished download starts the next queued row from the main thread.
 */
package com.velnovo.laoshibang.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.bokecc.sdk.mobile.exception.ErrorCode;
import com.bokecc.sdk.mobile.play.PlayUrl;
import com.velnovo.laoshibang.datastructure.SubjectCatalog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Downloads the queued course videos (DBManager rows, status 100) one at a time into their paths:
 * 200 while running, 300 paused, 400 done, 500 failed. Each change is broadcast as
 * "velnovo.service.downloading" with the row's title, its status and, on failure, an ErrorCode value.
 */
public class DownloadService extends Service {
	public static final String ACTION = "velnovo.service.downloading";
	private final DownloadBinder binder = new DownloadBinder();
	private final Handler main = new Handler(Looper.getMainLooper());
	private volatile SubjectCatalog current;
	/**
	 * Checked by fetch() before each chunk and before saving, so stopping never interrupts the
	 * thread in the middle of a write.
	 */
	private volatile Thread worker;
	private volatile int progress;
	private volatile String progressText = "0/0", speed = "";

	public class DownloadBinder extends Binder {
		public boolean isStop() { return current == null; }
		public String getTitle() { SubjectCatalog sc = current; return sc == null ? null : sc.getTitle(); }
		/**
		 * The .tmp file stays on disk, so a later download() resumes from its length; the 300
		 * status is held only in memory until the next saveData.
		 */
		public void pause() {
			SubjectCatalog sc = current;
			worker = null;
			if (sc != null) {
				sc.setStatus(300);
				DBManager.updateDownloadInfo(sc);
				broadcast(sc.getTitle(), 300, -1);
			}
		}
		public void download() { if (current != null && worker == null) start(current); }
		public void cancel() {
			SubjectCatalog sc = current;
			worker = null;
			current = null;
			// The row is marked paused only if it is still listed; next() then starts the next
			// queued row on the caller's thread.
			if (sc != null && DBManager.getDownloadInfos().contains(sc)) {
				sc.setStatus(300);
				DBManager.updateDownloadInfo(sc);
			}
			next();
		}
		public int getProgress() { return progress; }
		public String getProgressText() { return progressText; }
		public String getSpeed() { return speed; }
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String title = intent == null ? null : intent.getStringExtra("title");
		// A request while busy changes nothing. Otherwise the titled row restarts unless it is
		// done (400), whatever its status, and with no match the first queued row runs.
		if (current == null) {
			for (SubjectCatalog sc : DBManager.getDownloadInfos())
				if (sc.getTitle() != null && sc.getTitle().equals(title) && sc.getStatus() != 400) { start(sc); break; }
			if (current == null) next();
		}
		return START_NOT_STICKY;
	}

	/**
	 * Only status 100 counts, so paused (300) and failed (500) rows wait for an explicit start.
	 */
	private void next() {
		for (SubjectCatalog sc : DBManager.getDownloadInfos())
			if (sc.getStatus() == 100) { start(sc); return; }
	}

	private synchronized void start(final SubjectCatalog sc) {
		current = sc;
		progress = sc.getProgress();
		progressText = sc.getProgressText() == null ? "0/0" : sc.getProgressText();
		speed = "";
		sc.setStatus(200);
		DBManager.updateDownloadInfo(sc);
		broadcast(sc.getTitle(), 200, -1);
		worker = new Thread() {
			@Override
			public void run() { fetch(sc, this); }
		};
		worker.start();
	}

	private void fetch(SubjectCatalog sc, Thread me) {
		File tmp = new File(sc.getPath() + ".tmp");
		int error;
		try {
			tmp.getParentFile().mkdirs();
			long have = tmp.length();
			HttpURLConnection c = (HttpURLConnection) new URL(PlayUrl.get(sc.getVideoId())).openConnection();
			// To resume with 3000 bytes already on disk, the header is "bytes=3000-".
			if (have > 0) c.setRequestProperty("Range", "bytes=" + have + "-");
			int code = c.getResponseCode();
			// A 200 means the server ignored the range and is sending the whole file, so counting
			// restarts at 0 and the file is overwritten, not appended.
			if (code == 200) have = 0;
			if (code != 200 && code != 206) {
				error = (code >= 400 && code < 500 ? ErrorCode.INVALID_REQUEST : ErrorCode.PROCESS_FAIL).Value();
			} else {
				// With 3000 bytes kept and 7000 still to come, total is 10000.
				long total = have + c.getContentLengthLong(), t0 = System.currentTimeMillis(), n0 = have;
				try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(tmp, have > 0)) {
					byte[] buf = new byte[8192];
					for (int r; (r = in.read(buf)) > 0; ) {
						if (worker != me) return;
						out.write(buf, 0, r);
						have += r;
						long dt = System.currentTimeMillis() - t0;
						if (dt >= 500) {
							// 256000 bytes in 500 ms gives 256000*1000/500/1024 = 500KB/s.
							speed = (have - n0) * 1000 / dt / 1024 + "KB/s";
							t0 += dt;
							n0 = have;
						}
						// 5000 of 10000 bytes gives 50; the product is taken in long so large
						// files do not overflow.
						progress = total > 0 ? (int) (have * 100 / total) : 0;
						progressText = size(have) + "/" + size(total);
					}
				}
				if (worker != me) return;
				// A stream that ends short keeps the .tmp file, so a retry resumes from it.
				if (have < total) error = ErrorCode.NETWORK_ERROR.Value();
				else if (!tmp.renameTo(new File(sc.getPath()))) error = ErrorCode.PROCESS_FAIL.Value();
				else error = -1;
			}
		} catch (IOException e) {
			error = ErrorCode.NETWORK_ERROR.Value();
		}
		if (worker != me) return;
		sc.setProgress(error == -1 ? 100 : progress);
		sc.setProgressText(progressText);
		sc.setSpeed("");
		sc.setStatus(error == -1 ? 400 : 500);
		DBManager.updateDownloadInfo(sc);
		DBManager.saveData();
		// Shares the lock with start(), so if a new start() has already taken over, its worker and
		// current are left untouched.
		synchronized (this) {
			if (worker != me) return;
			worker = null;
			current = null;
		}
		broadcast(sc.getTitle(), sc.getStatus(), error);
		// current is checked again on the main thread, since another start may have begun in the
		// meantime.
		main.post(new Runnable() {
			@Override
			public void run() { if (current == null) next(); }
		});
	}

	private static String size(long bytes) {
		// 5242880 bytes gives "5.00M"; Locale.US keeps the decimal point a dot.
		return String.format(Locale.US, "%.2fM", bytes / 1048576.0);
	}

	private void broadcast(String title, int status, int errorCode) {
		final Intent i = new Intent(ACTION).putExtra("title", title).putExtra("status", status);
		if (errorCode != -1) i.putExtra("errorCode", errorCode);
		main.post(new Runnable() {
			@Override
			public void run() { sendBroadcast(i); }
		});
	}
}
