package im.apps.cycles.data;

import im.common.time.DateTime;

/**
 * The last ref of a branch that was built, or is being built, and how that went.
 */
public class ProjectBranchStatus
{
    public enum Status
    {
        Unknown,
        Succeeded,
        Failed
    }

    public final String commitRef;
    public final Status status;
    public final DateTime time;

    public ProjectBranchStatus(String commitRef, Status status, DateTime time)
    {
        this.commitRef = commitRef;
        this.status = status;
        this.time = time;
    }
}
