package im.common.threading;

import im.common.ProgramError;
import im.common.Threads;
import im.common.time.TimeSpan;

/** A limit on how long something may take, checked by the one who waits. */
public final class TimeOut
{
	public static TimeOut lasting(TimeSpan timeSpan, String what)
	{
		return new TimeOut(timeSpan, what);
	}

	private final long _start = System.currentTimeMillis();
	private final TimeSpan _timeSpan;
	private final String _what;

	private TimeOut(TimeSpan timeSpan, String what)
	{
		_timeSpan = timeSpan;
		_what = what;
	}

	/** Throws once the time is up. */
	public void check()
	{
		if (System.currentTimeMillis() - _start > _timeSpan.totalMilliseconds()) throw ProgramError.withMessage("Timed out %s", _what);
	}

	/** Sleeps a little, then checks. */
	public void checkSlow()
	{
		Threads.sleep(50);
		check();
	}
}
