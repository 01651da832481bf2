package im.common.rx;

import im.common.Disposable;

/**
 * Holds a disposable that is set after this is created, and closes it when this is closed.
 */
public class DeferredDisposer implements Disposable
{

    public static DeferredDisposer create()
    {
        return new DeferredDisposer();
    }

    private Disposable _disposable;

    private DeferredDisposer()
    {
    }

    @Override
    public synchronized void close()
    {
        if (_disposable != null)
        {
            _disposable.close();
            _disposable = null;
        }
    }

    public synchronized void setTo(Disposable disposable)
    {
        _disposable = disposable;
    }

}
