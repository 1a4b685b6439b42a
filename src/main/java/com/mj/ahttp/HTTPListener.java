/*
 * Callbacks a request reports through over its life: pre-request, retries, then success with the
 * raw body, failure or cancel, plus I/O progress.
 */
package com.mj.ahttp;

public interface HTTPListener extends IOBufferListener {

	void success(RequestParameter requestParameter, String resposeBody);

	void failure(RequestParameter requestParameter, Exception e);

	void retry(RequestParameter requestParameter, int num, Exception e);

	void preRequest(RequestParameter requestParameter);

	void cancel(RequestParameter requestParameter);

}
