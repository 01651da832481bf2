package im.common.rx;

/**
 * Receives each value that a {@link Subject} it subscribed to publishes.
 */
public abstract class ObserverBase<T>
{

    public abstract void onNext(T value);

}
