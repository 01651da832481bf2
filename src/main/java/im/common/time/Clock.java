package im.common.time;

import java.time.Instant;

/** The source of the current time. */
public final class Clock
{
	public static DateTime now()
	{
		return DateTime.from(Instant.now());
	}

	/** Never constructed. */
	private Clock() { }
}
