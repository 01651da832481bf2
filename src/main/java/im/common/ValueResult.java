package im.common;

/** A {@link Result} that carries a value when it succeeds. */
public abstract class ValueResult<T> extends Result
{
	/** The value of a successful result; a failure throws. */
	public abstract T value();

	/** The same outcome without its value. */
	public abstract Result toResult();
}
