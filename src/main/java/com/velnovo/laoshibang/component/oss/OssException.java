package com.velnovo.laoshibang.component.oss;

/** A failed upload; getException() is the cause (network exceptions as thrown by the client). */
public class OssException extends Exception {
	private final Exception exception;

	public OssException(Exception exception) {
		// The message is taken from the cause, so a cause without a message leaves it null.
		super(exception.getMessage(), exception);
		this.exception = exception;
	}

	public Exception getException() { return exception; }

	@Override
	public String toString() { return "OssException: " + exception; }
}
