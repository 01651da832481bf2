package im.common;

import javax.annotation.Nullable;

/** Checks of arguments and values that throw a {@link ProgramError} when they do not hold. */
public final class Ensure
{
	/** Returns the value, throwing when it is null. */
	public static <T> T notNull(@Nullable T value)
	{
		if (value == null) throw ProgramError.withMessage("Unexpected null value");
		return value;
	}

	/** Returns the value, throwing with the name when it is null. */
	public static <T> T notNull(String name, @Nullable T value)
	{
		if (value == null) throw ProgramError.withMessage("%s must not be null", name);
		return value;
	}

	/** Returns the value, throwing with the name when it is null, empty or only white space. */
	public static String notBlank(String name, @Nullable String value)
	{
		if (value == null || value.trim().isEmpty()) throw ProgramError.withMessage("%s must not be blank", name);
		return value;
	}

	/** Never constructed. */
	private Ensure() { }
}
