package com.tortabex.viewer.request;

/**
 * <p>
 * Static collector to store key indexes for fields used in the viewer and name
 * indexes used in response parsing.
 * </p>
 * 
 */
public class FieldNames {

	/*
	 * Keys used to submit viewer parameters.
	 */
	public final static String bemTag = "bem";

	/**
	 * Names of query parameters appended by ViewerRequest.buildPath.
	 */
	public final static String cultureParam = "cu";

	public final static String deviceWidthParam = "dw";

	public final static String deviceHeightParam = "dh";

	public final static String fieldTag = "f";

	public final static String frameId = "fid";

	public final static String frameNumberParam = "fn";

	public final static String imageBitsPerPixel = "ibpp";

	public final static String imageWidth = "iw";

	public final static String imageHeight = "ih";

	public final static String imageTypeId = "istid";

	public final static String imageObjectId = "imob";

	public final static String imageSetId = "isid";

	public final static String layoutTypeId = "ltid";

	/**
	 * These duplicate ResponseTags; the parser reads the ResponseTags copies.
	 */
	public final static String recordTag = "r";

	public final static String typeAttr = "rtype";

	public final static String textAttr = "rtext";

	/**
	 * The "_2" suffix is part of the key name as sent.
	 */
	public final static String sessionId = "sid_2";

	public final static String userKey = "uk_2";

	public final static String versionParam = "ve";

	public final static String zoneId = "zid";

}
