/*
 * Integer codes for placement: 0 to 2 are horizontal alignments and 3 to 5 are vertical ones.
 */
package com.tortabex.viewer.constants;

public class Placement {
	public final static int ALIGN_LEFT = 0;
	public final static int ALIGN_CENTER = 1;
	public final static int ALIGN_RIGHT = 2;

	public final static int ALIGN_TOP = 3;
	public final static int ALIGN_BOTTOM = 4;
	public final static int ALIGN_MIDDLE = 5;
};
