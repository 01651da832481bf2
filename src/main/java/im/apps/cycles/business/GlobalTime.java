package im.apps.cycles.business;

import im.common.time.Clock;
import im.common.time.DateTime;

/**
 * The one clock that the project list, the jobs list and the controller record their times by.
 */
public class GlobalTime
{
    public static GlobalTime create()
    {
        return new GlobalTime();
    }

    private GlobalTime()
    {
    }

    public DateTime now()
    {
        return Clock.now();
    }
}
