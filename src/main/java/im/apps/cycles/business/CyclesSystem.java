/*
 * Runs a Cycles web server over a controller, project list and job list supplied by a subclass,
 * starting the server in the constructor and closing it in close. run blocks the caller, checking
 * once a second whether the controller has been stopped, and fails through TimeOut once the given
 * time has passed. Testing builds CyclesTestSystem instances, optionally rooted in a given
 * directory.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.testing.CyclesTestSystem;
import im.apps.cycles.ui.CyclesServer;
import im.common.Disposable;
import im.common.Ensure;
import im.common.Threads;
import im.common.git.Git;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;
import im.common.threading.TimeOut;
import im.common.time.TimeSpan;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CyclesSystem implements Disposable
{
    public static class Tests extends TestBase
    {
        /**
         * Reads a whole page from the running server as UTF-8 text.
         */
        private static String read(URL url) throws IOException
        {
            try (InputStream in = url.openStream())
            {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        @Test
        public void testTrunkBuiltShownAndStopped() throws IOException
        {
            Git.TestRemote remote = Git.TestRemote.create();
            String head = remote.commit("a.txt", "hello from the trunk");
            TemporaryDirectory directory = TemporaryDirectory.create();
            addTeardown(directory);
            // The project runs two commands on its trunk, one printing a.txt and one printing 42,
            // and the job log page must show each in its own pre block.
            Project.Testing.write(directory.slash("project"), "hello", remote.url, "cat a.txt", "expr 6 * 7");
            CyclesTestSystem system = Testing.createIn(directory.toString());
            addTeardown(system);
            system.waitForJobs(1);

            String page = read(system.url(""));
            assertTrue(page, page.contains("<td>Succeeded</td><td>" + head + "</td>"));
            assertTrue(page, page.contains("<a href=\"joblog/1.html\">1</a></td><td>Project hello</td><td>finished</td>"));
            String log = read(system.url("joblog/1.html"));
            assertTrue(log, log.contains("<pre>hello from the trunk</pre>"));
            assertTrue(log, log.contains("<pre>42\n</pre>"));

            // Fetching the stop page is expected to stop the controller, so run returns within ten
            // seconds instead of failing on its time out.
            read(system.url("stop"));
            system.run(TimeSpan.fromSeconds(10));
        }
    }

    public static class Testing
    {
        public static CyclesTestSystem create()
        {
            return Ensure.notNull(CyclesTestSystem.Testing.create());
        }

        public static CyclesTestSystem createIn(String directory)
        {
            return Ensure.notNull(CyclesTestSystem.Testing.createIn(directory));
        }
    }

    private final CyclesController _controller;
    private final JobsList _jobs;
    private final Object _lockObject = new Object();
    private final CyclesServer _webServer;

    /**
     * The server starts listening as soon as the object is built; the subclass supplies parts that
     * are already open.
     */
    protected CyclesSystem(int port, String name, CyclesController controller, ProjectList projects, JobsList jobs)
    {
        _controller = controller;
        _jobs = jobs;
        _webServer = CyclesServer.start(port, name, controller, projects, jobs);
    }

    @Override
    public void close()
    {
        _webServer.close();
    }

    public JobsList jobs()
    {
        return _jobs;
    }

    public void run()
    {
        // With no limit, run returns only once the controller stops.
        run(TimeSpan.forever);
    }

    public void run(TimeSpan maxTime)
    {
        TimeOut timeout = TimeOut.lasting(maxTime, "running too long");

        while (_controller.isNotStopped())
        {
            timeout.check();
            // A stop is noticed up to a second late, because the flag is only polled between
            // sleeps.
            Threads.sleep(1000);
        }
    }

    public final URL url(String path)
    {
        return _webServer.url(path);
    }
}
