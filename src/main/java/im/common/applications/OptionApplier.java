package im.common.applications;

import im.common.ProgramError;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/** Sets the {@link Optional} fields of an object from "-flag value" pairs of a command line. */
public final class OptionApplier
{
	/** What was wrong with the command line, and the flags that it takes. */
	public static class Usage
	{
		private final String _text;

		private Usage(String text)
		{
			_text = text;
		}

		public void showOn(Console console)
		{
			console.show(_text);
		}

		@Override
		public String toString()
		{
			return _text;
		}
	}

	/**
	 * Every {@link Optional} field of the target's class and its superclasses gets its default, then the value
	 * given on the command line. Returns null when all is well, else the usage naming the fault.
	 */
	@Nullable
	public static Usage apply(String[] args, Object target)
	{
		List<Field> fields = new ArrayList<>();
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass())
		{
			for (Field field : type.getDeclaredFields())
			{
				if (field.isAnnotationPresent(Optional.class)) fields.add(field);
			}
		}
		try
		{
			for (Field field : fields) set(target, field, field.getAnnotation(Optional.class).defaultValue());
			for (int i = 0; i < args.length; i += 2)
			{
				Field field = find(fields, args[i]);
				if (field == null) return usage("unknown flag " + args[i], fields);
				if (i + 1 >= args.length) return usage(args[i] + " has no value", fields);
				set(target, field, args[i + 1]);
			}
			return null;
		}
		catch (NumberFormatException theException)
		{
			return usage(theException.getMessage(), fields);
		}
	}

	@Nullable
	private static Field find(List<Field> fields, String arg)
	{
		for (Field field : fields)
		{
			if (arg.equals("-" + field.getAnnotation(Optional.class).flag())) return field;
		}
		return null;
	}

	private static void set(Object target, Field field, String value)
	{
		try
		{
			field.setAccessible(true);
			if (field.getType() == int.class)
			{
				try
				{
					field.setInt(target, Integer.parseInt(value));
				}
				catch (NumberFormatException theException)
				{
					throw new NumberFormatException("-" + field.getAnnotation(Optional.class).flag() + " takes a number, not " + value);
				}
			}
			else field.set(target, value);
		}
		catch (IllegalAccessException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	private static Usage usage(String fault, List<Field> fields)
	{
		StringBuilder text = new StringBuilder("Error: " + fault + "\nUsage: -flag value ...");
		for (Field field : fields)
		{
			Optional option = field.getAnnotation(Optional.class);
			text.append("\n  -").append(option.flag()).append(": ").append(option.description().trim())
					.append(" (default \"").append(option.defaultValue()).append("\")");
		}
		return new Usage(text.toString());
	}

	/** Never constructed. */
	private OptionApplier() { }
}
