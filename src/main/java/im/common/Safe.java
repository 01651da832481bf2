package im.common;

import java.util.Arrays;

import javax.annotation.Nullable;

/** Conversions that never throw. */
public final class Safe
{
	/** The object as text, arrays with their elements; "[null]" for null. */
	public static String string(@Nullable Object value)
	{
		try
		{
			if (value instanceof Object[]) return Arrays.deepToString((Object[]) value);
			return StringEx.leftElipsis(value, Integer.MAX_VALUE);
		}
		catch (Throwable theException)
		{
			return "[" + theException.getClass().getName() + " in toString]";
		}
	}

	/** Never constructed. */
	private Safe() { }
}
