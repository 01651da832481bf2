package im.common;

import im.common.testing.TestBase;
import im.common.threading.AtomicString;
import im.common.threading.TimeOut;
import im.common.time.TimeSpan;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Provides methods for running code asynchronously on a shared pool of threads. */
public class ThreadPool
{
	public static class Tests extends TestBase
	{
		@Test
		public void testThreadPool()
		{
			final AtomicString theString = AtomicString.create("");
			ThreadPool.run(new Runnable()
			{
				public void run()
				{
					theString.add("a");
				}
			});
			TimeOut timeout = TimeOut.lasting(TimeSpan.fromSeconds(2), "waiting for threadpool item");
			while (!theString.toString().equals("a")) timeout.checkSlow();
		}
	}

	private static final ScheduledThreadPoolExecutor _executor;

	static
	{
		// Ten core threads; the queue of a ScheduledThreadPoolExecutor is unbounded, so extra
		// tasks wait rather than being rejected.
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(10);
		executor.setMaximumPoolSize(20);
		executor.setKeepAliveTime(200, TimeUnit.SECONDS);
		_executor = executor;
	}

	/** The scheduled executor which is used by this class to execute code. */
	public static ScheduledExecutorService executor()
	{
		// Gives callers delayed and periodic scheduling on the same threads; tasks submitted here
		// skip the RunnableProtected wrapping that run applies.
		return _executor;
	}

	/** Runs the specified runnable on a different thread in the thread pool. */
	public static void run(Runnable value)
	{
		// Rejects null in the caller's thread, before anything is queued.
		Ensure.notNull("value", value);
		_executor.execute(RunnableProtected.insteadOf(value));
	}

	/** Never constructed. */
	private ThreadPool() { }
}
