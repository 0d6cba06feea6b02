/*
 * Splits a balloon's text into lines that fit a width limit, and groups those lines into blocks
 * that fit a height limit, measured with an LCDUI Font. computeLines first derives the largest
 * text area from the balloon's size percentages, its position and its tail settings. It then
 * repeatedly calls findBreakIndex, which uses findSpaceBreak to shrink a candidate line at spaces,
 * or by single characters, until the line fits. Each finished block becomes a TextLayout holding
 * its size, the font's character metrics and its TextLine list.
 */
package com.tortabex.viewer.text;

import com.tortabex.viewer.model.BalloonData;
import com.tortabex.viewer.model.FontSizes;
import com.tortabex.viewer.model.ScaleFactor;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One block of lines. Its width is the widest line and its height is the sum of the line heights,
 * each raised to at least one character's size.
 */
public class TextLayout
{
	public int charWidth;
	public int lineHeight;

	public int width;
	public int height;

	public Vector lines;

	public TextLayout(int width, int height, int charWidth, int lineHeight, Vector lines)
	{
		this.charWidth = charWidth;
		this.lineHeight = lineHeight;
		this.width = width;
		this.height = height;
		this.lines = lines;
	}
	
	/**
	 * Always returns at least one layout. For empty text, that single layout has no lines and is
	 * one character wide and one line high.
	 */
	public static Vector computeLines(Image image, BalloonData balloon, Font font, int imageWidth, int imageHeight)
	{
		int maxBalloonWidth = 0;
		int maxBalloonHeight = 0;
		int maxLineWidth = 0;
		int maxLineHeight = 0;
		int sf = ScaleFactor.computeScale(imageWidth, imageHeight);
		// Padding is subtracted from both limits after the tail checks; for example, sf 1 gives 2
		// pixels.
		int padding = 2 * sf;
		int charWidth = font.stringWidth("W");
		int charHeight = font.getHeight();
	  
		// Tail type 4 ignores the tail position and only clips the percentage limits to the space
		// right of and below the balloon's x and y. For example, 50% of a 176-wide image is 88,
		// and x = 120 leaves 56.
		if (balloon.getTailTypeId() == 4)
		{
			maxBalloonWidth = balloon.getMaxWidthPct() * image.getWidth() / 100;
			maxBalloonHeight = balloon.getMaxHeightPct() * image.getHeight() / 100;
			if (image.getWidth() - balloon.getX() < maxBalloonWidth)
			{
				maxBalloonWidth = image.getWidth() - balloon.getX();
			}
			if (image.getHeight() - balloon.getY() < maxBalloonHeight)
			{
				maxBalloonHeight = image.getHeight() - balloon.getY();
			}
		}
		else
		{
		    int bx = balloon.getX();
		    int by = balloon.getY();
		    
		    // This value serves as the gap kept between the balloon point and the image edge in
		    // each clipping case; case 2 uses half of it.
		    int fontSize = FontSizes.getFontSize(imageWidth, imageHeight, balloon.getTailTypeId(), balloon.getTailPositionTypeId());
		    int halfTailSize = fontSize/2;
		    
		    maxBalloonWidth = balloon.getMaxWidthPct() * image.getWidth() / 100;
		    maxBalloonHeight = balloon.getMaxHeightPct() * image.getHeight() / 100;
		    
		    // Limit the available area depending on where the tail sits
		    switch (balloon.getTailPositionTypeId())
		    {

		      // Each case clips the width, the height or both to the room left on one side of the
		      // balloon point, less that gap. Position codes outside these eight keep the
		      // percentage limits.
		      case 5:
		        if (by - fontSize < maxBalloonHeight)
		        {
		          maxBalloonHeight = by - fontSize;
		        }
		        break;

		      case 8:
		        if (image.getWidth() - (bx + fontSize) < maxBalloonWidth)
		        {
		          maxBalloonWidth = image.getWidth() - (bx + fontSize);
		        }
		        if (image.getHeight() - (by + fontSize) < maxBalloonHeight)
		        {
		          maxBalloonHeight = image.getHeight() - (by + fontSize);
		        }
		        break;

		      case 1:
		        if (image.getHeight() - (by + fontSize) < maxBalloonHeight)
		        {
		          maxBalloonHeight = image.getHeight() - (by + fontSize);
		        }
		        break;

		      case 2:
		        if (bx - halfTailSize < maxBalloonWidth)
		        {
		          maxBalloonWidth = bx - halfTailSize;
		        }
		        if (image.getHeight() - (by + halfTailSize) < maxBalloonHeight)
		        {
		          maxBalloonHeight = image.getHeight() - (by + halfTailSize);
		        }
		        break;

		      case 4:
		        if (bx - fontSize < maxBalloonWidth)
		        {
		          maxBalloonWidth = bx - fontSize;
		        }
		        if (by - fontSize < maxBalloonHeight)
		        {
		          maxBalloonHeight = by - fontSize;
		        }
		        break;

		      case 7:
		        if (image.getWidth() - (bx + fontSize) < maxBalloonWidth)
		        {
		          maxBalloonWidth = image.getWidth() - (bx + fontSize);
		        }
		        break;

		      case 6:
		        if (image.getWidth() - (bx + fontSize) < maxBalloonWidth)
		        {
		          maxBalloonWidth = image.getWidth() - (bx + fontSize);
		        }
		        if (by - fontSize < maxBalloonHeight)
		        {
		          maxBalloonHeight = by - fontSize;
		        }
		        break;

		      case 3:
		        if (bx - fontSize < maxBalloonWidth)
		        {
		          maxBalloonWidth = bx - fontSize;
		        }
		        break;

		      default:
		        break;
		    }
		}
		
		maxBalloonWidth -= padding;
		maxBalloonHeight -= padding;
		
		// Clamping to one character keeps the limits positive after padding or tight clipping. It
		// also means a single line never overflows the height limit, so no layout is closed empty.
		if (maxBalloonWidth < charWidth)
		{
			maxBalloonWidth = charWidth;
		}
		if (maxBalloonHeight < charHeight)
		{
			maxBalloonHeight = charHeight;
		}
		
		int textStartIndex = 0;
		Vector vecOfLineLayout = new Vector();
		Vector currentLines = new Vector();
	  
		while (textStartIndex < balloon.getText().length())
		{
			// If one character is wider than maxBalloonWidth, findBreakIndex still takes that
			// character, so the index always advances.
			int currentBreakIndex = findBreakIndex(font, balloon.getText(), textStartIndex, maxBalloonWidth);
			// Breaks fall just before a space, so trim drops that space from the start of the next
			// line; line widths are measured after trimming.
			String strToBreak = balloon.getText().substring(textStartIndex, currentBreakIndex).trim();
			
			int width = font.stringWidth(strToBreak);
			int height = font.getHeight();
			
			TextLine textLine = new TextLine(width, height, strToBreak);
	        
			maxLineHeight += textLine.height;
			if (textLine.width > maxLineWidth)
			{
				maxLineWidth = textLine.width;
			}
			// Once the height limit is exceeded, close the current layout and start a new one
			if (maxLineHeight > maxBalloonHeight)
			{
				if (maxLineWidth < charWidth)
				{
					maxLineWidth = charWidth;
				}
				// The overflowing line is excluded, so the closed layout's height counts only the
				// lines already in currentLines.
				int layoutHeight = maxLineHeight - textLine.height;
				if (layoutHeight < charHeight)
				{
					layoutHeight = charHeight;
				}
				TextLayout textLayout = new TextLayout(maxLineWidth, layoutHeight, charWidth, charHeight, currentLines);
				vecOfLineLayout.addElement(textLayout);
				currentLines = new Vector();
				// The new layout starts its width and height from the overflowing line, because
				// that line is added to the new currentLines just below.
				maxLineWidth = textLine.width;
				maxLineHeight = textLine.height;
			}
			currentLines.addElement(textLine);
			textStartIndex = currentBreakIndex;
		}
		// The last block is always added after the loop and holds whatever lines remain.
		if (maxLineWidth < charWidth)
		{
			maxLineWidth = charWidth;
		}
		if (maxLineHeight < charHeight)
		{
			maxLineHeight = charHeight;
		}
		TextLayout textLayout = new TextLayout(maxLineWidth, maxLineHeight, charWidth, charHeight, currentLines);
		vecOfLineLayout.addElement(textLayout);
	    
		return vecOfLineLayout;
	}

	// Returns the length up to the last space before startIndex + endIndex - 1, or endIndex - 1 if there is none
	private static int findSpaceBreak(String strToBreak, int startIndex, int endIndex)
	{
	    // Example: in "hello world foo" from index 0 with endIndex 15, the space at 11 gives 11. A
	    // second call with 11 gives 5, and a call with 5 finds no space past index 0 and gives 4.
	    // The result is at least 1 whenever endIndex is above 1.
	    for (int i = startIndex + (endIndex - 1); i > startIndex; i--)
	    {
	      if (strToBreak.charAt(i) == ' ')
	      {
	        return i - startIndex;
	      }
	    }

	    return endIndex - 1;
	}
	  
	private static int findBreakIndex(Font font, String strToBreak, int startIndex, int maxBalloonWidth)
	{
	    // endIndex here is a length from startIndex, not an absolute index. The first candidate is
	    // the whole remaining text, so text that already fits is taken as one line.
	    int endIndex = strToBreak.length() - startIndex;
	    String strTmp = strToBreak.substring(startIndex, startIndex + endIndex);
	    int lineWidth = font.stringWidth(strTmp);
	    
	    // Each pass shortens the candidate to the last space before its current end, or by one
	    // character when no space is found. With endIndex above 1 this always shrinks, so the loop
	    // ends. It stops at one character, so the returned index is always past startIndex.
	    while ((lineWidth > maxBalloonWidth) && (endIndex > 1))
	    {
	      endIndex = findSpaceBreak(strToBreak, startIndex, endIndex);
	      strTmp = strToBreak.substring(startIndex, startIndex + endIndex);
	      lineWidth = font.stringWidth(strTmp);
	    }

	    // Converts the length back to an absolute index for the caller's substring.
	    return startIndex + endIndex;
	}
}
