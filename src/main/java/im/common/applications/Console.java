package im.common.applications;

import im.common.Ensure;
import im.common.Result;

import java.io.PrintStream;

/** Where an application shows its messages to the user. */
public class Console
{
	public static Console real()
	{
		return new Console(Ensure.notNull(System.out));
	}

	private final PrintStream _out;

	private Console(PrintStream out)
	{
		_out = out;
	}

	public void show(Result result)
	{
		show(result.toString());
	}

	public void show(String text)
	{
		_out.println(text);
	}
}
