/*
 * Wraps another exception so callers handle one checked type; getMessage returns the wrapped
 * exception's message when one was given.
 */
package com.tortabex.viewer.request;

/**
 * <p>
 * Replicates the Throwable.cause facility in JDK 1.4.
 * </p>
 * 
 */
public class WrappedException extends Exception {

	Exception cause = null;

	public WrappedException(String message) {
		super(message);
	}

	/**
	 * No message is set here, so getMessage depends on the cause; passing null leaves the message
	 * null.
	 */
	public WrappedException(Exception exception) {

		cause = exception;
	}

	public Exception getCause() {
		return cause;
	}

	public String getMessage() {

		if (cause != null) {
			return cause.getMessage();
		}

		return super.getMessage();
	}

}
