package im.common.functions;

import java.util.function.Consumer;

/** Actions: code to run that returns nothing. */
public final class Actions
{
	/** An action with no argument. */
	public interface Action extends Runnable
	{
	}

	/** An action with one argument, usable wherever a {@link Consumer} is taken. */
	public interface Action1<T> extends Consumer<T>
	{
		@Override
		default void accept(T value)
		{
			run(value);
		}

		void run(T value);
	}

	/** Never constructed. */
	private Actions() { }
}
