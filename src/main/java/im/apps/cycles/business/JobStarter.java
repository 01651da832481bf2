/*
 * Turns dirty-project notifications from the ProjectList into build jobs. A trunk notification
 * records the branch status as Unknown at the notified ref, adds a JobsList entry, opens a log
 * file named after the entry id and runs a TrunkWorkItem on a JobManager. The work item reports
 * back through a JobUpdater, which starts and finishes the entry and records Succeeded or Failed
 * at the same ref. restart finishes an interrupted entry and marks its project dirty again, so the
 * same path builds it anew. close ends the subscription and shuts the job manager down.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectDirtyNotification;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.jobs.TrunkWorkItem;
import im.apps.cycles.jobs.WorkItem;
import im.apps.cycles.jobs.WorkItemLog;
import im.apps.cycles.testing.CyclesTestSystem;
import im.common.Disposable;
import im.common.Log;
import im.common.ProgramError;
import im.common.Threads;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.jobs.Job;
import im.common.jobs.JobManager;
import im.common.rx.DeferredDisposer;
import im.common.rx.ObserverBase;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import java.util.List;

import org.junit.Test;

/**
 * This is used to launch new jobs based on projects that need to be rebuilt.
 */
public class JobStarter implements Disposable
{
    public static class Tests extends TestBase
    {
        @Test
        public void testInterruptedJobIsBuiltAgain()
        {
            Git.TestRemote remote = Git.TestRemote.create();
            String head = remote.commit("a.txt", "one");
            TemporaryDirectory directory = TemporaryDirectory.create();
            addTeardown(directory);
            Project project = Project.Testing.write(directory.slash("project"), "hello", remote.url, "cat a.txt");
            try (CyclesTestSystem first = CyclesSystem.Testing.createIn(directory.toString()))
            {
                first.waitForJobs(1);
            }
            // A stop while job 2 ran left its entry running.
            JobsList stopped = JobsList.open(GlobalTime.create(), directory.slash("job"));
            stopped.start(stopped.add(project.displayName));

            try (CyclesTestSystem second = CyclesSystem.Testing.createIn(directory.toString()))
            {
                second.waitForJobs(2);
                // The first poll finds the trunk at its recorded ref, so it adds no job.
                Threads.sleep(2000);
                List<JobsList.Entry> entries = second.jobs().entries();
                assertEquals(2, entries.size());
                // The interrupted entry keeps id 2 and its rebuild gets id 3, while job 1 has been
                // archived out of the list.
                assertEquals(3, entries.get(1).id);
                assertTrue(directory.slash("archive").slash("1.json").exists());
                ProjectBranchStatus status = ProjectList.open(GlobalTime.create(), directory.slash("project"), directory.slash("status"))
                        .getBranchStatus(project, "master");
                assertEquals(head, status.commitRef);
                assertEquals(ProjectBranchStatus.Status.Succeeded, status.status);
            }
        }
    }

    public static JobStarter createWith(
            CyclesConfiguration config,
            CyclesController controller,
            ProjectList projectList,
            JobsList jobs)
    {
        return new JobStarter(
                config.jobLogsDir,
                config.localDir,
                controller,
                projectList,
                jobs
        );
    }

    private final CyclesController _controller;
    private final JobsList _jobList;
    private final Filename _jobLogDir;
    private final JobManager<Job> _jobManager;
    private final Filename _localDir;
    private final ProjectList _projectList;
    private final DeferredDisposer _projectSubscription = DeferredDisposer.create();

    private JobStarter(
            Filename jobLogDir,
            Filename localDir,
            CyclesController controller,
            ProjectList projectList,
            JobsList jobList)
    {
        _controller = controller;
        _jobLogDir = jobLogDir;
        _localDir = localDir.ensureDirectory();
        _projectList = projectList;
        _jobList = jobList;
        // The job manager is started here and shut down only by close.
        _jobManager = JobManager.start(5);

        // The subscription is held so that close can end it; from then on each dirty notification
        // starts a build.
        _projectSubscription.setTo(
                projectList
                    .dirtyProjects()
                    .subscribe(new ObserverBase<ProjectDirtyNotification>()
                    {
                        @Override
                        public void onNext(ProjectDirtyNotification projectDirty)
                        {
                            // Trunk and shadow notifications take separate paths; a shadow one
                            // only logs an error and starts no job.
                            if (projectDirty.isTrunk)
                            {
                                JobStarter.this.buildProjectTrunk(projectDirty);
                            }
                            else
                            {
                                JobStarter.this.buildProjectShadow(projectDirty);
                            }
                        }
                    })
        );
    }

    private void buildProjectShadow(ProjectDirtyNotification projectDirty)
    {
        Log.error("Shadow building is not currently supported!");
    }

    private void buildProjectTrunk(ProjectDirtyNotification projectDirty)
    {
        Project project = projectDirty.project;
        // Recording the ref as Unknown before the job starts means a stop mid-build still leaves a
        // status whose ref restart can rebuild.
        _projectList.setBranchStatus(
                project,
                project.trunk.branch,
                projectDirty.gitRef,
                ProjectBranchStatus.Status.Unknown
        );

        // Each entry gets a new id and the log file is named after it, so job 7 writes 7.html in
        // the job log directory, the page the UI links as joblog/7.html.
        JobsList.Entry jobListEntry = _jobList.add(project.displayName);
        WorkItemLog log = WorkItemLog.create(_jobLogDir.slash(jobListEntry.id + ".html"));
        // The local clone lives at localDir/project.id, the same place Repositories uses, so it
        // normally exists already from the watcher's poll.
        Git git = openOrCreateGit(_localDir.slash(project.id));

        WorkItem.JobUpdater jobUpdater = new WorkItem.JobUpdater()
        {
            public void finish(boolean success)
            {
                // Finishing the entry and recording the outcome at the notified ref lets the next
                // poll treat that ref as built, whether the build succeeded or failed.
                _jobList.finish(jobListEntry);
                _projectList.setBranchStatus(
                        project,
                        project.trunk.branch,
                        projectDirty.gitRef,
                        (success ? ProjectBranchStatus.Status.Succeeded : ProjectBranchStatus.Status.Failed)
                );
            }

            public void start()
            {
                _jobList.start(jobListEntry);
            }

            public void startStep(String label)
            {
            }
        };

        TrunkWorkItem workItem = new TrunkWorkItem(
                log,
                git,
                project,
                jobUpdater
        );

        workItem.startOn(_jobManager);
    }

    public void close()
    {
        _projectSubscription.close();
        _jobManager.shutdown();
    }

    /**
     * Finishes an entry that a stop interrupted, and builds its project's trunk again at the ref recorded for it. An
     * entry whose project is gone, or has no recorded ref, is only finished.
     */
    public void restart(JobsList.Entry entry)
    {
        // The entry is finished first, so it never stays running, even when no rebuild follows.
        _jobList.finish(entry);
        for (Project project : _projectList.allProjects())
        {
            // Projects are matched by display name, the only link an entry keeps; every project
            // sharing that name is marked again.
            if (!project.displayName.equals(entry.displayName))
            {
                continue;
            }
            ProjectBranchStatus status = _projectList.getBranchStatus(project, project.trunk.branch);
            if (status != null)
            {
                Log.info("Building " + project + " again after job " + entry.id + " was interrupted");
                // Marking the trunk dirty at the recorded ref sends it through the same
                // subscription a poll would use and creates a new entry; in the test, interrupted
                // job 2 leads to job 3 at the trunk head.
                _projectList.markDirtyTrunk(project, status.commitRef);
            }
        }
    }

    /**
     * Opens the repository when its directory exists; otherwise it makes the directory and then
     * throws, so a build for a project whose clone does not exist yet fails here.
     */
    private Git openOrCreateGit(Filename localRepositoryDir)
    {
        if (localRepositoryDir.exists())
        {
            return Git.open(localRepositoryDir.ensureDirectory());
        }

        if (!localRepositoryDir.mkdir())
        {
            throw ProgramError.withMessage("Unable to create directory " + localRepositoryDir);
        }

        throw ProgramError.withMessage("Automatic initialization of local git repository is not supported yet");
    }
}
