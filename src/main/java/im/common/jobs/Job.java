package im.common.jobs;

/** A piece of work that a {@link JobManager} runs. */
public interface Job
{
    String id();

    /** Higher priorities start first. */
    int priority();

    void run();
}
