package im.common.git;

import im.common.ProgramError;
import im.common.StringEx;
import im.common.io.Filename;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** A local git repository, worked on through git's command line. A command that fails throws with its output. */
public final class Git
{
	public static class Tests extends TestBase
	{
		@Test
		public void testRemoteReferencesAndConfig()
		{
			TestRemote remote = TestRemote.create();
			String head = remote.commit("a.txt", "one");
			TemporaryDirectory directory = TemporaryDirectory.create();
			addTeardown(directory);
			Git git = Git.create(directory.slash("local"));
			git.config("remote.origin.url", remote.url);
			assertEquals(Map.of("master", head), git.remoteReferences());
			git.assertConfig("remote.origin.url", remote.url);
			try
			{
				git.assertConfig("remote.origin.pushurl", remote.url);
				fail("a missing value differs");
			}
			catch (ProgramError expected)
			{
				assertTrue(expected.getMessage().contains("remote.origin.pushurl"));
			}
		}
	}

	/** A bare repository in a temporary directory removed at teardown, and a clone that pushes commits to it. */
	public static class TestRemote
	{
		public static TestRemote create()
		{
			TemporaryDirectory directory = TemporaryDirectory.create();
			TestBase.addTeardown(directory);
			execute(directory.path(), "init", "--bare", "remote.git");
			String url = directory.slash("remote.git").toString();
			Git clone = Git.create(directory.slash("clone"));
			clone.config("remote.origin.url", url);
			return new TestRemote(url, clone);
		}

		public final String url;
		private final Git _clone;

		private TestRemote(String url, Git clone)
		{
			this.url = url;
			_clone = clone;
		}

		/** Points the branch on the remote at the last commit. */
		public void branch(String name)
		{
			_clone.run("push", "origin", "HEAD:refs/heads/" + name);
		}

		/** Commits the file on master and pushes it, returning the new commit's id. */
		public String commit(String file, String content)
		{
			_clone._directory.slash(file).write(content);
			_clone.run("add", file);
			_clone.run("-c", "user.name=Cycles test", "-c", "user.email=test@cycles.invalid", "commit", "-m", file);
			_clone.run("push", "origin", "HEAD:refs/heads/master");
			return _clone.run("rev-parse", "HEAD").trim();
		}
	}

	/** Initializes an empty repository in the directory, creating it when missing. */
	public static Git create(Filename directory)
	{
		execute(directory.ensureDirectory(), "init");
		return open(directory);
	}

	public static Git open(Filename directory)
	{
		return new Git(directory);
	}

	private static String execute(Filename directory, String... args)
	{
		List<String> command = new ArrayList<>(Arrays.asList(args));
		command.add(0, "git");
		try
		{
			Process process = new ProcessBuilder(command).directory(directory.file()).redirectErrorStream(true).start();
			String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (process.waitFor() != 0) throw ProgramError.withMessage("%s failed in %s: %s", String.join(" ", command), directory, output.trim());
			return output;
		}
		catch (IOException | InterruptedException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	private final Filename _directory;

	private Git(Filename directory)
	{
		_directory = directory;
	}

	/** Throws when the configured value of the key, "" when it has none, differs from the expected one. */
	public void assertConfig(String key, String expected)
	{
		String actual = run("config", "--default", "", "--get", key).trim();
		if (!actual.equals(expected)) throw ProgramError.withMessage("git config %s is \"%s\" in %s, expected \"%s\"", key, actual, _directory, expected);
	}

	public void config(String key, String value)
	{
		run("config", key, value);
	}

	/** The working tree's directory. */
	public Filename directory()
	{
		return _directory;
	}

	/** The heads of origin's branches: branch name, e.g. "master", to commit id. */
	public Map<String, String> remoteReferences()
	{
		Map<String, String> references = new HashMap<>();
		for (String line : StringEx.split(run("ls-remote", "--heads", "origin"), '\n'))
		{
			String[] parts = StringEx.split(line.trim(), '\t');
			if (parts.length == 2) references.put(StringEx.removePrefix(parts[1], "refs/heads/"), parts[0]);
		}
		return references;
	}

	/** Runs git with the arguments in the working tree, returning what it printed. */
	public String run(String... args)
	{
		return execute(_directory, args);
	}
}
