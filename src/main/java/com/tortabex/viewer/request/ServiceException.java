/*
 * Thrown by parseResponse when the status is "2"; it carries the server's text.
 */
package com.tortabex.viewer.request;

public class ServiceException extends Exception {
	
	public ServiceException (String message) {
		super(message);
	}	
}
