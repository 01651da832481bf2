package im.common.applications;

import im.common.Ensure;
import im.common.Errors;
import im.common.Habitat;
import im.common.Log;
import im.common.Result;

import javax.annotation.Nullable;

/**
 * An application is a class that 'runs' some real-world activity, based on execution in a command-line environment.
 * Subclasses should implement {@link #execute()} to perform their tasks, and {@link Optional} annotations must be
 * provided for each configuation option.
 */
public abstract class Application
{
	/**
	 * Exit statuses: 0 success, 1 no arguments, 2 invalid arguments, 3 execute returned a failure,
	 * 4 unhandled throwable.
	 */
	private static final int exitStatusFailed = 3;
	private static final int exitStatusInvalidArguments = 2;
	private static final int exitStatusNoArguments = 1;
	private static final int exitStatusUnhandled = 4;

	/** The email address to notify when an unhandled error or exception occurs. */
	@Optional(flag = "support", description = "who to notify on error", defaultValue = "support@company.example")
	@Nullable
	public String configSupportEmail;

	/** Executes the application, returning the result of the execution. */
	public abstract Result execute();

	private static void setupLogging()
	{
		Log.info("Hello " + Habitat.userName());
		Log.info("You are " + (Habitat.isWindows() ? "" : "not ") + "on windows");
	}

	/**
	 * Runs the application on the current thread with the given console, then exits the process with a status
	 * describing the outcome.
	 */
	public static void start(Application app, Console console, String[] args)
	{
		try
		{
			app.realStart(console, args);
		}
		catch (Throwable unhandled)
		{
			// Reported before exiting, because System.exit does not return.
			Errors.handle(unhandled);
			System.exit(exitStatusUnhandled);
		}
	}

	/** Runs the application using the real console. */
	public static void start(Application app, String[] args)
	{
		start(app, Console.real(), args);
	}

	private void realStart(Console console, String[] args)
	{
		OptionApplier.Usage error = OptionApplier.apply(args, this);
		if (error != null)
		{
			error.showOn(console);
			// An empty command line exits with 1, kept distinct from bad arguments, which exit
			// with 2.
			System.exit(args.length == 0 ? exitStatusNoArguments : exitStatusInvalidArguments);
		}
		// Must run after option parsing, so the field holds the flag's value or its declared
		// default.
		Errors.setSupportEmail(Ensure.notNull(configSupportEmail));
		setupLogging();
		Result result = execute();
		if (result.failed())
		{
			console.show(result);
			System.exit(exitStatusFailed);
		}
		// Exits even on success; the pool's non-daemon threads would otherwise keep the process
		// alive.
		System.exit(0);
	}
}
