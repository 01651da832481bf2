package im.apps.cycles.data;

import im.common.io.Filename;
import im.common.json.Json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A project, as read from its JSON file in the projects directory.
 */
public class Project
{
    public static class Testing
    {
        /**
         * Writes the file "<id>.json" of a project whose trunk is master of the remote, in the projects directory.
         */
        public static Project write(Filename projectsDir, String id, String remoteUrl, String... steps)
        {
            Project project = new Project();
            project.id = id;
            project.displayName = "Project " + id;
            project.trunk = new Branch();
            project.trunk.remoteRepository = new RemoteRepository();
            project.trunk.remoteRepository.fetchUrl = remoteUrl;
            project.trunk.remoteRepository.pushUrl = remoteUrl;
            project.steps = Arrays.asList(steps);
            projectsDir.ensureDirectory().slash(id + ".json").write(Json.encode(project));
            return project;
        }
    }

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
