package im.common;

/** An error in the program itself, or one it cannot recover from. */
public class ProgramError extends RuntimeException
{
	public ProgramError(String message)
	{
		super(message);
	}

	private ProgramError(String message, Throwable cause)
	{
		super(message, cause);
	}

	/** Wraps the cause, keeping its message. */
	public static ProgramError insteadOf(Throwable cause)
	{
		return new ProgramError(String.valueOf(cause.getMessage()), cause);
	}

	public static ProgramError withMessage(String message)
	{
		return new ProgramError(message);
	}

	/** The message is formatted with {@link String#format}. */
	public static ProgramError withMessage(String format, Object... args)
	{
		return new ProgramError(String.format(format, args));
	}
}
