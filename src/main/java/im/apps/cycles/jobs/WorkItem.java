package im.apps.cycles.jobs;

import im.common.jobs.Job;
import im.common.jobs.JobManager;

/**
 * A job of Cycles, which tells a JobUpdater how it goes.
 */
public abstract class WorkItem implements Job
{
    public interface JobUpdater
    {
        void finish(boolean success);

        void start();

        void startStep(String label);
    }

    private final String _id;

    protected WorkItem(String id)
    {
        _id = id;
    }

    @Override
    public String id()
    {
        return _id;
    }

    /**
     * All work items have the same priority, so they start in the order they were submitted.
     */
    @Override
    public int priority()
    {
        return 0;
    }

    public void startOn(JobManager<Job> jobManager)
    {
        jobManager.submit(this);
    }
}
