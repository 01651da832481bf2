/*
 * Holds a whole number of milliseconds.
 */
package im.common.time;

/** A length of time. */
public final class TimeSpan
{
	public static final TimeSpan forever = new TimeSpan(Long.MAX_VALUE);

	public static TimeSpan fromSeconds(double seconds)
	{
		// Rounds to the nearest millisecond, so 0.0004 seconds becomes 0.
		return new TimeSpan(Math.round(seconds * 1000.0));
	}

	private final long _milliseconds;

	private TimeSpan(long milliseconds)
	{
		_milliseconds = milliseconds;
	}

	public long totalMilliseconds()
	{
		return _milliseconds;
	}
}
