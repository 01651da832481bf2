/*
 * Creates a scratch directory under the habitat's temp location, or reuses a given path, and can
 * delete it when closed. Instances from create and createWith erase the directory on close, while
 * those from createButKeepAround and use leave it in place. Only the first close deletes anything,
 * because a flag checked under a lock on the path stops repeat deletions.
 */
package im.common.testing;

import im.common.Disposable;
import im.common.Ensure;
import im.common.Habitat;
import im.common.ProgramError;
import im.common.Safe;
import im.common.io.Filename;
import im.common.time.Clock;

import org.junit.Test;

public class TemporaryDirectory implements Disposable
{

    public static class Tests extends TestBase
    {

        @Test
        public void testCleaningUp()
        {
            // A file is written first so that close has to remove a directory that is not empty.
            TemporaryDirectory temp = TemporaryDirectory.create();
            Filename path = temp.path();
            System.out.println("Path is " + path);
            assertTrue("check the path exists", path.isDirectory());
            temp.write("blah", "This is a test");
            temp.close();
            assertFalse("check the path is gone", path.isDirectory());
        }

    }

    public static TemporaryDirectory create()
    {
        return new TemporaryDirectory(createUniqueDirectory(), true);
    }

    public static TemporaryDirectory createButKeepAround()
    {
        return new TemporaryDirectory(createUniqueDirectory(), false);
    }

    private static Filename createUniqueDirectory()
    {
        // The name combines the application name and a sortable timestamp. Two calls that get the
        // same clock reading build the same name.
        String name = Habitat.applicationName() + "_" + Clock.now().toStringSortable();
        Filename directory = Habitat.temp().slash(name);
        if (directory.mkdir() == false)
        {
            throw ProgramError.withMessage("Failed to create directory " + directory);
        }
        return directory;
    }

    /**
     * Arguments are name and content pairs. For ("a.txt","x","b.txt","y"), number is 2, and the
     * loop writes files[0] with files[1] and then files[2] with files[3]. An odd count throws
     * before any directory is created.
     */
    public static TemporaryDirectory createWith(String... files)
    {
        int length = files.length;
        if (length % 2 == 1)
        {
            throw ProgramError.withMessage("expecting file name, file value pairs %s ", Safe.string(files));
        }

        int number = length / 2;
        TemporaryDirectory dir = TemporaryDirectory.create();
        for (int i = 0; i < number; i++)
        {
            dir.write(Ensure.notNull(files[i * 2]), Ensure.notNull(files[i * 2 + 1]));
        }
        return dir;
    }

    /**
     * Anything already at the location is deleted first. The result does not erase on close, so
     * the directory outlives the instance.
     */
    public static TemporaryDirectory use(String location)
    {
        Filename directory = Filename.from(location);
        directory.deleteIfExists();
        return new TemporaryDirectory(directory.ensureDirectory(), false);
    }

    /**
     * Read and set only while holding the lock on _path.
     */
    private boolean          _closed;

    private final boolean _eraseWhenDone;

    private final Filename _path;

    public TemporaryDirectory(
        Filename path,
        boolean eraseWhenDone)
    {
        _path = path;
        _eraseWhenDone = eraseWhenDone;
    }

    @Override
    public void close()
    {
        // Instances that keep their directory return here without touching _closed.
        if (_eraseWhenDone == false)
        {
            return;
        }

        // Only the first caller to pass this block goes on to delete, and the deletion itself runs
        // outside the lock.
        synchronized (_path)
        {
            if (_closed)
            {
                return;
            }
            _closed = true;
        }

        _path.deleteDirectory();
    }

    public Filename path()
    {
        return _path;
    }

    public Filename slash(String file)
    {
        return _path.slash(file);
    }

    @Override
    public String toString()
    {
        return _path.toString();
    }

    /**
     * The filename is resolved relative to this directory.
     */
    public void write(String filename, String textToWrite)
    {
        _path.slash(filename).write(textToWrite);
    }

}
