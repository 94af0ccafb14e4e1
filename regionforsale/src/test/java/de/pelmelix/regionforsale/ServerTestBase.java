package de.pelmelix.regionforsale;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;

import standin.StandInServer;

/**
 * Starts the stand-in server with the plug-in in a clean working folder before each test, as
 * "java -jar standin-server.jar regionforsale.jar" does, and stops it afterwards.
 */
public abstract class ServerTestBase
{
	protected StandInServer server;

	@Before
	public void startServer() throws IOException
	{
		clean();
		server = newServer();
		server.start();
	}

	@After
	public void stopServer()
	{
		if (server != null)
			server.stop();
	}

	/** Deletes what earlier runs left in the working folder: plug-in data and worlds. */
	protected static void clean() throws IOException
	{
		for (File file : new File(".").listFiles())
			if (file.isDirectory())
				try (Stream<Path> paths = Files.walk(file.toPath()))
				{
					paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				}
	}

	/** A new server with the plug-in loaded, not yet started. */
	protected static StandInServer newServer() throws IOException
	{
		StandInServer newServer = new StandInServer();
		newServer.loadPluginFromClasspath();
		return newServer;
	}

	/** Stops the server and starts a new one on the same files. */
	protected void restart() throws IOException
	{
		server.stop();
		server = newServer();
		server.start();
	}

	/** Runs the lines and returns everything they printed, one line each. */
	protected String run(String... lines)
	{
		List<String> printed = new ArrayList<>();
		for (String line : lines)
			printed.addAll(server.run(line));
		return String.join("\n", printed);
	}

	protected static void assertContains(String output, String expected)
	{
		assertTrue("expected \"" + expected + "\" in:\n" + output, output.contains(expected));
	}

	protected static File dataFile(String path)
	{
		return new File("plugins/RegionForSale/" + path);
	}

	/** An admin and a player with money, and a region "plot1" (0 60 0 to 9 70 9) with a sign. */
	protected void plot1()
	{
		run("join admin", "perm admin regionforsale.admin", "join bob", "money bob 3000",
				"select admin 0 60 0 9 70 9", "tp admin 5 65 5", "as admin //region define normal plot1",
				"sign admin 3 65 -3 [rfs]", "tick 1");
	}
}
