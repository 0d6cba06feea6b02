/*
 * Maps message keys to English display text held in one static table, which is filled once when
 * the class loads. Callers fetch text through lookup, which never returns null for a missing key.
 */
package com.tortabex.viewer.text;

import java.util.Hashtable;

public class Strings
{
	/**
	 * A raw Hashtable from key to text. Only the static block writes to it, and lookup casts each
	 * value back to String.
	 */
	private static Hashtable table = new Hashtable();
	public static final String defaultLocale = "en-US";
	
	/**
	 * Hashtable.get throws NullPointerException on a null key, so callers must pass a non-null
	 * key.
	 */
	public static String lookup(String key)
	{
		String str = (String)table.get(key);
		
		if (str == null)
		{
			// A missing key yields a visible marker instead of null; for example, lookup("Foo")
			// returns "N/A: Foo".
			return ("N/A: " + key);
		}
		else
		{
			return str;
		}
	}

	public static final int version = 1;
	
	static
	{
		table.put("Back", "Back");
		table.put("BalloonsPage", "Balloons - Page");
	    table.put("Cancel", "Cancel");
	    table.put("CannotShowFrame", "Cannot showFrame - image not set. Frame number");
	    table.put("CurrentPage", "Current Page");
	    table.put("CycleFont", "Cycle Font");
	    table.put("Continue", "Continue");
	    table.put("Done", "Done");
	    table.put("EndOfIssue", "This is the end of the issue.");
	    table.put("EndOfPreview", "This is the end of the preview. We hope you have enjoyed it.");
	    table.put("EnterPageNumber", "Enter a page number");
	    table.put("Error", "Error");
	    table.put("Exit", "Exit");
	    table.put("GotoPage", "Goto");
	    table.put("Help", "Help");
	    // Lines in this text are separated by a carriage return plus a line feed.
	    table.put("HelpText",
	    	      "Directional pad:\r\nLeft = Back\r\nRight = Next\r\nNumeric Keys:\r\n4 = Back\r\n6 = Next\r\n5 = Toggle Balloon\r\n7 = Goto Page\r\n9 = Cycle Font\r\n0 = Exit");
	    table.put("ImagePage", "Image - Page");
	    table.put("Initializing", "Initializing...");
	    table.put("JadInvalid", "Initialization data is invalid, please contact support@reader.example for help.");
	    table.put("NetworkException", "Unexpected network error, please try again.");
	    table.put("NoFrames", "Issue has no frames.");
	    table.put("Ok", "OK");
	    table.put("PageNumberInvalid", "Please enter a valid page number");
	    table.put("Parsing", "Parsing");
	    table.put("RetrievingPageList", "Retrieving Page List");
	    table.put("UnexpectedError", "An unexpected error has occured.");
	    table.put("UnexpectedErrorRetreivingFrame", "An unexpected error has occured, please try again.");
	    table.put("Warning", "Warning");
	}
}
