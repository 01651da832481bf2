package im.common.jobs;

/** Whether a new job may run beside one that is running. */
public interface JobCompatibility<T>
{
    boolean isCompatible(T jobNew, T jobRunning);
}
