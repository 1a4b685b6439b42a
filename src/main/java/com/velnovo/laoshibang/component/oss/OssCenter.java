/*
 * Uploads local files by HTTP PUT on a pool of three worker threads and reports success, progress
 * and failure to an OssCallBack through a main-looper Handler. resumableUpload settles the object
 * key first, either the file's own or a date folder plus a random id, then calls put up to TRIES
 * times. It stops early when the source is not a regular file. put streams the file in 16 KB
 * chunks through a custom entity, posting progress after each chunk, and throws on any status
 * outside 2xx so the loop can try again. One shared instance is handed out by instance().
 */
package com.velnovo.laoshibang.component.oss;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's object store: files are PUT to the QA bucket and are then public at
 * {@link #QA_BUCKET}/key. A failed upload is retried from the start up to {@link #TRIES} times.
 */
public class OssCenter {
	public static final String QA_BUCKET = "http://api.example/oss/qa";
	private static final int TRIES = 3;
	private static OssCenter center;
	/**
	 * At most three uploads run at once; further calls to resumableUpload wait in the pool's
	 * queue.
	 */
	private final ExecutorService pool = Executors.newFixedThreadPool(3);
	/**
	 * Every callback goes through this handler, so progress, success and failure arrive in the
	 * order they were posted.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	// the bucket is plain http; no TLS factory (android-all's old org.apache.http.conn.ssl hides httpclient's)
	private final CloseableHttpClient client = HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager(
			RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
			.setDefaultRequestConfig(
			RequestConfig.custom().setConnectTimeout(15000).setSocketTimeout(30000).build()).build();

	/**
	 * Creates the shared instance on first use; synchronized so two first calls cannot build two
	 * pools and clients.
	 */
	public static synchronized OssCenter instance(Context context) {
		if (center == null) center = new OssCenter();
		return center;
	}

	/**
	 * Gives a key of the form yyyyMMdd/ plus the 32 hex digits of a random UUID plus the type's
	 * extension, such as a day folder followed by a 32-digit name ending in .jpg. Locale.US keeps
	 * the date digits ASCII, and the day follows the device's default time zone.
	 */
	public String getQaBucketKey(OssFile file) {
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + "/"
				+ UUID.randomUUID().toString().replace("-", "") + file.getType().ext;
	}

	public void resumableUpload(final OssFile file, final OssCallBack callBack) {
		pool.execute(new Runnable() {
			@Override
			public void run() {
				// The key is fixed before the loop, so every retry PUTs to the same object URL.
				final String key = file.getKey() != null ? file.getKey() : getQaBucketKey(file);
				final String url = QA_BUCKET + "/" + key;
				Exception error = null;
				// For example, two failed attempts and then a success give one onSuccess. Three
				// failures give one onFailure that carries the last exception.
				for (int i = 0; i < TRIES; i++) {
					try {
						put(file, key, url, callBack);
						main.post(new Runnable() { public void run() { callBack.onSuccess(key, url); } });
						return;
					} catch (Exception e) {
						error = e;
						// A missing source file cannot succeed on a retry, so the loop gives up at
						// once.
						if (e instanceof java.io.FileNotFoundException) break;
					}
				}
				final OssException oe = new OssException(error);
				main.post(new Runnable() { public void run() { callBack.onFailure(key, oe); } });
			}
		});
	}

	private void put(final OssFile file, final String key, String url, final OssCallBack callBack) throws Exception {
		final File f = new File(file.getSrc());
		if (!f.isFile()) throw new java.io.FileNotFoundException(file.getSrc());
		// Floored at 1, so an empty file reports a total of 1 rather than 0. Lengths past
		// Integer.MAX_VALUE wrap in the int cast.
		final int total = (int) Math.max(1, f.length());
		HttpPut put = new HttpPut(url);
		AbstractHttpEntity entity = new AbstractHttpEntity() {
			// Repeatable because getContent and writeTo each open a fresh stream, so the client
			// may send the body again.
			public boolean isRepeatable() { return true; }
			public long getContentLength() { return f.length(); }
			public InputStream getContent() throws IOException { return new FileInputStream(f); }
			public boolean isStreaming() { return false; }
			public void writeTo(OutputStream out) throws IOException {
				InputStream in = new FileInputStream(f);
				try {
					byte[] buf = new byte[16 * 1024];
					int n, sent = 0;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
						sent += n;
						// The copy into a final gives each posted Runnable its own count. For
						// example, a 40,000-byte file posts 16384, 32768 and 40000, each against a
						// total of 40000.
						final int s = sent;
						main.post(new Runnable() { public void run() { callBack.onProgress(key, s, total); } });
					}
				} finally {
					in.close();
				}
			}
		};
		entity.setContentType(file.getType().mime);
		put.setEntity(entity);
		HttpResponse res = client.execute(put);
		// The body is read before the status check, so the exception can carry it and the response
		// entity is consumed.
		String body = res.getEntity() == null ? "" : EntityUtils.toString(res.getEntity());
		int code = res.getStatusLine().getStatusCode();
		// For example, 204 passes because 204 / 100 is 2, while 304 or 404 throw and the loop in
		// resumableUpload tries again.
		if (code / 100 != 2) throw new com.mj.ahttp.HTTPException(code, body);
	}
}
