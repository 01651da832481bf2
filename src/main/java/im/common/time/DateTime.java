package im.common.time;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/** A point in time, at the clock's full precision. Its fields are plain, so that it is stored as JSON. */
public final class DateTime
{
	private static final DateTimeFormatter _sortable = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_nnnnnnnnn").withZone(ZoneOffset.UTC);
	private static final DateTimeFormatter _shown = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

	static DateTime from(Instant instant)
	{
		return new DateTime(instant.getEpochSecond(), instant.getNano());
	}

	private final int _nanos;
	private final long _seconds;

	private DateTime(long seconds, int nanos)
	{
		_seconds = seconds;
		_nanos = nanos;
	}

	private Instant instant()
	{
		return Instant.ofEpochSecond(_seconds, _nanos);
	}

	/** A name that sorts in time order, e.g. "20261217_075724_123456000" (UTC). */
	public String toStringSortable()
	{
		return _sortable.format(instant());
	}

	/** The time to the second in UTC, e.g. "2026-12-17 07:57:24". */
	@Override
	public String toString()
	{
		return _shown.format(instant());
	}
}
