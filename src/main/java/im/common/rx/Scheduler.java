/*
 * Decides where and when an action runs, with three shared instances: on the caller's thread, on a
 * new thread, or on the shared thread pool. Each one implements both an immediate and a delayed
 * form of schedule. isImmediate is true only for the caller-thread variant, so callers can tell
 * whether schedule returns only after the action has run.
 */
package im.common.rx;

import im.common.RunnableProtected;
import im.common.ThreadPool;
import im.common.Threads;
import im.common.functions.Actions.Action;
import im.common.time.TimeSpan;

import java.util.concurrent.TimeUnit;

public abstract class Scheduler
{

    private static class ImmediateScheduler extends Scheduler
    {

        protected ImmediateScheduler()
        {
            super(true);
        }

        @Override
        public void schedule(Action action)
        {
            action.run();
        }

        @Override
        public void schedule(final Action action, final TimeSpan delay)
        {
            // The delayed form blocks the caller for the whole delay and then runs the action on
            // the same thread.
            Threads.sleep(delay);
            action.run();
        }

    }

    private static class NewThreadScheduler extends Scheduler
    {

        protected NewThreadScheduler()
        {
            super(false);
        }

        @Override
        public void schedule(Action action)
        {
            // Every call starts a separate thread, with no reuse and no limit on how many exist.
            new Thread(action).start();
        }

        @Override
        public void schedule(final Action action, final TimeSpan delay)
        {
            new Thread()
            {

                @Override
                public void run()
                {
                    Threads.sleep(delay);
                    action.run();
                }
            }.start();
        }

    }

    private static class ThreadPoolScheduler extends Scheduler
    {

        protected ThreadPoolScheduler()
        {
            super(false);
        }

        @Override
        public void schedule(final Action action)
        {
            // The action is wrapped by RunnableProtected before it reaches the pool.
            ThreadPool.executor().submit(RunnableProtected.insteadOf(action));
        }

        @Override
        public void schedule(final Action action, final TimeSpan delay)
        {
            // The delay is handed to the pool in milliseconds instead of being slept through on
            // the caller's thread.
            ThreadPool.executor().schedule(RunnableProtected.insteadOf(action), delay.totalMilliseconds(), TimeUnit.MILLISECONDS);
        }

    }

    /**
     * Executes the action synchronously on the current thread
     */
    public static final Scheduler immediate = new ImmediateScheduler();

    /**
     * Executes the action in a new thread
     */
    public static final Scheduler newThread = new NewThreadScheduler();

    /**
     * Executes the action in a thread in the thread pool
     */
    public static final Scheduler threadPool = new ThreadPoolScheduler();

    /**
     * Set to true only by ImmediateScheduler.
     */
    public final boolean          isImmediate;

    protected Scheduler(boolean isImmediate)
    {
        this.isImmediate = isImmediate;
    }

    public abstract void schedule(final Action action);

    public abstract void schedule(final Action action, final TimeSpan delay);

}
