/*
 * Command-line entry point of the Cycles server: OptionApplier fills the option fields from flags,
 * createTheConfiguration turns them into a CyclesConfiguration, and execute wires the running
 * parts together and blocks. createTheConfiguration resolves each directory from its flag or from
 * a subdirectory of the data root, creates it, and picks a port and an instance name. Any
 * exception there becomes a failed result, which execute returns unchanged. execute then sets up
 * logging, archives old jobs, opens the project and job lists, restarts interrupted jobs, starts
 * polling projects and serves the UI until the controller is stopped.
 */
package im.apps.cycles;

import im.apps.cycles.business.CyclesConfiguration;
import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.business.JobArchiver;
import im.apps.cycles.business.JobStarter;
import im.apps.cycles.business.ProjectWatcher;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.ui.CyclesServer;
import im.common.Ensure;
import im.common.Habitat;
import im.common.Log;
import im.common.Result;
import im.common.StringEx;
import im.common.ValueResult;
import im.common.applications.Application;
import im.common.applications.OptionApplier;
import im.common.applications.Optional;
import im.common.io.Filename;
import im.common.io.Sockets;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import javax.annotation.Nullable;

import org.junit.Test;

public class Cycles extends Application
{
    public static class Tests extends TestBase
    {
        private static String usage(String... args)
        {
            // OptionApplier.apply gives null once every flag applies, as testOptionsAndDefaults
            // asserts, and otherwise a result whose text names the problem and lists the usage;
            // this helper is only called with bad options.
            return OptionApplier.apply(args, new Cycles()).toString();
        }

        @Test
        public void testBadOptionsGiveUsage()
        {
            assertTrue(usage("-colour", "red").contains("unknown flag -colour"));
            assertTrue(usage("-port").contains("-port has no value"));
            String usage = usage("-port", "eighty");
            assertTrue(usage, usage.contains("-port takes a number"));
            // The usage text also lists flags this class inherits, such as -support, whose value
            // lands in configSupportEmail.
            assertTrue(usage, usage.contains("-support: who to notify on error"));
        }

        @Test
        public void testOptionsAndDefaults()
        {
            Cycles cycles = new Cycles();
            assertNull(OptionApplier.apply(new String[] { "-port", "8123", "-support", "me@here.example" }, cycles));
            assertEquals(8123, cycles.configPort);
            assertEquals("me@here.example", cycles.configSupportEmail);
            // Unset flags take their annotation defaults: data is "data" and name is empty, which
            // createTheConfiguration later turns into "cycles on" plus the machine name.
            assertEquals("data", cycles.configDataDirectory);
            assertEquals("", cycles.configName);
        }

        @Test
        public void testStatusesStayOutOfTheProjectDirectory()
        {
            TemporaryDirectory directory = TemporaryDirectory.create();
            addTeardown(directory);
            Cycles cycles = new Cycles();
            // Only -projectdir is moved here; the status directory has no flag of its own and
            // stays under the data root, so statuses never land among the project definition
            // files.
            OptionApplier.apply(new String[] { "-data", directory.toString(), "-projectdir", directory.slash("projects").toString() }, cycles);
            CyclesConfiguration configuration = cycles.createTheConfiguration().value();
            assertEquals(directory.slash("projects").toString(), configuration.projectsDir.toString());
            assertEquals(directory.slash("status").toString(), configuration.projectStatusDir.toString());
        }
    }

    public static void main(String[] args)
    {
        Application.start(new Cycles(), Ensure.notNull(args));
    }

    /**
     * The directory used for archiving jobs.
     */
    @Optional(flag = "archivedir", description = "the archive directory", defaultValue = "")
    @Nullable
    public String configArchiveDirectory;

    /**
     * The root directory for data files.  If any of localDir, projectsDir, logsDir or jobsDir are not
     * specified, they will be placed in a subdirectory of this.
     */
    @Optional(flag = "data", description = "where all output files should be stored", defaultValue = "data")
    @Nullable
    public String configDataDirectory;

    /**
     * The directory that job step logs are stored.
     */
    @Optional(flag = "jobslogdir", description = "the directory where job logs are stored", defaultValue = "")
    @Nullable
    public String configJobLogsDirectory;

    /**
     * The directory that job metadata is stored.
     */
    @Optional(flag = "jobsdir", description = "the directory where jobs are stored", defaultValue = "")
    @Nullable
    public String configJobsDirectory;

    /**
     * The directory for all project locals.
     */
    @Optional(flag = "localDir", description = "the root for local git repositories", defaultValue = "")
    @Nullable
    public String configLocalDirectory;

    /**
     * The directory that logs will be stored.
     */
    @Optional(flag = "logdir", description = "the directory where program logs are written ", defaultValue = "")
    @Nullable
    public String configLogDirectory;

    /**
     * The description or name for this instance
     */
    @Optional(flag = "name", description = "the instance name", defaultValue = "")
    @Nullable
    public String configName;

    /**
     * The port number for the UI to listen on
     */
    @Optional(flag = "port", description = "the port to listen on", defaultValue = "0")
    public int configPort;

    /**
     * The directory for all project definitions.
     */
    @Optional(flag = "projectdir", description = "the directory where project files are written ", defaultValue = "")
    @Nullable
    public String configProjectDirectory;

    private ValueResult<CyclesConfiguration> createTheConfiguration()
    {
        try
        {
            // The data root comes from the -data flag unless that is blank, in which case it is
            // data under the current directory; every other directory below defaults to a
            // subdirectory of this root.
            Filename data = Filename.ifBlank(configDataDirectory, Habitat.currentDirectory().slash("data"));
            System.out.println("data directory is " + data.fullPath());
            // Each directory is taken from its own flag when that is non-blank, otherwise from a
            // named subdirectory of the data root, and is created here; for example, with -data
            // /srv and no -jobsdir, jobs are kept in /srv/job.
            Filename log = Filename.ifBlank(configLogDirectory, data.slash("log")).ensureDirectory();
            Filename jobs = Filename.ifBlank(configJobsDirectory, data.slash("job")).ensureDirectory();
            Filename joblogs = Filename.ifBlank(configJobLogsDirectory, data.slash("joblog")).ensureDirectory();
            Filename local = Filename.ifBlank(configLocalDirectory, data.slash("local")).ensureDirectory();
            Filename projects = Filename.ifBlank(configProjectDirectory, data.slash("project")).ensureDirectory();
            // The status directory is always data/status, so relocating the project directory
            // cannot pull statuses in with it.
            Filename status = data.slash("status").ensureDirectory();
            Filename archive = Filename.ifBlank(configArchiveDirectory, data.slash("archive")).ensureDirectory();
            // A port of 0, the default, asks Sockets for a free port; any other value is used as
            // given, so -port 8123 listens on 8123.
            int port = (this.configPort == 0) ? Sockets.freePort() : this.configPort;
            // An unset or empty name becomes "cycles on " plus the machine name, so an instance on
            // host build1 is called "cycles on build1".
            String name = Ensure.notNull(StringEx.isNullOrEmpty(configName)
                    ? "cycles on " + Habitat.machineName()
                    : configName);

            // Arguments are positional and in a different order from the configuration's fields:
            // log, jobs, job logs, projects, status, local, archive, then port and name.
            CyclesConfiguration configuration = new CyclesConfiguration(
                    log,
                    jobs,
                    joblogs,
                    projects,
                    status,
                    local,
                    archive,
                    port,
                    name
            );

            return ValueResult.success(configuration);
        }
        catch (Exception theException)
        {
            // Any exception while resolving or creating directories, or while finding a port,
            // becomes a failed result carrying its message instead of escaping.
            return ValueResult.failure("invalid directories.. " + theException.getMessage());
        }
    }

    @Override
    public Result execute()
    {
        ValueResult<CyclesConfiguration> result = createTheConfiguration();
        // A configuration failure is returned before logging is set up or any component starts.
        if (result.failed())
        {
            return result;
        }

        CyclesConfiguration configuration = Ensure.notNull(result.value());
        // Under a debugger, logs go to the default sink; otherwise they go to the log directory,
        // followed by a record of the environment.
        if (Habitat.isUnderDebugger())
        {
            Log.toDefault();
        }
        else
        {
            Log.toDirectory(configuration.logDir);
            Habitat.logEnvironment();
        }

        Log.info("Cycles started");
        // Archiving runs on the jobs directory before JobsList opens it, so the list reads only
        // what the archiver leaves; the JobStarter test expects job 1 to be in the archive after a
        // restart.
        JobArchiver.runUsing(
                configuration.jobsDir,
                configuration.archiveDir
        );

        // One GlobalTime instance is shared by the project list, the job list and the controller.
        GlobalTime time = GlobalTime.create();
        ProjectList projects = ProjectList.open(time, configuration.projectsDir, configuration.projectStatusDir);
        JobsList jobs = JobsList.open(time, configuration.jobsDir);
        CyclesController controller = CyclesController.create(time, configuration);
        // The starter subscribes to the project list's dirty notifications when it is built, and
        // it must exist before interrupted jobs are restarted, since restarting hands them to it.
        JobStarter starter = JobStarter.createWith(configuration, controller, projects, jobs);
        jobs.restartAnythingThatWasInProgress(starter);

        // The watcher schedules its own first poll a second after creation and keeps rescheduling
        // itself, so the returned object is not kept.
        ProjectWatcher.watch(controller, projects);

        // The server runs until the controller is stopped; try-with-resources then closes it
        // before execute reports success.
        try (CyclesServer server = CyclesServer.start(configuration.port, configuration.name, controller, projects, jobs))
        {
            controller.waitForFinish();
        }

        return Result.success();
    }
}
