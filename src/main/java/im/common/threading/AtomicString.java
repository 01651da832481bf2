/*
 * Wraps a StringBuffer, whose methods are synchronized, so appends from several threads never
 * interleave within one call.
 */
package im.common.threading;

/** A string that threads append to safely. */
public final class AtomicString
{
	public static AtomicString create(String value)
	{
		return new AtomicString(value);
	}

	private final StringBuffer _value;

	private AtomicString(String value)
	{
		_value = new StringBuffer(value);
	}

	public void add(String text)
	{
		_value.append(text);
	}

	@Override
	public String toString()
	{
		return _value.toString();
	}
}
