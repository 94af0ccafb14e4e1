package de.pelmelix.regionforsale.regions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.Test;

import de.pelmelix.regionforsale.ServerTestBase;

/** What RfsRegionManager.loadRegions keeps of regions.yml and parent-regions.yml, and what it drops. */
public class LoadRegionsTest extends ServerTestBase
{
	/** Stops the server, sets the values in the file (path, value, path, value, ...) and starts a new server. */
	private void restartWith(String file, Object... pathsAndValues) throws Exception
	{
		server.stop();
		File yml = dataFile("worlds/world/" + file);
		YamlConfiguration config = new YamlConfiguration();
		config.load(yml);
		for (int i = 0; i < pathsAndValues.length; i += 2)
			config.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
		config.save(yml);
		server = newServer();
		server.start();
		run("join admin", "perm admin regionforsale.admin", "join bob");
	}

	private static String read(String file) throws Exception
	{
		return Files.readString(dataFile("worlds/world/" + file).toPath());
	}

	@Test
	public void keepsOnlyTaggedSignsReadBack() throws Exception
	{
		plot1();
		// A sign with another tag, one with the plain tag (refused for bob, so it stays so), and a block that's no sign.
		run("sign bob 4 65 -3 [shop]", "sign bob 5 65 -3 [RFS]", "place 6 65 -3 stone");
		restartWith("regions.yml", "plot1.info.signs",
				Arrays.asList("3, 65, -3", "4, 65, -3", "5, 65, -3", "6, 65, -3", "abc", "1, 2", "7, x, 9"));
		// The plain tag is rewritten with the coloured one, and the sign belongs to plot1.
		assertEquals("SIGN_POST | \u00A79[RFS] |  |  | ", run("block 5 65 -3"));
		assertContains(run("click bob 5 65 -3"), "[bob] Name: plot1");
		assertContains(run("click bob 3 65 -3"), "[bob] Name: plot1");
		assertEquals("", run("click bob 4 65 -3"));
		assertEquals("SIGN_POST | [shop] |  |  | ", run("block 4 65 -3"));
		server.stop();
		String regions = read("regions.yml");
		assertTrue(regions, regions.endsWith("signs:\n        - 3, 65, -3\n        - 5, 65, -3\n"));
		server = null;
	}

	@Test
	public void dropsEntriesWithoutTheirWorldGuardRegion() throws Exception
	{
		plot1();
		run("select admin -50 50 -50 50 80 50", "as admin //region define parent town");
		restartWith("regions.yml", "ghost.info.owner", "bob", "town.info.owner", "bob", "broken", 5);
		restartWith("parent-regions.yml", "ghosttown.info.priority", 0);
		assertContains(run("as bob //region list"), "[bob] Your regions:\n[bob] none");
		assertContains(run("as admin //region listAll"), "[admin]  plot1\n[admin] Parent regions:\n[admin]  town");
		assertContains(run("as admin //region select town", "as admin //region dump"), "| Priority:  0");
		server.stop();
		String regions = read("regions.yml"), parents = read("parent-regions.yml");
		assertFalse(regions, regions.contains("ghost") || regions.contains("town") || regions.contains("broken"));
		assertTrue(parents, parents.contains("town:") && !parents.contains("ghosttown"));
		server = null;
	}
}
