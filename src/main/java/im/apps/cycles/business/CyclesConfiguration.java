/*
 * Immutable set of directories, port and instance name shared by the server's parts. Its
 * constructor creates every directory it is given, so holders can assume those directories exist.
 * Testing.create builds one under a temporary directory that is deleted at test teardown, and
 * gives it a free port.
 */
package im.apps.cycles.business;

import im.common.io.Filename;
import im.common.io.Sockets;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

/**
 * Defines the configuration of a Cycles server.
 */
public class CyclesConfiguration
{
    public static class Testing
    {
        public static CyclesConfiguration create()
        {
            TemporaryDirectory directory = TemporaryDirectory.create();

            // The paths are passed uncreated; the constructor makes each directory.
            CyclesConfiguration result =
                    new CyclesConfiguration(
                            directory.slash("log"),
                            directory.slash("jobs"),
                            directory.slash("joblogs"),
                            directory.slash("projects"),
                            directory.slash("status"),
                            directory.slash("local"),
                            directory.slash("archive"),
                            Sockets.freePort(),
                            "test server"
                    );

            // The teardown removes the whole temporary tree once the test ends.
            TestBase.addTeardown(directory);
            return result;
        }
    }

    public final Filename archiveDir;
    public final Filename jobLogsDir;
    public final Filename jobsDir;
    public final Filename localDir;
    public final Filename logDir;
    public final String name;
    public final int port;
    public final Filename projectsDir;
    public final Filename projectStatusDir;

    /**
     * Parameter order differs from field order, and callers such as Cycles pass the directories
     * positionally, so a swap would silently exchange two locations.
     */
    public CyclesConfiguration(
            Filename logDir,
            Filename jobsDir,
            Filename jobLogsDir,
            Filename projectsDir,
            Filename projectStatusDir,
            Filename localDir,
            Filename archiveDir,
            int port,
            String name)
    {
        this.logDir = logDir.ensureDirectory();
        this.jobsDir = jobsDir.ensureDirectory();
        this.jobLogsDir = jobLogsDir.ensureDirectory();
        this.projectsDir = projectsDir.ensureDirectory();
        this.projectStatusDir = projectStatusDir.ensureDirectory();
        this.localDir = localDir.ensureDirectory();
        this.archiveDir = archiveDir.ensureDirectory();
        this.port = port;
        this.name = name;
    }
}
