/*
 * Request paths given to ViewerRequest; each already opens a query string, so buildPath can append
 * '&'-joined parameters.
 */
package com.tortabex.viewer.request;

public class ResourcePaths {

	public static final String balloonPath = "Balloon.a?a=0";

	public static final String framePath = "Frame.a?a=0";

	public static final String frameAltPath = "Frame.a?a=1";

	public static final String issuePath = "Issue.a?a=0";
}
