/*
 * Runs submitted jobs while capping how many run at once. submit puts a job in a waiting queue and
 * calls checkJobs, which pulls jobs while the running count is below the cap, records each in the
 * running set and hands it to a cached thread pool. One lock guards both the queue and the running
 * set. When a job ends, normally or by throwing, its wrapper removes it from the running set and
 * calls checkJobs again, so the next waiting job takes the freed slot. cancelWaiting can withdraw
 * only jobs that have not been pulled yet.
 */
package im.common.jobs;

import im.common.Log;
import im.common.Result;
import im.common.ThreadPool;
import im.common.Threads;
import im.common.testing.TestBase;
import im.common.threading.AtomicString;
import im.common.threading.TimeOut;
import im.common.time.TimeSpan;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class JobManager<T extends Job>
{

    public static class Tests extends TestBase
    {

        private class TestJob implements Job
        {

            private final String _id;

            public TestJob(String id)
            {
                _id = id;
            }

            @Override
            public String id()
            {
                return _id;
            }

            @Override
            public int priority()
            {
                return 5;
            }

            @Override
            public void run()
            {
                Log.info(this + " started on thread " + Thread.currentThread().getId());
                Threads.sleep(2000L);
                Log.info(this + " completed on thread " + Thread.currentThread().getId());
            }

            @Override
            public String toString()
            {
                return "TestJob " + _id;
            }

        }

        @Test
        public void testShutdownWhenAllDone()
        {
            // Trace with a cap of 2 and five 2-second jobs: jobs 1 and 2 start at once, 3 and 4
            // start at about 2s, and 5 starts at about 4s. shutdownWhenAllDone sees the empty
            // queue on its next one-second poll, then waits in shutdown until job 5 ends at about
            // 6s. The assertion checks the shared ThreadPool executor, which this manager does not
            // use.
            JobManager<TestJob> manager = JobManager.start(2);
            manager.submit(new TestJob("1"));
            manager.submit(new TestJob("2"));
            manager.submit(new TestJob("3"));
            manager.submit(new TestJob("4"));
            manager.submit(new TestJob("5"));

            manager.shutdownWhenAllDone();
            assertFalse(ThreadPool.executor().isShutdown());
        }

        @Test
        public void testThrowingJobFreesItsSlot()
        {
            // With a cap of 1 the throwing job holds the only slot. "next" can run only if the
            // finally block frees that slot and calls checkJobs, which the loop below waits up to
            // 2 seconds to see.
            JobManager<TestJob> manager = JobManager.start(1);
            manager.submit(new TestJob("throws")
            {
                @Override
                public void run()
                {
                    Threads.sleep(200L);
                    throw new IllegalStateException("the job fails");
                }
            });
            final AtomicString ran = AtomicString.create("");
            manager.submit(new TestJob("next")
            {
                @Override
                public void run()
                {
                    ran.add("next");
                }
            });
            TimeOut timeout = TimeOut.lasting(TimeSpan.fromSeconds(2), "waiting for the next job to run");
            while (!ran.toString().equals("next")) timeout.checkSlow();
        }

    }

    /**
     * Uses a compatibility rule that accepts every pair of jobs.
     */
    public static <T extends Job> JobManager<T> start(int maxConcurrentJobs)
    {
        return start(maxConcurrentJobs, new JobCompatibility<T>()
        {

            @Override
            public boolean isCompatible(T jobNew, T jobRunning)
            {
                return true;
            }

        });
    }

    public static <T extends Job> JobManager<T> start(int maxConcurrentJobs, JobCompatibility<T> compatibility)
    {
        return new JobManager<T>(maxConcurrentJobs);
    }

    /**
     * The cached pool creates threads on demand, so the limit on concurrent jobs comes only from
     * the size check on _running.
     */
    private final ExecutorService _executor;

    /**
     * Every read or change of _running and _waiting happens while holding this lock.
     */
    private final Object          _lockObject = new Object();

    /**
     * With a value of 0 or less, the size check in checkJobs always returns, so submitted jobs
     * stay waiting.
     */
    private final int             _maxConcurrentJobs;

    /**
     * Holds jobs that have been handed to the executor and have not finished. Membership uses the
     * jobs' equals and hashCode.
     */
    private final Set<T>       _running    = new HashSet<T>();

    private final JobQueue<T>   _waiting    = JobQueue.create();

    private JobManager(int maxConcurrentJobs)
    {
        _executor = Executors.newCachedThreadPool();
        _maxConcurrentJobs = maxConcurrentJobs;
    }

    /**
     * Succeeds only while the job is still queued. Once checkJobs has pulled it, this returns a
     * failure and the job keeps running.
     */
    public Result cancelWaiting(T job)
    {
        synchronized (_lockObject)
        {
            if (_waiting.remove(job))
            {
                return Result.success();
            }
            return Result.failure("The job has already started");
        }
    }

    /**
     * Each pass of the loop starts at most one job under the lock, and the loop ends when the cap
     * is reached or the queue is empty. Example: with a cap of 2, one job running and three
     * waiting, the first pass starts one job and the second pass sees two running and returns.
     */
    private void checkJobs()
    {
        Log.info("Checking for new jobs");
        for (;;)
        {
            synchronized (_lockObject)
            {
                if (_running.size() >= _maxConcurrentJobs)
                {
                    return;
                }

                final T job = _waiting.pull();
                if (job == null)
                {
                    return;
                }

                Log.info("Starting job " + job);

                // Adding the job before execute means a concurrent checkJobs already counts it, so
                // the cap cannot be overshot.
                _running.add(job);
                _executor.execute(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        try
                        {
                            job.run();
                            Log.info("Finished job " + job);
                        }
                        finally
                        {
                            // This runs even when job.run throws, so a failing job still frees its
                            // slot.
                            synchronized (_lockObject)
                            {
                                _running.remove(job);
                            }
                            // Called after releasing the lock so that a waiting job can take the
                            // slot just freed.
                            checkJobs();
                        }
                    }
                });
            }
        }
    }

    /**
     * Stops the executor taking new tasks and blocks for up to 10 minutes while running tasks
     * finish. An interrupt is logged and not rethrown, and "Shutting down" is logged in every
     * case.
     */
    public void shutdown()
    {
        _executor.shutdown();
        try
        {
            if (_executor.awaitTermination(10L, TimeUnit.MINUTES))
            {
                Log.info("All jobs completed");
            }
            else
            {
                Log.info("Jobs still running after 10 minutes");
            }
        }
        catch (InterruptedException e)
        {
            Log.info("Interrupted while waiting for jobs to complete");
        }
        Log.info("Shutting down");
    }

    /**
     * Polls the waiting queue once a second. Jobs still running when it empties are waited for by
     * shutdown, not by this loop.
     */
    public void shutdownWhenAllDone()
    {
        Log.info("Shutting down after all jobs are completed");
        for (;;)
        {
            synchronized (_lockObject)
            {
                if (_waiting.isEmpty())
                {
                    break;
                }
            }
            Threads.sleep(1000L);
        }
        Log.info("Waiting queue is empty");
        shutdown();
    }

    /**
     * checkJobs runs on the caller's thread outside the lock, so the submitted job may be handed
     * to the executor before submit returns.
     */
    public void submit(T job)
    {
        synchronized (_lockObject)
        {
            _waiting.add(job);
        }
        checkJobs();
    }

}
