/*
 * Keeps job entries as JSON files and hands out rising ids. Opening reads every entry file and the
 * last id into memory. After that, add, start and finish change an entry and write its file again
 * at once, so the directory holds each entry's latest state. JobArchiver moves finished files away
 * between runs, but the "lastid" file stays, so later adds continue past archived ids. The
 * changing methods and entries() synchronize on the list, while restarting goes over a copy.
 */
package im.apps.cycles.data;

import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.business.JobArchiver;
import im.apps.cycles.business.JobStarter;
import im.common.io.Filename;
import im.common.json.Json;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;
import im.common.time.DateTime;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The jobs, one "<id>.json" file each in the jobs directory. The last id given is kept in the file "lastid" there,
 * so that no id repeats, not even after the entries were archived.
 */
public class JobsList
{
    public static class Tests extends TestBase
    {
        private static Entry.State stateKept(Filename jobsDir, Entry entry)
        {
            // Reads the state back from the entry's file, so the test checks what was written to
            // disk and not the Entry object in memory.
            return Json.decode(entryFile(jobsDir, entry).read(), Entry.class).state;
        }

        @Test
        public void testEntriesKeptAndIdsNeverRepeat()
        {
            TemporaryDirectory directory = TemporaryDirectory.create();
            addTeardown(directory);
            Filename jobsDir = directory.slash("job");
            JobsList jobs = JobsList.open(GlobalTime.create(), jobsDir);
            Entry finished = jobs.add("one");
            assertEquals(Entry.State.waiting, stateKept(jobsDir, finished));
            jobs.start(finished);
            assertEquals(Entry.State.running, stateKept(jobsDir, finished));
            jobs.finish(finished);
            assertEquals(Entry.State.finished, stateKept(jobsDir, finished));
            Entry unfinished = jobs.add("two");

            // The archive directory is the temporary directory itself, so the finished entry ends
            // up there as "1.json".
            JobArchiver.runUsing(jobsDir, directory.path());
            assertTrue(directory.slash(finished.id + ".json").exists());
            JobsList reopened = JobsList.open(GlobalTime.create(), jobsDir);
            assertEquals(1, reopened.entries().size());
            assertEquals(unfinished.id, reopened.entries().get(0).id);
            // Only entry 2 is left, but "lastid" holds 2, so the next id is 3 and the archived id
            // 1 is never given again.
            assertEquals(3, reopened.add("three").id);
        }
    }

    public static class Entry
    {
        public enum State
        {
            waiting,
            running,
            finished
        }

        public final DateTime added;
        public final String displayName;
        public DateTime finished;
        public final int id;
        public DateTime started;
        public State state = State.waiting;

        private Entry(int id, String displayName, DateTime added)
        {
            this.id = id;
            this.displayName = displayName;
            this.added = added;
        }
    }

    public static JobsList open(GlobalTime time, Filename jobsDir)
    {
        return new JobsList(time, jobsDir.ensureDirectory());
    }

    /**
     * The entries kept in the jobs directory, in the order of their ids.
     */
    public static List<Entry> readEntries(Filename jobsDir)
    {
        List<Entry> entries = new ArrayList<>();
        for (Filename file : jobsDir.list())
        {
            // This skips the "lastid" file and anything else without that ending.
            if (file.name().endsWith(".json"))
            {
                entries.add(Json.decode(file.read(), Entry.class));
            }
        }
        // The listing order isn't relied on: files "10.json" and "9.json" come back as ids 9, then
        // 10.
        entries.sort((a, b) -> Integer.compare(a.id, b.id));
        return entries;
    }

    public static Filename entryFile(Filename jobsDir, Entry entry)
    {
        return jobsDir.slash(entry.id + ".json");
    }

    private final List<Entry> _entries;
    private final Filename _jobsDir;
    private int _lastId;
    private final GlobalTime _time;

    private JobsList(GlobalTime time, Filename jobsDir)
    {
        _time = time;
        _jobsDir = jobsDir;
        _entries = readEntries(jobsDir);
        Filename lastId = jobsDir.slash("lastid");
        // With no file, no id was given yet, so the first add gets 1. Content that isn't a decimal
        // number makes parseInt throw, and open fails.
        _lastId = lastId.exists() ? Integer.parseInt(lastId.read().trim()) : 0;
    }

    /**
     * Adds a waiting entry with the next id.
     */
    public synchronized Entry add(String displayName)
    {
        _lastId++;
        // The counter is written before the entry's file, so an id is used up even when saving the
        // entry fails afterwards.
        _jobsDir.slash("lastid").write(Integer.toString(_lastId));
        Entry entry = new Entry(_lastId, displayName, _time.now());
        _entries.add(entry);
        save(entry);
        return entry;
    }

    public synchronized List<Entry> entries()
    {
        // Callers get a copy of the list, so they can go over it while add runs. The Entry objects
        // are shared, though, and start and finish change them in place.
        return new ArrayList<>(_entries);
    }

    public synchronized void finish(Entry entry)
    {
        entry.state = Entry.State.finished;
        entry.finished = _time.now();
        save(entry);
    }

    /**
     * Hands each entry that is not finished, such as one that a stop interrupted, to the starter.
     */
    public void restartAnythingThatWasInProgress(JobStarter starter)
    {
        // This goes over the copy from entries(), so the starter may add or start entries while
        // the loop runs.
        for (Entry entry : entries())
        {
            if (entry.state != Entry.State.finished)
            {
                starter.restart(entry);
            }
        }
    }

    private void save(Entry entry)
    {
        // Rewrites the whole file, so it matches the Entry's current fields, started and finished
        // included, which stay null until set.
        entryFile(_jobsDir, entry).write(Json.encode(entry));
    }

    public synchronized void start(Entry entry)
    {
        entry.state = Entry.State.running;
        entry.started = _time.now();
        save(entry);
    }
}
