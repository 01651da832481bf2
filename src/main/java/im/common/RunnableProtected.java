package im.common;

/** Runs a runnable, passing anything it throws to {@link Errors} instead of up the thread. */
public final class RunnableProtected
{
	public static Runnable insteadOf(Runnable runnable)
	{
		return () ->
		{
			try
			{
				runnable.run();
			}
			catch (Throwable theException)
			{
				Errors.handleSilently(theException, "Unhandled exception in " + runnable);
			}
		};
	}

	/** Never constructed. */
	private RunnableProtected() { }
}
