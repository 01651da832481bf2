package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.testing.CyclesTestSystem;
import im.apps.cycles.ui.CyclesServer;
import im.common.Disposable;
import im.common.Ensure;
import im.common.Threads;
import im.common.threading.TimeOut;
import im.common.time.TimeSpan;

import java.net.URL;

/**
 * Wraps a running web server around a controller and jobs list. close shuts down only the web
 * server.
 */
public class CyclesSystem implements Disposable
{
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
        run(TimeSpan.forever);
    }

    /**
     * Polls the controller once a second. A stop or the timeout check is therefore noticed up to
     * about a second late.
     */
    public void run(TimeSpan maxTime)
    {
        TimeOut timeout = TimeOut.lasting(maxTime, "running too long");

        while (_controller.isNotStopped())
        {
            timeout.check();
            Threads.sleep(1000);
        }
    }

    public final URL url(String path)
    {
        return _webServer.url(path);
    }
}
