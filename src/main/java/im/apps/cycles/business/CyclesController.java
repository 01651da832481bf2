/*
 * Holds the state shared across the server: its configuration, the GlobalTime, a Repositories
 * rooted at the local directory, and a stop flag guarded by one lock. stop sets the flag and wakes
 * the thread blocked in waitForFinish. Cycles.execute uses that wait to keep the UI server open
 * until a stop.
 */
package im.apps.cycles.business;

import im.common.ProgramError;

public class CyclesController
{
    public static class Testing
    {
        public static CyclesController create()
        {
            return CyclesController.create();
        }
    }

    /**
     * The no-argument form builds a controller over a fresh temporary test configuration.
     */
    public static CyclesController create()
    {
        return new CyclesController(
                GlobalTime.create(),
                CyclesConfiguration.Testing.create()
        );
    }

    public static CyclesController create(GlobalTime time, CyclesConfiguration configuration)
    {
        return new CyclesController(time, configuration);
    }

    private final CyclesConfiguration _configuration;
    private boolean _isStopped = false;
    private final Object _lockObject = new Object();
    private final Repositories _repositories;
    private final GlobalTime _time;

    public CyclesController(GlobalTime time, CyclesConfiguration configuration)
    {
        _time = time;
        _configuration = configuration;
        _repositories = Repositories.create(configuration.localDir);
    }

    public CyclesConfiguration configuration()
    {
        return _configuration;
    }

    public boolean isNotStopped()
    {
        synchronized (_lockObject)
        {
            return !_isStopped;
        }
    }

    public Repositories repositories()
    {
        return _repositories;
    }

    public void stop()
    {
        synchronized (_lockObject)
        {
            _isStopped = true;
            _lockObject.notify();
        }
    }

    public GlobalTime time()
    {
        return _time;
    }

    public void waitForFinish()
    {
        while (true)
        {
            // The flag is rechecked under the lock on each wake, so a stop made before waiting
            // begins, or a spurious wakeup, is handled; an interrupt becomes a ProgramError.
            synchronized (_lockObject)
            {
                if (_isStopped)
                {
                    break;
                }

                try
                {
                    _lockObject.wait();
                }
                catch (Exception theException)
                {
                    throw ProgramError.insteadOf(theException);
                }
            }
        }
    }
}
