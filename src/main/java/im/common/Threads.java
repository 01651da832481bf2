package im.common;

import im.common.time.TimeSpan;

/** Helpers for the current thread. */
public final class Threads
{
	/** An interrupt becomes a {@link ProgramError}. */
	public static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	public static void sleep(TimeSpan timeSpan)
	{
		sleep(timeSpan.totalMilliseconds());
	}

	/** Never constructed. */
	private Threads() { }
}
