/*
 * Static front end that forwards error and info messages to one shared logger, which starts as
 * StandardLogger.instance and is swapped by toDirectory or toDefault. Each call reads the current
 * logger when it runs, so a swap changes where all later messages go.
 */
package im.common;

import im.common.io.Filename;
import im.common.logs.FileLogger;
import im.common.logs.Logger;
import im.common.logs.StandardLogger;

/**
 * Log messages with various severity. Default messages will be implemented as a StandardLogger.
 *
 * @see StandardLogger
 */
public final class Log
{
	private static Logger _logger = StandardLogger.instance;

	public static void error(String message) { _logger.error(message); }

	public static void error(String format, Object... args) { _logger.error(format, args); }

	public static void error(Throwable error, String message) { _logger.error(error, message); }

	public static void error(Throwable error, String format, Object... args) { _logger.error(error, format, args); }

	public static void info(String message) { _logger.info(message); }

	public static void info(String format, Object... args) { _logger.info(format, args); }

	/** Reset to the default logger. */
	public static void toDefault() { _logger = StandardLogger.instance; }

	/**
	 * Sends later messages to the logger FileLogger.create builds for this directory, until
	 * toDefault is called.
	 */
	public static void toDirectory(Filename directory) { _logger = FileLogger.create(directory); }

	/**
	 * Private so that Log is used only through its static methods.
	 */
	private Log() { }
}
