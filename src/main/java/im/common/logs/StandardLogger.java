/*
 * Provides one shared logger built on the process's standard output and error streams.
 */
package im.common.logs;

import im.common.Ensure;

public class StandardLogger extends PrintStreamLogger
{

    public static StandardLogger instance = new StandardLogger();

    private StandardLogger()
    {
        super(Ensure.notNull(System.out), Ensure.notNull(System.err));
    }
}
