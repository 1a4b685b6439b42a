package com.zalletix.xmpp;

/**
 * A failed request to the tutoring component, with the error code it reported.
 */
public class ErrorCodeException extends Exception {
    /**
     * The component's code, kept apart from the message.
     */
    public final int code;

    public ErrorCodeException(int code, String msg) {
        super(msg);
        this.code = code;
    }
}
