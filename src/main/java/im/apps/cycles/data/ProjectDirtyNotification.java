package im.apps.cycles.data;

/**
 * Says that a branch of a project moved to a ref that is to be built.
 */
public class ProjectDirtyNotification
{
    public final String branch;
    public final String gitRef;
    public final boolean isTrunk;
    public final Project project;

    public ProjectDirtyNotification(Project project, String branch, String gitRef, boolean isTrunk)
    {
        this.project = project;
        this.branch = branch;
        this.gitRef = gitRef;
        this.isTrunk = isTrunk;
    }
}
