package im.common;

/** Reports errors that reach the top of a thread or of the program. */
public final class Errors
{
	private static volatile String _supportEmail = "";

	/** Logs the error and tells the user whom to notify. */
	public static void handle(Throwable error)
	{
		Log.error(error, "Unhandled error");
		System.err.println("An unexpected error occurred: " + error + "\nPlease notify " + _supportEmail);
	}

	/** Logs the error only. */
	public static void handleSilently(Throwable error, String message)
	{
		Log.error(error, message);
	}

	public static void setSupportEmail(String supportEmail)
	{
		_supportEmail = supportEmail;
	}

	/** Never constructed. */
	private Errors() { }
}
