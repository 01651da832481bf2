package im.common.testing;

import im.common.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assert;

/**
 * The base of every test class. What a test registers with addTeardown is closed after it, the last registered
 * first.
 */
public class TestBase extends Assert
{
    private static final List<Disposable> _teardowns = new ArrayList<>();

    public static void addTeardown(Disposable disposable)
    {
        synchronized (_teardowns)
        {
            _teardowns.add(disposable);
        }
    }

    @After
    public void tearDown()
    {
        for (;;)
        {
            Disposable disposable;
            synchronized (_teardowns)
            {
                if (_teardowns.isEmpty())
                {
                    return;
                }
                disposable = _teardowns.remove(_teardowns.size() - 1);
            }
            disposable.close();
        }
    }
}
