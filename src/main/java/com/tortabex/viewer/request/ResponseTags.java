/*
 * Element names that ViewerRequest matches when parsing: rtype holds the status, rtext its
 * message, r opens a record and f a field.
 */
package com.tortabex.viewer.request;

public class ResponseTags {

	public final static String rootTag = "bem";
	
	public final static String fieldTag = "f";
	
	public final static String recordTag = "r";
	
	public final static String typeAttr = "rtype";
	
	public final static String textAttr = "rtext";
}
