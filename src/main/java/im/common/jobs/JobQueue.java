/*
 * Waiting jobs sit in a list in the order they were added. pull scans the whole list for the
 * highest priority, so each pull takes time in proportion to the queue's length. Callers must do
 * their own locking.
 */
package im.common.jobs;

import im.common.testing.TestBase;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.junit.Test;

/**
 * The jobs waiting to run: the highest priority first, then the first added. Not thread safe.
 */
public class JobQueue<T extends Job>
{

    public static class Tests extends TestBase
    {

        private static Job job(String id, int priority)
        {
            return new Job()
            {
                public String id() { return id; }
                public int priority() { return priority; }
                public void run() { }
            };
        }

        @Test
        public void testOrderAndRemove()
        {
            JobQueue<Job> queue = JobQueue.create();
            Job low = job("low", 1);
            Job first = job("first", 5);
            Job second = job("second", 5);
            Job removed = job("removed", 9);
            queue.add(low);
            queue.add(first);
            queue.add(removed);
            queue.add(second);
            // With the priority-9 job gone, the two priority-5 jobs come out in the order they
            // were added, then the priority-1 job, then null.
            assertTrue(queue.remove(removed));
            assertFalse(queue.remove(removed));
            assertSame(first, queue.pull());
            assertSame(second, queue.pull());
            assertSame(low, queue.pull());
            assertNull(queue.pull());
            assertTrue(queue.isEmpty());
        }

    }

    public static <T extends Job> JobQueue<T> create()
    {
        return new JobQueue<T>();
    }

    private final List<T> _jobs = new ArrayList<T>();

    private JobQueue()
    {
    }

    public void add(T job)
    {
        _jobs.add(job);
    }

    public boolean isEmpty()
    {
        return _jobs.isEmpty();
    }

    /**
     * Takes the next job out of the queue, or returns null when it is empty.
     */
    @Nullable
    public T pull()
    {
        T next = null;
        for (T job : _jobs)
        {
            // Strictly greater keeps the earlier-added job on a tie: of first and second, both at
            // priority 5, first is seen first and second never replaces it.
            if (next == null || job.priority() > next.priority())
            {
                next = job;
            }
        }
        // On an empty queue next is null and removing null finds nothing, so the list stays as it
        // is and null is returned.
        _jobs.remove(next);
        return next;
    }

    /**
     * Removes the first entry equal to the job, and returns false when there is none, as the
     * test's second remove shows.
     */
    public boolean remove(T job)
    {
        return _jobs.remove(job);
    }

}
