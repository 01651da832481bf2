package im.apps.cycles.testing;

import im.apps.cycles.business.CyclesConfiguration;
import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.CyclesSystem;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.business.JobArchiver;
import im.apps.cycles.business.JobStarter;
import im.apps.cycles.business.ProjectWatcher;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.common.io.Filename;
import im.common.io.Sockets;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;
import im.common.threading.TimeOut;
import im.common.time.TimeSpan;

import java.util.List;

/**
 * A running Cycles system for tests, joined as Cycles.execute joins it, over a data directory laid out as Cycles
 * lays out its -data directory. Closing it closes its web server and its job starter.
 */
public class CyclesTestSystem extends CyclesSystem
{
    public static class Testing
    {
        /**
         * A system in a temporary directory; it and the directory are closed at teardown.
         */
        public static CyclesTestSystem create()
        {
            TemporaryDirectory directory = TemporaryDirectory.create();
            TestBase.addTeardown(directory);
            CyclesTestSystem system = createIn(directory.toString());
            TestBase.addTeardown(system);
            return system;
        }

        /**
         * A system over a directory that is kept with what it holds, so that projects can be put in its "project"
         * directory first, and a later system goes on from this one's data. The caller closes it.
         */
        public static CyclesTestSystem createIn(String directory)
        {
            Filename data = Filename.from(directory);
            CyclesConfiguration configuration = new CyclesConfiguration(
                    data.slash("log"),
                    data.slash("job"),
                    data.slash("joblog"),
                    data.slash("project"),
                    data.slash("status"),
                    data.slash("local"),
                    data.slash("archive"),
                    Sockets.freePort(),
                    "test system"
            );
            JobArchiver.runUsing(configuration.jobsDir, configuration.archiveDir);
            GlobalTime time = GlobalTime.create();
            ProjectList projects = ProjectList.open(time, configuration.projectsDir, configuration.projectStatusDir);
            JobsList jobs = JobsList.open(time, configuration.jobsDir);
            CyclesController controller = CyclesController.create(time, configuration);
            JobStarter starter = JobStarter.createWith(configuration, controller, projects, jobs);
            jobs.restartAnythingThatWasInProgress(starter);
            ProjectWatcher.watch(controller, projects);
            return new CyclesTestSystem(configuration, controller, projects, jobs, starter);
        }
    }

    private final JobStarter _starter;

    private CyclesTestSystem(CyclesConfiguration configuration, CyclesController controller, ProjectList projects, JobsList jobs, JobStarter starter)
    {
        super(configuration.port, configuration.name, controller, projects, jobs);
        _starter = starter;
    }

    /**
     * Returns once the jobs list holds that many entries and all of them are finished.
     */
    public void waitForJobs(int count)
    {
        TimeOut timeout = TimeOut.lasting(TimeSpan.fromSeconds(30), "waiting for " + count + " finished jobs");
        for (;;)
        {
            List<JobsList.Entry> entries = jobs().entries();
            if (entries.size() >= count && entries.stream().allMatch(entry -> entry.state == JobsList.Entry.State.finished))
            {
                return;
            }
            timeout.checkSlow();
        }
    }

    @Override
    public void close()
    {
        super.close();
        _starter.close();
    }
}
