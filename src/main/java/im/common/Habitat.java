package im.common;

import im.common.collections.MapEx;
import im.common.io.Filename;
import im.common.time.DateTime;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;

/**
 * Provides information on 'where' the current process is running. Regardless of the current Environment, the
 * information should always have some value, and be a valid value for the current process. For example, the
 * current directory will probably change when being run via a test or as a web process, however, each of these
 * values will always exist and always be their correct value for the state of the current process.
 */
public class Habitat
{
	/** The name of the application, for use when writing to the user's application directory and accessing resources. */
	public static String applicationName()
	{
		return "cycles";
	}

	/** The current working directory. */
	public static Filename currentDirectory()
	{
		return Filename.from(Ensure.notNull(System.getProperty("user.dir")));
	}

	/** Whether the program is being executed on a Mac OS X machine. */
	public static boolean isMac()
	{
		return selectByPlatform(false, false, true);
	}

	/** Whether the program is being executed with a debugger attached. */
	public static boolean isUnderDebugger()
	{
		try
		{
			// The argument list is rendered by List.toString, which starts with "[", so a match is
			// never at index 0 and "> 0" works as a contains check. Matching is case-insensitive.
			if (ManagementFactory.getRuntimeMXBean().getInputArguments().toString().toLowerCase().indexOf("-agentlib:jdwp") > 0) return true;
			return false;
		}
		catch (Throwable ex)
		{
			// Any failure reading the runtime bean is reported as no debugger rather than passed
			// to the caller.
			return false;
		}
	}

	/** Whether the program is being executed on a Unix machine. */
	public static boolean isUnix()
	{
		return selectByPlatform(false, true, false);
	}

	/** Whether the program is being executed on a Unix or Mac machine. */
	public static boolean isUnixOrMac()
	{
		// Mac goes to the unix branch here, so this is true for every OS name not containing
		// "windows".
		return selectByPlatform(false, true);
	}

	/** Whether the program is being executed on a Windows machine. */
	public static boolean isWindows()
	{
		return selectByPlatform(true, false);
	}

	/** Dumps all environment variables and system properties to info log. */
	public static void logEnvironment()
	{
		try
		{
			StringBuilder out = new StringBuilder("Environment:");
			Map<String, String> env = Ensure.notNull(System.getenv());
			// Sorted by key so the dump has the same order on every run and can be compared line
			// by line.
			for (Map.Entry<String, String> property: MapEx.sortedByKey(env)) out.append("\n").append(property.getKey()).append("=").append(property.getValue());
			out.append("\nProperties:");
			Properties properties = Ensure.notNull(System.getProperties());
			// Properties is a Map<Object, Object>; it is viewed as string-to-string so both
			// sections share one formatting loop.
			Map<String, String> propertiesT = MapEx.cast(properties);
			for (Map.Entry<String, String> property: MapEx.sortedByKey(propertiesT)) out.append("\n").append(property.getKey()).append("=").append(property.getValue());
			Log.info(Ensure.notNull(out.toString()));
		}
		catch (Throwable theException)
		{
			// The dump is diagnostic only, so any failure is logged and swallowed instead of
			// stopping the caller.
			Log.error(theException, "Error gathering environment");
		}
	}

	/** The name of the current machine, if available. */
	public static String machineName()
	{
		try
		{
			return Ensure.notNull(InetAddress.getLocalHost().getHostName());
		}
		catch (Exception theException)
		{
			// Host lookup fails when the local name does not resolve; a fixed placeholder spares
			// callers from handling that.
			return "whoknows";
		}
	}

	@Deprecated
	@SuppressWarnings("unused")
	private static DateTime now()
	{
		throw ProgramError.withMessage("Use Clock.now");
	}

	@Deprecated
	@SuppressWarnings("unused")
	private static DateTime nowLocal()
	{
		throw ProgramError.withMessage("Use Clock.nowLocal");
	}

	/** Returns windows for Windows, and unixOrMac for unix and Mac. */
	public static <T> T selectByPlatform(T windows, T unixOrMac)
	{
		return selectByPlatform(windows, unixOrMac, unixOrMac);
	}

	/** Returns windows for Windows, unix for unix, and mac for Mac. */
	public static <T> T selectByPlatform(T windows, T unix, T mac)
	{
		// Lowercased so "Windows 10" and "Mac OS X" both match. Windows is tested first, and any
		// other name, such as "linux", falls through to unix.
		String os = System.getProperty("os.name").toLowerCase();
		if (os.contains("windows")) return windows;
		if (os.contains("mac")) return mac;
		return unix;
	}

	/** The return value of {@link System#getProperty(String)} with the argument "java.io.tmpdir". */
	public static Filename temp()
	{
		return Filename.from(Ensure.notNull(System.getProperty("java.io.tmpdir")));
	}

	/** The return value of {@link System#getProperty(String)} with the argument "user.name". */
	public static String userName()
	{
		return Ensure.notNull(System.getProperty("user.name"));
	}
}
