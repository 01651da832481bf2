package im.common.rx;

import im.common.Disposable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Publishes each value to every observer subscribed at the time, on the publishing thread.
 */
public class Subject<T>
{

    public static <T> Subject<T> create()
    {
        return new Subject<T>();
    }

    private final List<ObserverBase<T>> _observers = new CopyOnWriteArrayList<ObserverBase<T>>();

    private Subject()
    {
    }

    public void onNext(T value)
    {
        for (ObserverBase<T> observer : _observers)
        {
            observer.onNext(value);
        }
    }

    /**
     * Closing the returned subscription stops the observer from receiving values.
     */
    public Disposable subscribe(final ObserverBase<T> observer)
    {
        _observers.add(observer);
        return new Disposable()
        {

            @Override
            public void close()
            {
                _observers.remove(observer);
            }
        };
    }

}
