package im.apps.cycles.business;

import im.apps.cycles.data.Project;
import im.common.ProgramError;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.testing.TestBase;

import org.junit.Test;

/**
 * This tracks all local repositories.
 */
public class Repositories
{
    public static class Tests extends TestBase
    {
        @Test
        public void testCreatedRepositoryPassesChecksUntilItsConfigDiffers()
        {
            Repositories repositories = CyclesController.Testing.create().repositories();
            Git created = repositories.getOrCreate("hello", "/remote.git");
            assertTrue(created.directory().slash(".git").isDirectory());
            repositories.getOrCreate("hello", "/remote.git");
            try
            {
                repositories.getOrCreate("hello", "/moved.git");
                fail("the url differs");
            }
            catch (ProgramError expected)
            {
                assertTrue(expected.getMessage().contains("remote.origin.url"));
            }
        }
    }

    /**
     * The root is passed through ensureDirectory when the object is built.
     */
    public static Repositories create(Filename localRepositoryRoot)
    {
        return new Repositories(localRepositoryRoot);
    }

    private final Filename _localRepositoryRoot;

    private Repositories(Filename localRepositoryRoot)
    {
        _localRepositoryRoot = localRepositoryRoot.ensureDirectory();
    }

    private Git createNew(Filename localRepositoryDir, String fetchUrl, String pushUrl)
    {
        Git git = Git.create(localRepositoryDir);
        git.config("remote.origin.url", fetchUrl);
        git.config("remote.origin.pushurl", pushUrl);
        git.config("remote.origin.fetch", "+refs/heads/*:refs/remotes/origin/*");
        git.config("branch.master.remote", "origin");
        git.config("branch.master.merge", "refs/heads/master");
        return git;
    }

    /**
     * Checks that master tracks origin and that origin's fetch refspec, fetch URL and push URL
     * match the expected values.
     */
    private Git getExisting(Filename localRepositoryDir, String fetchUrl, String pushUrl)
    {
        Git git = Git.open(localRepositoryDir.ensureDirectory());
        git.assertConfig("branch.master.remote","origin");
        git.assertConfig("branch.master.merge","refs/heads/master");
        git.assertConfig("remote.origin.fetch", "+refs/heads/*:refs/remotes/origin/*");
        git.assertConfig("remote.origin.url", fetchUrl);
        git.assertConfig("remote.origin.pushurl", pushUrl);
        return git;
    }

    /**
     * This will retrieve the local git repository for the given project, using a local directory
     * corresponding to the project ID if needed.
     */
    public Git getOrCreate(Project project)
    {
        // URLs come from the trunk's remote repository, and the local directory is named by the
        // project id. Shadow branches therefore share the trunk's local repository.
        return getOrCreate(
                project.id,
                project.trunk.remoteRepository.fetchUrl,
                project.trunk.remoteRepository.pushUrl
        );
    }

    /**
     * This will retrieve the local git repository for the given project, identified by local
     * relative path, using the same URL for both push and fetch.
     */
    public Git getOrCreate(String subdirName, String remoteUrl)
    {
        // The same URL is used for both fetch and push.
        return getOrCreate(subdirName, remoteUrl, remoteUrl);
    }

    /**
     * This will retrieve the local git repository for the given project, identified by local
     * relative path, using separate URLs for push & fetch.
     * @param subdirName   The subdirectory of the local repository directory where the repository
     *                     will be (or is) located.
     * @param fetchUrl     The url for fetching updates
     * @param pushUrl      The url for pushing updates.
     * @return             The git repository, as a Git object.
     */
    public Git getOrCreate(String subdirName, String fetchUrl, String pushUrl)
    {
        // subdirName is resolved against the root, e.g. "abc" gives <root>/abc. The directory's
        // existence alone decides between opening an existing repository and creating a new one.
        Filename localRepositoryDir = _localRepositoryRoot.slash(subdirName);
        if (localRepositoryDir.exists())
        {
            return getExisting(localRepositoryDir, fetchUrl, pushUrl);
        }

        return createNew(localRepositoryDir, fetchUrl, pushUrl);
    }
}
