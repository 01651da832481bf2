package im.common;

/** Something that holds a resource until it is closed. */
public interface Disposable extends AutoCloseable
{
	@Override
	void close();
}
