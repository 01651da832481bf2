package im.apps.cycles.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A project, as read from its JSON file in the projects directory.
 */
public class Project
{
    /**
     * A branch of the project and the remote repository it is fetched from and pushed to.
     */
    public static class Branch
    {
        public String branch = "master";
        public RemoteRepository remoteRepository;
    }

    public static class RemoteRepository
    {
        public String fetchUrl;
        public String pushUrl;
    }

    public static class Shadow extends Branch
    {
    }

    public String displayName;
    /**
     * Names the project's local repository directory.
     */
    public String id;
    public List<Shadow> shadows = new ArrayList<>();
    /**
     * The command lines that build the trunk, run in order in the local repository.
     */
    public List<String> steps = new ArrayList<>();
    public Branch trunk;

    @Override
    public String toString()
    {
        return id + " (" + displayName + ")";
    }
}
