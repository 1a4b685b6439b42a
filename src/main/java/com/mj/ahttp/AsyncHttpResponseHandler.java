/*
 * Carries HTTP callbacks from the calling thread to the thread that built the handler. Each
 * HTTPListener and IOBufferListener method packs its arguments into a Message, and the private
 * handleMessage unpacks it on that thread and calls the matching overridable on* hook. A success
 * body is turned into T by the subclass's parser on the calling thread before posting, so a parse
 * error is reported as a failure instead. Success, failure and cancel are each followed by
 * onPostRequest, while retry and pre-request are not. If the constructing thread has no Looper, no
 * handler exists and every callback is silently dropped.
 */
package com.mj.ahttp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class AsyncHttpResponseHandler<T> implements HTTPListener {
	protected static final int PRE_MESSAGE = 0;
	protected static final int SUCCESS_MESSAGE = 1;
	protected static final int FAILURE_MESSAGE = 2;
	protected static final int CANCEL_MESSAGE = 3;
	protected static final int RETRY_MESSAGE = 4;
	protected static final int IOUP_MESSAGE = 5;
	protected static final int IODWON_MESSAGE = 6;
	/**
	 * Minimum gap in milliseconds between delivered progress hooks; at 0 the check in
	 * handleMessage passes unless the clock moves backwards.
	 */
	private static final int LIMIT_TIME = 0;
	private Handler handler;
	/**
	 * Time of the last delivered progress hook, shared by upload and download messages, so under a
	 * nonzero limit an update in one direction also holds back the other.
	 */
	private long lastTime = 0;

	/**
	 * Must run on a thread with a Looper for the on* hooks to fire at all; they then run on that
	 * thread.
	 */
	public AsyncHttpResponseHandler() {
		if (Looper.myLooper() != null) {
			handler = new MHandler(this);
		}
	}

	/**
	 * Holds the outer handler weakly so queued messages don't keep it alive; messages that arrive
	 * after it is collected are dropped.
	 */
	private static class MHandler extends Handler {
		private final WeakReference<AsyncHttpResponseHandler> response;

		public MHandler(AsyncHttpResponseHandler activity) {
			response = new WeakReference<AsyncHttpResponseHandler>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AsyncHttpResponseHandler rs = response.get();
			if (rs != null) {
				rs.handleMessage(msg);
			}
		}
	}

	private void handleMessage(Message msg) {
		Object[] objs = null;
		// Cancel and pre-request messages carry the RequestParameter itself as obj; every other
		// kind carries an Object[] whose first slot is the parameter.
		if (msg.what != CANCEL_MESSAGE && msg.what != PRE_MESSAGE) {
			objs = (Object[]) msg.obj;
		}

		long time;
		switch (msg.what) {
		case SUCCESS_MESSAGE:
			onSuccess((RequestParameter) objs[0], (T) objs[1]);
			onPostRequest((RequestParameter) objs[0]);
			break;
		case FAILURE_MESSAGE:
			onFailure((RequestParameter) objs[0], (Exception) objs[1]);
			onPostRequest((RequestParameter) objs[0]);
			break;
		case CANCEL_MESSAGE:
			onCancel((RequestParameter) msg.obj);
			onPostRequest((RequestParameter) msg.obj);
			break;
		case RETRY_MESSAGE:
			// The retry count was boxed to Integer when posted and is unboxed here for the int
			// parameter.
			onRetry((RequestParameter) objs[0], (Integer) objs[1],
					(Exception) objs[2]);
			break;
		case PRE_MESSAGE:
			onPreRequest((RequestParameter) msg.obj);
			break;
		case IOUP_MESSAGE:
			time = System.currentTimeMillis();
			// Throttles progress hooks: a message arriving less than LIMIT_TIME ms after the last
			// delivered one is discarded, not queued.
			if (time - lastTime >= LIMIT_TIME) {
				lastTime = time;
				onUpBufferd((RequestParameter) objs[0], (Long) objs[1],
						(Long) objs[2]);
			}
			break;
		case IODWON_MESSAGE:
			time = System.currentTimeMillis();
			if (time - lastTime >= LIMIT_TIME) {
				lastTime = time;
				onDownBufferd((RequestParameter) objs[0], (Long) objs[1],
						(Long) objs[2]);
			}
			break;
		}
	}

	public void onPreRequest(RequestParameter requestParameter) {

	}

	public void onSuccess(RequestParameter requestParameter, T response) {
	}

	public void onFailure(RequestParameter requestParameter, Exception e) {
	}

	public void onCancel(RequestParameter requestParameter) {
	}

	public void onRetry(RequestParameter requestParameter, int retry,
			Exception e) {

	}

	public void onPostRequest(RequestParameter requestParameter) {
	}

	public void onUpBufferd(RequestParameter requestParameter, long up,
			long totalLength) {
	}

	public void onDownBufferd(RequestParameter requestParameter, long down,
			long totalLength) {
	}

	@Override
	public void upBufferd(RequestParameter requestParameter, long up,
			long totalLength) {
		if (handler != null) {
			Object[] objs = { requestParameter, up, totalLength };
			handler.sendMessage(handler.obtainMessage(IOUP_MESSAGE, objs));
		}
	}

	@Override
	public void downBufferd(RequestParameter requestParameter, long down,
			long totalLength) {
		if (handler != null) {
			Object[] objs = { requestParameter, down, totalLength };
			handler.sendMessage(handler.obtainMessage(IODWON_MESSAGE, objs));
		}
	}

	@Override
	public void success(RequestParameter requestParameter, String resposeBody) {
		if (handler != null) {
			try {
				// parser runs here on the caller's thread, not the handler's; if it throws, the
				// exception goes to failure, which posts FAILURE_MESSAGE instead.
				Object[] objs = { requestParameter, parser(resposeBody) };
				handler.sendMessage(handler
						.obtainMessage(SUCCESS_MESSAGE, objs));
			} catch (Exception e) {
				failure(requestParameter, e);
			}
		}
	}

	@Override
	public void cancel(RequestParameter requestParameter) {
		if (handler != null) {
			handler.sendMessage(handler
					.obtainMessage(CANCEL_MESSAGE, requestParameter));
		}
	}

	@Override
	public void failure(RequestParameter requestParameter, Exception e) {
		if (handler != null) {
			Object[] objs = { requestParameter, e };
			handler.sendMessage(handler.obtainMessage(FAILURE_MESSAGE, objs));
		}

	}

	@Override
	public void retry(RequestParameter requestParameter, int num, Exception e) {
		if (handler != null) {
			Object[] objs = { requestParameter, num, e };
			handler.sendMessage(handler.obtainMessage(RETRY_MESSAGE, objs));
		}
	}

	@Override
	public void preRequest(RequestParameter requestParameter) {
		if (handler != null) {
			handler.sendMessage(handler
					.obtainMessage(PRE_MESSAGE, requestParameter));
		}
	}

	/**
	 * Converts the raw response body into the value passed to onSuccess; any exception it throws
	 * becomes an onFailure call.
	 */
	public abstract T parser(String resposeBody) throws Exception;

}
