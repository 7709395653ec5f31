package com.t4l.dshields;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * String helpers: breaking text into lines and printing debugging output.
 */
public class StringUtils
{
	/**
	 * Block width in characters. Each block of this many input characters gets at most one
	 * inserted line break.
	 */
	private static final int	MAX_LINE_LENGTH	= 60;

	/**
	 * Index where the scan window of block "factor" opens: 85% into the block. For example, 51 for
	 * block 0 and 111 for block 1.
	 */
	private static int getScanStartPtr(int factor)
	{
		return Math.round(StringUtils.MAX_LINE_LENGTH * 0.85F) + (StringUtils.MAX_LINE_LENGTH * factor);
	}

	/**
	 * Index where the scan window of block "factor" closes: 110% into the block. For example, 66
	 * for block 0. The caller never scans past the block's own end, so block 0 in effect scans
	 * 51..59.
	 */
	private static int getScanEndPtr(int factor)
	{
		return Math.round(StringUtils.MAX_LINE_LENGTH * 1.1F) + (StringUtils.MAX_LINE_LENGTH * factor);
	}

	/**
	 * Takes a String of text and inserts a newline character near the end of every block of
	 * StringUtils.MAX_LINE_LENGTH characters, at the first whitespace or non-alphanumeric character
	 * found in the scan window of that block.
	 * 
	 * @param text
	 *            The source String
	 * @return The source String with newline characters inserted
	 */
	public static String breakIntoLines(String text)
	{
		// Number of blocks to walk. For example, 130 characters give 3 blocks covering indexes
		// 0..179, and the inner loop stops at the last real character. Empty text yields an empty
		// result, and null text throws.
		int expectedLines = (text.length() / StringUtils.MAX_LINE_LENGTH) + 1;
		int maxScanLength = text.length() - 1;
		char[] arChars = text.toCharArray();
		StringBuffer strBuff = new StringBuffer("");
		int scanStartPtr = 0;
		int scanEndPtr = 0;

		for (int i = 0; i < expectedLines; i++)
		{
			scanStartPtr = getScanStartPtr(i);
			scanEndPtr = getScanEndPtr(i);
			// Clamp the window to the last valid index so short text cannot overrun arChars.
			int maxPtr = Math.min(maxScanLength, scanEndPtr);
			boolean lineBreakFound = false;
			for (int j = (StringUtils.MAX_LINE_LENGTH * i); (j < (StringUtils.MAX_LINE_LENGTH * (i + 1)) && (maxScanLength >= j)); j++)
			{
				// Only the first qualifying character in the window breaks the line. If the window
				// holds only letters and digits, the block gets no break.
				if ((scanStartPtr <= j) && ((maxPtr >= j) && (!lineBreakFound)))
				{
					// Whitespace is replaced by the newline, so that character is dropped from the
					// output.
					if (Character.isWhitespace(arChars[j]))
					{
						strBuff.append("\n".charAt(0));
						lineBreakFound = true;
					}
					else
					{
						// Punctuation is kept, and the break goes after it.
						if (!Character.isLetterOrDigit(arChars[j]))
						{
							strBuff.append(arChars[j]);
							strBuff.append("\n".charAt(0));
							lineBreakFound = true;
						}
						else
						{
							strBuff.append(arChars[j]);
						}
					}
				}
				else
				{
					strBuff.append(arChars[j]);
				}
			}
		}

		return strBuff.toString();
	}

	/**
	 * Prints the entries of a LinkedHashMap to the console, for debugging purposes.
	 * 
	 * @param lHashMap
	 *            The LinkedHashMap to print
	 */
	public static void printStringHashMapToConsole(LinkedHashMap lHashMap)
	{
		if (null == lHashMap)
		{
			System.out.println("In StringUtils.printStringHashMapToConsole()...");
			System.out.println("------Null lHashMap argument-----");
			return;
		}

		Set set = lHashMap.entrySet();
		Iterator i = set.iterator();
		while (i.hasNext())
		{
			Map.Entry entry = (Map.Entry) i.next();

			Object[] args =
			{ entry.getKey(), entry.getValue() };

			if (entry.getValue() instanceof String)
			{
				if (null == entry.getKey())
				{
					System.out.println("------Null Key String-----");
				}
				else
				{
					// Keys that trim to nothing are reported but their values are not printed.
					if (1 > entry.getKey().toString().trim().length())
					{
						System.out.println("------Blank Key String-----");
					}
					else
					{
						// A blank value prints as an unquoted [empty] marker, so it stays visible
						// in the output.
						if (1 > entry.getValue().toString().trim().length())
						{
							// Print an empty value string
							args[1] = "[empty]";
							System.out.printf("key => \"%s\", value => %s\n", args);
						}
						else
						{
							System.out.printf("key => \"%s\", value => \"%s\"\n", args);
						}
					}
				}
			}
			else if (entry.getValue() instanceof LinkedHashMap)
			{
				System.out.println("-----LinkedHashMap node-----");
			}
			else
			{
				System.out.println("-----Value is type " + (null == entry.getValue() ? "null" : entry.getValue().getClass()) + "-----");
			}
		}
	}

	/**
	 * Returns a String formatted like the following:
	 * <br /> In the <<className>>.<<methodName>>() method, at line <<lineNumber>>...
	 * 
	 * @param objInstance
	 *            The object whose simple class name is used
	 * @param trElem
	 *            The stack trace element supplying the method name and line number
	 * @return The formatted description
	 */
	public static String getClassMethodLine(Object objInstance, StackTraceElement trElem)
	{
		if (null == objInstance)
		{
			throw new IllegalArgumentException("In com.t4l.dshields.StringUtils.getClassMethodLine(), the objInstance argument is null");
		}
		else
		{
			if (null == trElem)
			{
				throw new IllegalArgumentException("In com.t4l.dshields.StringUtils.getClassMethodLine(), the StackTraceElement \"trElem\" argument is null");
			}
		}

		// The class name comes from objInstance, not from the stack frame, so a subclass prints
		// its own name. StackTraceElement reports a negative line number when none is available.
		return "In the " + objInstance.getClass().getSimpleName() + "." + trElem.getMethodName() + "() method, at line " + trElem.getLineNumber() + "...";
	}

	public static void main(String[] args)
	{
		;
	}

}
