/*
 * Called after a download that was not cancelled; anything it throws is reported through onError.
 */
package com.tortabex.viewer.request;

public interface ResponseHandler {
	
	public void handleResponse(ViewerRequest request, RequestListener listener) throws WrappedException;
	
}
