package com.mj.ahttp;

/**
 * A response whose status is not 200; getMessage() is the raw response body.
 */
public class HTTPException extends Exception {
	private final int code;

	/**
	 * code is the HTTP status, for example 404 or 500.
	 */
	public HTTPException(int code, String body) {
		super(body);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
