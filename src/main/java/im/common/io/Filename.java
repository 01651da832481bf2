package im.common.io;

import im.common.Ensure;
import im.common.ProgramError;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/** A path to a file or directory. Failures to read or write throw a {@link im.common.ProgramError}. */
public final class Filename
{
	public static Filename from(String path)
	{
		return new Filename(Ensure.notNull(Paths.get(path)));
	}

	/** The path, or the fallback when it is null or empty. */
	public static Filename ifBlank(@Nullable String path, Filename fallback)
	{
		return (path == null || path.isEmpty()) ? fallback : from(path);
	}

	private final Path _path;

	private Filename(Path path)
	{
		_path = path;
	}

	/** Deletes the directory with all that it holds. */
	public void deleteDirectory()
	{
		try (Stream<Path> paths = Files.walk(_path))
		{
			for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) Files.delete(path);
		}
		catch (IOException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	/** Deletes the file, or the directory with all that it holds, when it is there. */
	public void deleteIfExists()
	{
		if (isDirectory()) deleteDirectory();
		else if (!file().delete() && exists()) throw ProgramError.withMessage("Unable to delete %s", this);
	}

	/** Creates the directory with its parents when it is missing. */
	public Filename ensureDirectory()
	{
		try
		{
			Files.createDirectories(_path);
			return this;
		}
		catch (IOException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	public boolean exists()
	{
		return Files.exists(_path);
	}

	public File file()
	{
		return Ensure.notNull(_path.toFile());
	}

	public Filename fullPath()
	{
		return new Filename(Ensure.notNull(_path.toAbsolutePath()));
	}

	public boolean isDirectory()
	{
		return Files.isDirectory(_path);
	}

	/** The entries of the directory, sorted by name. */
	public List<Filename> list()
	{
		try (Stream<Path> paths = Files.list(_path))
		{
			List<Filename> result = new ArrayList<>();
			paths.sorted().forEach(path -> result.add(new Filename(path)));
			return result;
		}
		catch (IOException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	/** Creates this directory, whose parent must exist; false when it can't or it exists already. */
	public boolean mkdir()
	{
		return file().mkdir();
	}

	/** Moves this file to the given place, replacing what is there. */
	public void move(Filename destination)
	{
		try
		{
			Files.move(_path, destination._path, StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	/** The last part of the path, e.g. "b.txt" of "a/b.txt". */
	public String name()
	{
		return String.valueOf(_path.getFileName());
	}

	public String read()
	{
		try
		{
			return new String(Files.readAllBytes(_path), StandardCharsets.UTF_8);
		}
		catch (IOException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	public Filename slash(String child)
	{
		return new Filename(Ensure.notNull(_path.resolve(child)));
	}

	@Override
	public String toString()
	{
		return _path.toString();
	}

	/** Replaces the file's content with the text. */
	public void write(String text)
	{
		try
		{
			Files.write(_path, text.getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}
}
