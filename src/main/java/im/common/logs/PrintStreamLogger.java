/*
 * Format overloads run String.format and pass the text on. All six methods end in write, which
 * chooses the stream and the level label.
 */
package im.common.logs;

import im.common.time.Clock;

import java.io.PrintStream;

/**
 * Writes each message as one line with its time and level: information to one stream, errors, with their stack
 * traces, to the other.
 */
public class PrintStreamLogger implements Logger
{
    private final PrintStream _err;
    private final PrintStream _out;

    public PrintStreamLogger(PrintStream out, PrintStream err)
    {
        _out = out;
        _err = err;
    }

    @Override
    public void error(String message)
    {
        write(_err, "ERROR", message, null);
    }

    @Override
    public void error(String format, Object... args)
    {
        error(String.format(format, args));
    }

    @Override
    public void error(Throwable error, String message)
    {
        write(_err, "ERROR", message, error);
    }

    @Override
    public void error(Throwable error, String format, Object... args)
    {
        error(error, String.format(format, args));
    }

    @Override
    public void info(String message)
    {
        write(_out, "INFO", message, null);
    }

    @Override
    public void info(String format, Object... args)
    {
        info(String.format(format, args));
    }

    private static void write(PrintStream stream, String level, String message, Throwable error)
    {
        // Locking on the stream keeps a message's line and its stack trace together when threads
        // log at once. This holds even when both streams are one object, as in FileLogger.
        synchronized (stream)
        {
            stream.println(Clock.now() + " " + level + " " + message);
            if (error != null)
            {
                error.printStackTrace(stream);
            }
            // Each message is flushed, so it is written out even when the stream does not flush by
            // itself.
            stream.flush();
        }
    }
}
