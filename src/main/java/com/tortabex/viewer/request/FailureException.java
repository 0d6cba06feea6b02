/*
 * A checked exception with no message or cause, used as a plain failure signal.
 */
package com.tortabex.viewer.request;

public class FailureException extends Exception {
    
	public FailureException() {
		super();
	}	
}
