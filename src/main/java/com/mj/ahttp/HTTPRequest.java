/*
 * Runs one HTTP exchange described by a RequestParameter through an ApacheHttpClient, either
 * synchronously via request() or as a Runnable that reports to an HTTPListener. Both paths go
 * through makeRequestWithRetries, which signals preRequest, sends, and on I/O errors asks the
 * client whether to retry. They then go through processResponse, which reads the body as UTF-8 and
 * rejects any status other than 200. The cancel flag set by cancel() is checked before sending,
 * between retries and after the response, so a cancelled request ends in null or a cancel callback
 * rather than success.
 */
package com.mj.ahttp;

import android.text.TextUtils;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

public class HTTPRequest implements Runnable {
	private String TAG = "mj.ahttp.httprequest";
	private boolean cancel = false;
	private long id;
	private int executionCount;
	RequestParameter parameter;
	HttpUriRequest request;
	private HTTPListener listener;
	private ApacheHttpClient client;

	public HTTPRequest(RequestParameter parameter, ApacheHttpClient client) {
		super();
		this.parameter = parameter;
		this.client = client;
	}

	/**
	 * Also hands the listener to the parameter through setIOListener. With the other constructor
	 * listener stays null, so run() does nothing and only request() is usable.
	 */
	public HTTPRequest(RequestParameter parameter, HTTPListener listener,
			ApacheHttpClient client) {
		super();
		this.parameter = parameter;
		this.client = client;
		this.listener = listener;
		this.parameter.setIOListener(listener);
	}

	private String processResponse(HttpResponse response,
			RequestParameter rq) throws IOException, HTTPException {

		HttpEntity temp = null;
		HttpEntity entity = null;
		String responseBody = null;
		try {
			temp = response.getEntity();
			if (temp != null) {
				// Buffer the entity so its content can be read
				entity = new BufferedHttpEntity(temp);
				responseBody = EntityUtils.toString(entity, "UTF-8");
			}
			Logger.d(TAG, rq.getUrl() + "<" + id + "> response:[" + responseBody + "]");
			
			// A cancelled or interrupted request returns its body without the status check, so no
			// HTTPException is thrown for it.
			if (cancel || Thread.currentThread().isInterrupted()) {
				return responseBody;
			}
			int statusCode = response.getStatusLine().getStatusCode()
					;
			// Any status other than 200 fails with the code and body, e.g. a 404 becomes
			// HTTPException(404, body); other 2xx codes such as 204 fail too.
			if (statusCode != HttpStatus.SC_OK) {
				throw new HTTPException(statusCode,responseBody);
			}
		} finally {
			// Ensure that the entity content is fully consumed
			if (entity != null) {
				entity.consumeContent();
			}
			if (temp != null) {
				temp.consumeContent();
			}
		}
		return responseBody;
	}

	private HttpResponse makeRequest() throws IOException {
		if (!cancel) {
			return client.sendRequest(this);
		}
		return null;
	}

	/**
	 * Returns the response, or null if cancelled before or between attempts, or throws the last
	 * IOException once the client refuses another retry.
	 */
	private HttpResponse makeRequestWithRetries() throws IOException {
		boolean retry = true;
		IOException cause = null;
		id = System.currentTimeMillis();
		Logger.i(TAG, parameter.getUrl() + "<" + id + ">  head["
				+ client.headerParameter() + "]");
		id = System.currentTimeMillis();
		Logger.i(TAG, parameter.getUrl() + "<" + id + "> "
				+ this.parameter.getMethodString() + " request["
				+ this.parameter.toString() + "]");
		if (listener != null) {
			this.listener.preRequest(this.parameter);
		}
		while (retry) {
			try {
				try {
					return makeRequest();
				} catch (UnknownHostException e) {
					cause = e;
					// executionCount starts at 0 and only rises after other I/O failures. An
					// unknown host on the first attempt therefore ends the loop at once, while one
					// seen after an earlier failure counts as a retry, e.g. a count of 1 becomes 2
					// and is passed to retryRequest.
					if(executionCount<=0){
						retry = false;
					}else{
					  ++executionCount;
					  retry = client.retryRequest(cause, executionCount);
					}
				} catch (NullPointerException e) {
					// Wrap NPEs thrown inside HttpClient as IOException
					cause = new IOException("NPE in HttpClient: " + e.getMessage());
					++executionCount;
					retry = client.retryRequest(cause, executionCount);
				} catch (IOException e) {
					cause = e;
					++executionCount;
					retry = client.retryRequest(cause, executionCount);
				}
				// The listener hears retry only when another attempt will follow and the request
				// has not been cancelled.
				if (!cancel) {
					if (retry && listener != null) {
						id = System.currentTimeMillis();
						Logger.i(TAG, parameter.getUrl() + "<" + id + ">  head["
								+ client.headerParameter() + "]");
						Logger.i(TAG, parameter.getUrl() + "<" + id + "> "
								+ this.parameter.getMethodString()
								+ " retry request[" + executionCount + "]");
						listener.retry(this.parameter, executionCount, cause);
					}
				} else {
					return null;
				}
			} catch (Exception e) {
				String msg = e.getMessage();
				Logger.e(TAG, "Unhandled exception origin cause" + msg);
				cause = new IOException(msg);
				break;
			}

		}
		throw (cause);
	}

	@Override
	public void run() {
		// Without a listener, or once cancelled, run() returns without sending anything.
		if (!cancel && listener != null) {
			try {
				HttpResponse rs = makeRequestWithRetries();
				// A cancel or interrupt that lands during the send is reported as cancel even when
				// a response arrived.
				if (cancel || Thread.currentThread().isInterrupted()) {
					listener.cancel(this.parameter);
				} else {
					if (rs != null) {
						String response = processResponse(rs, this.parameter);
						// An empty body is reported as a failure.
						if (!TextUtils.isEmpty(response)) {
							listener.success(this.parameter, response);
						} else {
							listener.failure(this.parameter, new NullPointerException(
									"response empty data"));
						}
					} else {
						listener.failure(this.parameter, new NullPointerException(
								"response empty data"));
					}
				}
			} catch (Exception e) {
				// An HTTPException from a non-200 status, the final IOException after retries and
				// runtime exceptions all end up here as failure.
				listener.failure(this.parameter, e);
			}
		}
	}

	/**
	 * Synchronous form for callers without a listener: returns the body, or null if cancelled
	 * before a response, or throws on final I/O failure or a non-200 status.
	 */
	public String request() throws IOException, HTTPException {
		HttpResponse rs = makeRequestWithRetries();
		if (rs == null) {
			return null;
		}
		return processResponse(rs, this.parameter);
	}

	/**
	 * Sets the flag first so later steps see it, then aborts the HttpUriRequest held in request if
	 * there is one; errors from abort are printed, not thrown.
	 */
	public void cancel() {
		cancel = true;
		try {
			if (request != null && !request.isAborted()) {
				request.abort();
				request = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
