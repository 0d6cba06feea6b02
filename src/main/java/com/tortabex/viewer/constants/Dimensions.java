package com.tortabex.viewer.constants;

public class Dimensions {
	public static int paddingLeft = 0;
	public static int paddingTop = 0;
	public static int minWidth = 100;
	/**
	 * These are percentages, so 120 means 1.2 times the base size. The fields are mutable statics,
	 * so any code can change them at runtime.
	 */
	public static int widthPercent = 120;
	public static int heightPercent = 120;
	public static int maxWidth = 250;
	public static int minHeight = 100;
	public static int maxHeight = 100;
	public static int largeWidth = 200;
	public static int mediumWidth = 180;
	public static int mediumHeight = 180;
	public static int largeHeight = 230;
};
