/*
 * Polls the remote repository of every project and marks branches dirty on the ProjectList when
 * they need building. watch creates a watcher whose Poller runs first after one second. The Poller
 * then reschedules itself on the shared thread pool sixty seconds after each run, even when that
 * run threw. Each run fetches the remote references through the controller's Repositories, checks
 * the trunk and then each shadow against its recorded branch status, and marks the branch dirty at
 * the new ref.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectDirtyNotification;
import im.apps.cycles.data.ProjectList;
import im.common.Ensure;
import im.common.Errors;
import im.common.Log;
import im.common.Result;
import im.common.ThreadPool;
import im.common.ValueResult;
import im.common.functions.Actions;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.json.Json;
import im.common.rx.ObserverBase;
import im.common.testing.TestBase;
import im.common.threading.TimeOut;
import im.common.time.TimeSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ProjectWatcher
{
    public static class Tests extends TestBase
    {
        @Test
        public void testMovedBranchesAreMarkedDirty()
        {
            Git.TestRemote remote = Git.TestRemote.create();
            String first = remote.commit("a.txt", "one");
            remote.branch("feature");
            CyclesController controller = CyclesController.Testing.create();
            Filename projectsDir = controller.configuration().projectsDir;
            ProjectList projects = ProjectList.open(GlobalTime.create(), projectsDir, controller.configuration().projectStatusDir);
            // The project is written once, then rewritten with a shadow on the feature branch, so
            // that both branches are polled.
            Project project = Project.Testing.write(projectsDir, "hello", remote.url);
            Project.Shadow shadow = new Project.Shadow();
            shadow.branch = "feature";
            project.shadows.add(shadow);
            projectsDir.slash("hello.json").write(Json.encode(project));
            List<String> dirty = Collections.synchronizedList(new ArrayList<>());
            projects.dirtyProjects().subscribe(new ObserverBase<ProjectDirtyNotification>()
            {
                @Override
                public void onNext(ProjectDirtyNotification notification)
                {
                    dirty.add((notification.isTrunk ? "trunk " : "shadow ") + notification.branch + " " + notification.gitRef);
                }
            });

            // The first poll, a second after the watcher starts, finds no recorded status.
            Poller poller = ProjectWatcher.watch(controller, projects).new Poller();
            TimeOut timeout = TimeOut.lasting(TimeSpan.fromSeconds(20), "waiting for the first poll");
            while (dirty.size() < 2)
            {
                timeout.checkSlow();
            }
            assertEquals(List.of("trunk master " + first, "shadow feature " + first), dirty);

            // A trunk at its recorded ref is not built again; a shadow, which has no status, always is.
            dirty.clear();
            projects.setBranchStatus(project, "master", first, ProjectBranchStatus.Status.Succeeded);
            // runUnsafe on this extra, unscheduled poller polls synchronously, while the watcher's
            // own poller next runs a minute later.
            poller.runUnsafe();
            assertEquals(List.of("shadow feature " + first), dirty);

            dirty.clear();
            String second = remote.commit("b.txt", "two");
            poller.runUnsafe();
            // After a new commit the trunk's ref differs from the recorded one, so the trunk is
            // marked dirty at the new commit.
            assertEquals(List.of("trunk master " + second, "shadow feature " + first), dirty);
        }
    }

    public static ProjectWatcher watch(
            CyclesController controller,
            ProjectList projectList)
    {
        return new ProjectWatcher(controller, projectList);
    }

    /**
     * Delay between the end of one poll and the start of the next.
     */
    private static final TimeSpan pollingDelay = TimeSpan.fromSeconds(60.0);

    private final CyclesController _controller;
    private final ProjectList _projectList;

    private ProjectWatcher(
            CyclesController controller,
            ProjectList projectList)
    {
        _controller = controller;
        _projectList = projectList;
        // The watcher keeps no reference to its poller; after this call the poll chain lives only
        // in the thread pool's schedule.
        new Poller().scheduleAfter(TimeSpan.fromSeconds(1.0));
    }    

    public class Poller implements Runnable
    {
        /**
         * Decides whether a branch needs a build, returning the ref to build on success. A branch
         * missing from the remote references, or one whose recorded status is at the same ref,
         * gives a logged failure; no recorded status, or a different ref, gives success. For
         * example, recorded abc with remote abc is skipped, while remote def returns def.
         */
        private ValueResult<String> checkBranch(Project project, Project.Branch branch, Map<String, String> branchReferences)
        {
            String ref = branchReferences.get(branch.branch);
            if (ref == null)
            {
                return Result.failureWithLog(
                        "Project " + project +
                                " branch " + branch.branch + " has no remote gif reference");
            }

            Log.info(
                    "Project " + project +
                            " branch " + branch.branch + " is at ref " + ref);

            // Status is looked up by branch name, so a shadow is judged by its own branch's
            // status, not the trunk's.
            ProjectBranchStatus status = _projectList.getBranchStatus(project, branch.branch);
            if (status == null)
            {
                Log.info("Project " + project + " has no recorded status, so building it");
                return Result.success(ref);
            }

            Log.info(
                    "Project " + project +
                            " branch " + branch.branch + " was last built at ref " + status.commitRef
            );

            // Only the ref is compared, not the outcome, so a failed build is not retried until
            // the branch moves.
            if (status.commitRef.equals(ref))
            {
                return Result.failureWithLog("Project " + project + " trunk is up to date (" + ref + ")");
            }

            Log.info("Project " + project + " trunk is out of date (" + status.commitRef + "; " + ref + ")");
            return Result.success(ref);
        }

        @Override
        public void run()
        {
            try
            {
                runUnsafe();
            }
            catch (Throwable throwable)
            {
                // Errors are logged and swallowed so that the next poll is still scheduled.
                Errors.handleSilently(throwable, "Exception in polling loop");
            }

            scheduleAfter(pollingDelay);
        }

        public void runUnsafe()
        {
            _projectList.allProjects().forEach(new Actions.Action1<Project>()
            {
                @Override
                public void run(Project project)
                {
                    // The local repository is created with the project's remote settings on first
                    // use, or checked against them later; a mismatch throws, which ends this run
                    // for the remaining projects.
                    Git git = _controller.repositories().getOrCreate(project);
                    Map<String, String> heads = git.remoteReferences();

                    // The trunk is checked before the shadows, so its notification comes first, as
                    // the test's expected order shows.
                    ValueResult<String> check = checkBranch(project, project.trunk, heads);
                    if (check.wasSuccessful())
                    {
                        _projectList.markDirtyTrunk(project, check.value());
                    }

                    for (Project.Shadow shadowEntry : project.shadows)
                    {
                        Project.Shadow shadow = Ensure.notNull(shadowEntry);
                        ValueResult<String> shadowCheck = checkBranch(project, shadow, heads);
                        if (shadowCheck.wasSuccessful())
                        {
                            _projectList.markDirtyShadow(project, shadow.branch, shadowCheck.value());
                        }
                    }
                }
            });
        }

        public void scheduleAfter(TimeSpan timeSpan)
        {
            // Scheduling this same Runnable keeps one poller object for the whole chain of runs.
            ThreadPool.executor().schedule(this,
                    timeSpan.totalMilliseconds(),
                    TimeUnit.MILLISECONDS
            );
        }
    }
}
