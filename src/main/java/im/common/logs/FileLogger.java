/*
 * Opens the application's log file in the given directory for appending, creating the directory
 * first. The one stream then takes both information and errors.
 */
package im.common.logs;

import im.common.Habitat;
import im.common.ProgramError;
import im.common.io.Filename;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Appends every message to one log file in a directory, named after the application.
 */
public class FileLogger extends PrintStreamLogger
{
    public static FileLogger create(Filename directory)
    {
        Filename file = directory.ensureDirectory().slash(Habitat.applicationName() + ".log");
        try
        {
            // The first true appends instead of truncating and the second flushes on each println.
            // A failure to open the file or an unknown encoding arrives here as an IOException.
            return new FileLogger(new PrintStream(new FileOutputStream(file.file(), true), true, "UTF-8"));
        }
        catch (IOException theException)
        {
            throw ProgramError.insteadOf(theException);
        }
    }

    private FileLogger(PrintStream stream)
    {
        super(stream, stream);
    }
}
