package im.common.io;

import im.common.ProgramError;

import java.io.IOException;
import java.net.ServerSocket;

public final class Sockets
{
	/** A TCP port that is free now; another process may take it before it is used. */
	public static int freePort()
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
		catch (IOException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	/** Never constructed. */
	private Sockets() { }
}
