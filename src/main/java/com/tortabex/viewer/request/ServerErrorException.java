/*
 * Thrown by parseResponse when the status is "3"; it carries the server's text.
 */
package com.tortabex.viewer.request;

public class ServerErrorException extends Exception {
	
	public ServerErrorException(String message) {
		
		super(message);
	}
	
}
