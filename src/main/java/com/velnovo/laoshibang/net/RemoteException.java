/*
 * Wraps a server ResponseError as an exception carrying the error's message; the String
 * constructor leaves getError() null.
 */
package com.velnovo.laoshibang.net;

public class RemoteException extends Exception {
	private ResponseError error;

	public RemoteException(ResponseError error) {
		super(error.getMessage());
		this.error = error;
	}

	public RemoteException(String message) {
		super(message);
	}

	public ResponseError getError() { return error; }
}
