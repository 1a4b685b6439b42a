/*
 * Holds a response's status and message; status starts at 500, so an error whose status is never
 * set reports hasError() as true.
 */
package com.velnovo.laoshibang.net;

public class ResponseError {
	private int status = 500;
	private String message;

	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }

	/** 0, 100 (plain body) and 200 mean no error. */
	public boolean hasError() {
		return !(status == 0 || status == 100 || status == 200);
	}
}
