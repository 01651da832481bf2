package im.common;

import im.common.json.Json;
import im.common.testing.TestBase;

import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.junit.Test;

/** Utility methods that work on {@link String}s. */
public class StringEx
{
	public static class Tests extends TestBase
	{
		@Test
		public void testIsNullOrEmpty()
		{
			assertTrue(StringEx.isNullOrEmpty(null));
			assertTrue(StringEx.isNullOrEmpty(""));
			assertFalse(StringEx.isNullOrEmpty(" "));
			assertFalse(StringEx.isNullOrEmpty("hi"));
		}

		@Test
		public void testLeftElipsis()
		{
			assertEquals("[null]", StringEx.leftElipsis(null, 10));
			assertEquals("[null]", StringEx.leftElipsis(new Object()
			{
				@Override
				@Nullable
				public String toString()
				{
					return null;
				}
			}, 10));
			assertEquals("", StringEx.leftElipsis("", 10));
			assertEquals("apple", StringEx.leftElipsis("apple", -1289));
			assertEquals("apple", StringEx.leftElipsis("apple", 4));
			assertEquals("apple", StringEx.leftElipsis("apple", 10));
			assertEquals("appleba...", StringEx.leftElipsis("applebanana", 10));
			assertEquals("app...", StringEx.leftElipsis("applebanana", -3));
		}
	}

	/** Returns a {@link String} serialization of the given object, using JSON and no more than 1000 characters. */
	public static String defaultToString(@Nullable Object obj)
	{
		if (obj == null) return "[null]";
		// JSON longer than 1000 characters becomes its first 997 characters plus "...".
		return leftElipsis(Json.encode(obj), 1000);
	}

	/** The text with the characters that HTML gives a meaning to written as entities. */
	public static String escapeHtml(String text)
	{
		return Ensure.notNull(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
	}

	/** Whether the string is null or 0 length. */
	public static boolean isNullOrEmpty(@Nullable String s)
	{
		return s == null || s.length() == 0;
	}

	/**
	 * Returns the whole string if it is no longer than length, otherwise its first length - 3 characters followed by
	 * an ellipsis, "...". Uses {@link Object#toString} to convert to string; null becomes "[null]". A length below 6
	 * is treated as 6, so that enough context remains to allow the result to be interpreted.
	 */
	public static String leftElipsis(@Nullable Object obj, int length)
	{
		String s;
		if (obj == null) s = "[null]";
		else
		{
			s = obj.toString();
			// A toString that returns null is treated the same as a null object.
			if (s == null) s = "[null]";
		}
		// The minimum of 6 keeps at least 3 real characters before the ellipsis and keeps length -
		// 3 from going negative in substring. For example, "applebanana" with -3 gives "app...".
		if (length < 6) length = 6;
		if (s.length() <= length) return s;
		// With length 10, "applebanana" keeps 7 characters: "appleba...".
		return s.substring(0, length - 3) + "...";
	}

	/**
	 * Converts a command line into an array of strings by splitting on spaces. Does not handle arguments
	 * with delimiters.
	 */
	public static String[] parseCommandLine(String commandLine)
	{
		// Consecutive spaces produce empty entries, and quoted arguments are split at their spaces
		// too.
		return Ensure.notNull(commandLine.split(" "));
	}

	/** Removes the prefix from s if present, otherwise returns s. */
	public static String removePrefix(String s, String prefix)
	{
		if (s.startsWith(prefix)) return Ensure.notNull(s.substring(prefix.length()));
		return s;
	}

	/** Splits the string by the given delimiter. */
	public static String[] split(String s, char delimiter)
	{
		return split(s, Ensure.notNull(String.valueOf(delimiter)));
	}

	/** Splits the string by the given delimiter, treated as a literal rather than a regular expression. */
	public static String[] split(String s, String delimiter)
	{
		// Pattern.quote makes "." or "|" split literally. String.split drops trailing empty
		// strings, so "a,b," gives ["a", "b"].
		return Ensure.notNull(s.split(Pattern.quote(delimiter)));
	}

	/** Never constructed. */
	private StringEx() { }
}
