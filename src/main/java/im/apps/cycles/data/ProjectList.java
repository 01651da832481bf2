/*
 * Reads the project definitions from disk, records one build status per project branch, and
 * announces branches that need a build. Nothing about projects or statuses is cached: each call
 * reads or writes the files, so a new instance over the same directories sees what an earlier one
 * wrote. Dirty marks go out through a Subject owned by this list to whoever subscribes to
 * dirtyProjects().
 */
package im.apps.cycles.data;

import im.apps.cycles.business.GlobalTime;
import im.common.io.Filename;
import im.common.json.Json;
import im.common.rx.Subject;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.junit.Test;

/**
 * The projects, one "<name>.json" file each in the projects directory, and the status of their branches, one
 * "<project id>.<branch>.status" file each in the status directory.
 */
public class ProjectList
{
    public static class Tests extends TestBase
    {
        @Test
        public void testProjectsAndStatusesKept()
        {
            TemporaryDirectory directory = TemporaryDirectory.create();
            addTeardown(directory);
            Project project = Project.Testing.write(directory.slash("project"), "hello", "/nowhere.git", "make");
            // Opening makes the status directory; Testing.write already made the project one.
            ProjectList projects = ProjectList.open(GlobalTime.create(), directory.slash("project"), directory.slash("status"));
            assertNull(projects.getBranchStatus(project, "master"));
            projects.setBranchStatus(project, "master", "abc123", ProjectBranchStatus.Status.Failed);

            // A second list over the same directories must find the project and the status, which
            // shows that both live in files and not in the first list.
            ProjectList reopened = ProjectList.open(GlobalTime.create(), directory.slash("project"), directory.slash("status"));
            assertEquals(1, reopened.allProjects().size());
            assertEquals("make", reopened.allProjects().get(0).steps.get(0));
            ProjectBranchStatus status = reopened.getBranchStatus(project, "master");
            assertEquals("abc123", status.commitRef);
            assertEquals(ProjectBranchStatus.Status.Failed, status.status);
            // There is no file "hello.feature.status", so the answer is null.
            assertNull(reopened.getBranchStatus(project, "feature"));
        }
    }

    public static ProjectList open(GlobalTime time, Filename projectsDir, Filename statusDir)
    {
        // Both directories are made if missing, so listing projects and writing statuses work on a
        // fresh data directory.
        return new ProjectList(time, projectsDir.ensureDirectory(), statusDir.ensureDirectory());
    }

    /**
     * Each list has its own Subject, and notifications reach only the subscribers of this
     * instance.
     */
    private final Subject<ProjectDirtyNotification> _dirtyProjects = Subject.create();
    private final Filename _projectsDir;
    private final Filename _statusDir;
    private final GlobalTime _time;

    private ProjectList(GlobalTime time, Filename projectsDir, Filename statusDir)
    {
        _time = time;
        _projectsDir = projectsDir;
        _statusDir = statusDir;
    }

    /**
     * The project files are read anew at each call, so a project added to the directory is seen at the next poll.
     */
    public List<Project> allProjects()
    {
        List<Project> projects = new ArrayList<>();
        for (Filename file : _projectsDir.list())
        {
            if (file.name().endsWith(".json"))
            {
                // Files are decoded in the order list() returns them, and no sort is applied.
                projects.add(Json.decode(file.read(), Project.class));
            }
        }
        return projects;
    }

    /**
     * Publishes each branch that is marked dirty.
     */
    public Subject<ProjectDirtyNotification> dirtyProjects()
    {
        return _dirtyProjects;
    }

    /**
     * Null when no status is recorded for the branch.
     */
    @Nullable
    public synchronized ProjectBranchStatus getBranchStatus(Project project, String branch)
    {
        Filename file = statusFile(project, branch);
        // Synchronized together with setBranchStatus, so through one list a read never runs during
        // a write of a status file.
        return file.exists() ? Json.decode(file.read(), ProjectBranchStatus.class) : null;
    }

    public void markDirtyShadow(Project project, String branch, String ref)
    {
        _dirtyProjects.onNext(new ProjectDirtyNotification(project, branch, ref, false));
    }

    public void markDirtyTrunk(Project project, String ref)
    {
        // The branch name comes from the project's trunk and isTrunk is true, whereas
        // markDirtyShadow takes its branch from the caller and passes false.
        _dirtyProjects.onNext(new ProjectDirtyNotification(project, project.trunk.branch, ref, true));
    }

    public synchronized void setBranchStatus(Project project, String branch, String ref, ProjectBranchStatus.Status status)
    {
        // The time is stamped when the status is recorded, and the web page shows it under
        // "Since".
        statusFile(project, branch).write(Json.encode(new ProjectBranchStatus(ref, status, _time.now())));
    }

    private Filename statusFile(Project project, String branch)
    {
        // For example, project "hello" and branch "master" give "hello.master.status".
        return _statusDir.slash(project.id + "." + branch + ".status");
    }
}
