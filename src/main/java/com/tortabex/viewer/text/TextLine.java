/*
 * A plain holder for one laid-out line's measured pixel width, height and text.
 */
package com.tortabex.viewer.text;

public class TextLine
{
	public int width;
	public int height;
	public String text;

	public TextLine(int width, int height, String text)
	{
		this.width = width;
		this.height = height;
		this.text = text;
	}
}
