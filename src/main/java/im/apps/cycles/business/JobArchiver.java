package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.common.Log;
import im.common.io.Filename;

/**
 * Moves the finished jobs out of the jobs directory into the archive directory. Unfinished ones stay, to be
 * restarted.
 */
public class JobArchiver
{
    public static void runUsing(Filename jobsDir, Filename archiveDir)
    {
        for (JobsList.Entry entry : JobsList.readEntries(jobsDir))
        {
            if (entry.state == JobsList.Entry.State.finished)
            {
                Filename file = JobsList.entryFile(jobsDir, entry);
                Log.info("Archiving job " + entry.id + " of " + entry.displayName);
                file.move(archiveDir.slash(file.name()));
            }
        }
    }

    private JobArchiver()
    {
    }
}
