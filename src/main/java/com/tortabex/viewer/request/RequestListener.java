/*
 * Receives callbacks from a ViewerRequest thread: download progress and its maximum, a message for
 * each parsed record, and any exception the request raised.
 */
package com.tortabex.viewer.request;

public interface RequestListener {
	
	public void onFinished(ViewerRequest request);	
	
	public void onError(ViewerRequest request, Exception e);

	public void onMessage(ViewerRequest request, String message);

	public void onProgressMax(ViewerRequest sender, int progressMax);
	
	public void onProgress(ViewerRequest request, int amount);

}
