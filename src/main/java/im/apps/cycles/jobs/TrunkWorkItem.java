/*
 * Runs one build of a project's trunk as a job. Every command and its output go to a WorkItemLog,
 * and start, each step and the outcome go to a JobUpdater. Git runs through the Git handle of the
 * project's local repository, and the steps run as processes in that repository's directory. Any
 * throw during fetch, checkout or the steps is caught and logged, and it turns into a failed
 * outcome. Once start has returned, the finally block reports the outcome to both the log and the
 * updater.
 */
package im.apps.cycles.jobs;

import im.apps.cycles.business.CyclesController;
import im.apps.cycles.data.Project;
import im.common.Log;
import im.common.StringEx;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.testing.TestBase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Builds the head of a project's trunk: fetches origin, checks the trunk branch out in the local repository, then
 * runs each build step there until one fails.
 */
public class TrunkWorkItem extends WorkItem
{
    public static class Tests extends TestBase
    {
        /**
         * Builds the project's trunk in a new local repository; returns the outcome, e.g. "[false]", then the log.
         */
        private static String build(String remoteUrl, String... steps)
        {
            // This updater only records the outcome. The list's toString, such as "[false]", leads
            // the returned text.
            CyclesController controller = CyclesController.Testing.create();
            Project project = Project.Testing.write(controller.configuration().projectsDir, "hello", remoteUrl, steps);
            Filename logFile = controller.configuration().jobLogsDir.slash("1.html");
            List<Boolean> outcome = new ArrayList<>();
            new TrunkWorkItem(WorkItemLog.create(logFile), controller.repositories().getOrCreate(project), project, new JobUpdater()
            {
                public void finish(boolean success)
                {
                    outcome.add(success);
                }

                public void start()
                {
                }

                public void startStep(String label)
                {
                }
            }).run();
            return outcome + logFile.read();
        }

        @Test
        public void testFailingStepEndsTheBuild()
        {
            Git.TestRemote remote = Git.TestRemote.create();
            remote.commit("a.txt", "one");
            // "false" exits with status 1, so the build stops there and "touch never" is never
            // logged as a step.
            String log = build(remote.url, "false", "touch never");
            assertTrue(log, log.startsWith("[false]"));
            assertTrue(log, log.contains("exit status 1"));
            assertFalse(log, log.contains("touch never"));
        }

        @Test
        public void testGitErrorFailsTheBuild()
        {
            // No repository lies behind this path, yet the job must still finish as failed and
            // carry git's error text in its log.
            String log = build("/nowhere/remote.git", "true");
            assertTrue(log, log.startsWith("[false]"));
            assertTrue(log, log.contains("does not appear to be a git repository"));
        }
    }

    private final Git _git;
    private final WorkItemLog _log;
    private final Project _project;
    private final JobUpdater _updater;

    public TrunkWorkItem(WorkItemLog log, Git git, Project project, JobUpdater updater)
    {
        // The project id serves as the job id.
        super(project.id);
        _log = log;
        _git = git;
        _project = project;
        _updater = updater;
    }

    private void git(String... args)
    {
        // The command is logged before it runs, so the log names it even when running it throws.
        _log.step("git " + String.join(" ", args));
        _log.output(_git.run(args));
    }

    /**
     * The job finishes in every case, also when git or a step throws, so that its entry and its slot end.
     */
    @Override
    public void run()
    {
        _updater.start();
        // Starts as false, so any throw before runSteps returns reports failure.
        boolean success = false;
        try
        {
            String branch = _project.trunk.branch;
            git("fetch", "origin");
            // -B creates the local branch or resets it to the fetched head, and --force drops
            // changes in the working tree, so each build starts from origin's commit.
            git("checkout", "--force", "-B", branch, "origin/" + branch);
            success = runSteps();
        }
        catch (Throwable theException)
        {
            Log.error(theException, "Building " + _project + " failed");
            // valueOf turns a null message into "null" rather than failing again inside the catch.
            _log.output(String.valueOf(theException.getMessage()));
        }
        finally
        {
            // The log gets its verdict before the updater hears the outcome.
            _log.finish(success);
            _updater.finish(success);
        }
    }

    /**
     * False as soon as a step exits with a status other than 0; the steps after it don't run.
     */
    private boolean runSteps() throws IOException, InterruptedException
    {
        for (String step : _project.steps)
        {
            _updater.startStep(step);
            _log.step(step);
            // Stderr is merged into stdout, and the output is read to its end before waitFor. This
            // way the process can't block on a full pipe, and both streams land in the log as one
            // block.
            Process process = new ProcessBuilder(StringEx.parseCommandLine(step))
                    .directory(_git.directory().file())
                    .redirectErrorStream(true)
                    .start();
            _log.output(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            int status = process.waitFor();
            // Logged for every step, a status of 0 included.
            _log.output("exit status " + status);
            if (status != 0)
            {
                return false;
            }
        }
        // Reached when every step exited with 0, and at once when the project has no steps.
        return true;
    }

    @Override
    public String toString()
    {
        return "trunk of " + _project;
    }
}
