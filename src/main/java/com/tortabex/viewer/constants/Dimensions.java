package com.tortabex.viewer.constants;

public class Dimensions {
	public static int backgroundRed = 0;
	public static int backgroundGreen = 0;
	public static int backgroundBlue = 100;
	/**
	 * Each colour is three components from 0 to 255, red, green and blue. The fields are mutable
	 * statics, so any code can change them at runtime.
	 */
	public static int borderRed = 120;
	public static int borderGreen = 120;
	public static int borderBlue = 250;
	public static int barRed = 100;
	public static int barGreen = 100;
	public static int barBlue = 200;
	public static int foregroundRed = 180;
	public static int foregroundGreen = 180;
	public static int foregroundBlue = 230;
};
