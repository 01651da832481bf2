package im.common;

import im.common.testing.TestBase;

import org.junit.Test;

/**
 * A return value that can contain a successful return value or a string describing an error. Helps to remove the
 * possibility for using exceptions to denote failure.
 */
public abstract class Result
{
	public static class Tests extends TestBase
	{
		@Test
		public void testAndWithValue()
		{
			Result a = failure("a");
			Result b = failure("b");
			assertEquals("a; b", a.and(b).errorMessage());
			assertSame(a, a.and(success()));
			assertSame(b, success().and(b));
			assertSame(b, success(1).and(b));
			assertEquals(Integer.valueOf(5), success().withValue(5).value());
			assertEquals("a", a.withValue(5).errorMessage());
		}
	}

	/**
	 * Always holds a non-blank message and never a value; check wasSuccessful before calling
	 * value.
	 */
	private static class FailureValueResult<T> extends ValueResult<T>
	{
		private final String _errorMessage;

		public FailureValueResult(String errorMessage)
		{
			_errorMessage = Ensure.notBlank("errorMessage", errorMessage);
		}

		/** If the other result represents a failure, the error messages are aggregated together. */
		@Override
		public Result and(Result otherResult)
		{
			// Messages are joined with "; ", so failures "a" and "b" give "a; b". With a
			// successful other, this failure is returned unchanged.
			if (otherResult.failed()) return failure(_errorMessage + "; " + otherResult.errorMessage());
			return this;
		}

		@Override
		public String errorMessage()
		{
			return _errorMessage;
		}

		@Override
		public boolean failed()
		{
			return true;
		}

		@Override
		public Result toResult()
		{
			return this;
		}

		@Override
		public String toString()
		{
			return "Failed: " + _errorMessage;
		}

		@Override
		public T value()
		{
			throw new ProgramError("The result was a failure and has no value");
		}

		@Override
		public boolean wasSuccessful()
		{
			return false;
		}
	}

	private static class SuccessResult extends Result
	{
		/** If the other result is a failure, then it will be used, otherwise this result is used. */
		@Override
		public Result and(Result other)
		{
			// Success and success gives this result; otherwise the other result is returned, since
			// it carries the failure.
			return other.wasSuccessful() ? this : other;
		}

		@Override
		public String errorMessage()
		{
			throw new ProgramError("The result was successful and has no error message");
		}

		@Override
		public boolean failed()
		{
			return false;
		}

		@Override
		public String toString()
		{
			return "Success";
		}

		@Override
		public boolean wasSuccessful()
		{
			return true;
		}
	}

	private static class SuccessValueResult<T> extends ValueResult<T>
	{
		private final T _value;

		public SuccessValueResult(T value)
		{
			_value = value;
		}

		/** If the other result is a failure, then it will be used, otherwise this result is used. */
		@Override
		public Result and(Result other)
		{
			return other.wasSuccessful() ? this : other;
		}

		@Override
		public String errorMessage()
		{
			throw new ProgramError("The result was successful and has no error message");
		}

		@Override
		public boolean failed()
		{
			return false;
		}

		@Override
		public Result toResult()
		{
			// Drops the value and returns the shared untyped success.
			return _success;
		}

		@Override
		public String toString()
		{
			// The value is cut to 80 characters so large values stay readable in logs.
			return "Success: " + StringEx.leftElipsis(_value, 80);
		}

		@Override
		public T value()
		{
			return _value;
		}

		@Override
		public boolean wasSuccessful()
		{
			return true;
		}
	}

	/**
	 * SuccessResult holds no state, so one instance serves every success() and toResult() call.
	 */
	private static final Result _success = new SuccessResult();

	/** Creates a {@link ValueResult} representing a failure, with errorMessage {@link Ensure#notBlank notBlank}. */
	public static <T> ValueResult<T> failure(String errorMessage)
	{
		return new FailureValueResult<T>(errorMessage);
	}

	/**
	 * Creates a {@link ValueResult} representing a failure, with errorMessage {@link Ensure#notBlank notBlank},
	 * and logs an error with the same message.
	 */
	public static <T> ValueResult<T> failureWithLog(String errorMessage)
	{
		// Logs before building the result, so a blank message is still logged before notBlank
		// rejects it.
		Log.error(errorMessage);
		return failure(errorMessage);
	}

	/** Creates a {@link Result} representing success. */
	public static Result success()
	{
		return _success;
	}

	/** Creates a {@link ValueResult} representing success, with the specified success value. */
	public static <T> ValueResult<T> success(T value)
	{
		return new SuccessValueResult<T>(value);
	}

	/**
	 * Combines this result with another. If either result fails, the same sort of {@link Result} should be returned
	 * as the most appropriate indication for what went wrong.
	 */
	public abstract Result and(Result other);

	/**
	 * The message describing the error if {@link #failed()} is true.
	 *
	 * @throws ProgramError if {@link #failed()} is false.
	 */
	public abstract String errorMessage();

	/** Whether this result represents a failure. */
	public abstract boolean failed();

	@Override
	public abstract String toString();

	/** Whether this result represents success. */
	public abstract boolean wasSuccessful();

	public <T> ValueResult<T> withValue(T successValue)
	{
		// On failure, successValue is ignored and only the message is carried over into the typed
		// result.
		return wasSuccessful() ? success(successValue) : failure(errorMessage());
	}
}
