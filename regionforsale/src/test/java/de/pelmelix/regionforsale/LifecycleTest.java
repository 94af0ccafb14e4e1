/*
 * Tests what the plug-in writes to its data folder. A start creates the configuration, language,
 * version and region files, and a stop writes last_online.dat and saves owners and sign positions
 * to regions.yml. The plug-in switches itself off, writing nothing, when no economy is present or
 * when data/file-version.dat holds a number higher than its own.
 */
package de.pelmelix.regionforsale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

/** Starting and stopping the plug-in: the files it writes, and when it refuses to start. */
public class LifecycleTest extends ServerTestBase
{
	/**
	 * What rfs info shows while the plug-in is switched off.
	 */
	private static final String DISABLED = "RegionForSale is switched off";

	private static String read(String path) throws IOException
	{
		// trim drops the trailing newline, so a version file compares equal to "132".
		return Files.readString(dataFile(path).toPath()).trim();
	}

	@Test
	public void startCreatesTheFilesAndStopSavesTheRegions() throws IOException
	{
		for (String path : new String[] { "general.yml", "config.yml", "languages/en.yml", "data/file-changes.dat",
				"worlds/world/config.yml", "worlds/world/regions.yml", "worlds/world/parent-regions.yml" })
			assertTrue(path, dataFile(path).isFile());
		// 132 is the file version this build records.
		assertEquals("132", read("data/file-version.dat"));
		assertContains(read("general.yml"), "check_for_updates: false");

		plot1();
		run("tp bob 5 65 5", "click bob 3 65 -3", "as bob //region buy");
		// last_online.dat does not exist while the server runs; it appears only at the stop, with
		// a Unix second between before and after.
		assertFalse(dataFile("data/last_online.dat").exists());
		long before = System.currentTimeMillis() / 1000L;
		server.stop();
		server = null;
		long lastOnline = Long.parseLong(read("data/last_online.dat"));
		assertTrue(lastOnline >= before && lastOnline <= System.currentTimeMillis() / 1000L);
		String regions = read("worlds/world/regions.yml");
		assertContains(regions, "owner: bob");
		// Sign positions are stored as "x, y, z".
		assertContains(regions, "3, 65, -3");
	}

	@Test
	public void withoutAnEconomyThePluginDisablesItself() throws IOException
	{
		server.stop();
		clean();
		server = newServer();
		server.setEconomyEnabled(false);
		server.start();
		assertContains(run("rfs info"), DISABLED);
		// Switched off before writing any file: general.yml is not created.
		assertFalse(dataFile("general.yml").exists());
		server.stop();
		server = null;
		assertFalse(dataFile("data/last_online.dat").exists());
	}

	@Test
	public void filesOfANewerBuildDisableThePluginAndStayUntouched() throws IOException
	{
		plot1();
		server.stop();
		// 200 is higher than this build's 132.
		Files.writeString(dataFile("data/file-version.dat").toPath(), "200");
		dataFile("data/last_online.dat").delete();
		String regions = read("worlds/world/regions.yml");
		long changed = dataFile("worlds/world/regions.yml").lastModified();

		server = newServer();
		server.start();
		assertContains(run("rfs info"), DISABLED);
		server.stop();
		server = null;
		assertEquals("200", read("data/file-version.dat"));
		assertEquals(regions, read("worlds/world/regions.yml"));
		// An unchanged modification time shows regions.yml was not even rewritten with the same
		// content.
		assertEquals(changed, dataFile("worlds/world/regions.yml").lastModified());
		assertFalse(dataFile("data/last_online.dat").exists());

		// The same build, or an older one, is accepted and the current number recorded.
		Files.writeString(dataFile("data/file-version.dat").toPath(), "101");
		server = newServer();
		server.start();
		assertContains(run("rfs info"), "Version: 1.0.0");
		// Accepting 101 overwrites it with this build's 132.
		assertEquals("132", read("data/file-version.dat"));
	}
}
