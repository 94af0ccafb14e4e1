/*
 * Tests worlds loaded and unloaded while the plug-in runs, and regions removed through
 * WorldGuard's own commands. One test defines and buys a region in a world loaded after startup.
 * It then unloads that world to check that the owner was saved and that bob's session let go of
 * it, and loads the world again. The other test removes regions with WorldGuard's remove command
 * and checks that RegionForSale drops them and their sign too.
 */
package de.pelmelix.regionforsale.listeners;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

import de.pelmelix.regionforsale.ServerTestBase;

/** Worlds loaded and unloaded while the plug-in runs, and WorldGuard's own region commands. */
public class WorldsAndWorldGuardTest extends ServerTestBase
{
	@Test
	public void loadsAndSavesTheRegionsOfAWorldLoadedLater() throws Exception
	{
		run("join admin", "perm admin regionforsale.admin", "join bob", "money bob 3000", "world load arena");
		// Loading a world creates all three of its data files at once.
		for (String file : new String[] { "config.yml", "regions.yml", "parent-regions.yml" })
			assertTrue(file, dataFile("worlds/arena/" + file).isFile());
		run("tp admin 5 65 5 arena", "select admin 0 60 0 9 70 9", "as admin //region define normal aplot",
				"sign admin 3 65 -3 [rfs]", "tp bob 5 65 5 arena", "click bob 3 65 -3");
		assertContains(run("as bob //region buy"), "[bob] The region is yours now.");
		// Both players leave arena first, so that it can be unloaded.
		run("tp admin 5 65 5 world", "tp bob 5 65 5 world", "world unload arena");
		assertContains(Files.readString(dataFile("worlds/arena/regions.yml").toPath()), "owner: bob");
		assertContains(run("as bob //region list"), "[bob] Your regions:\n[bob] none");
		// bob's focus went with the world, so he can't sell the unloaded region.
		assertContains(run("as bob //region sell", "balance bob"), "bob: 2000.0");
		run("world load arena", "tp bob 5 65 5 arena");
		// After loading arena again, the region's data is back and bob is its owner.
		assertContains(run("click bob 3 65 -3"), "[bob] Owner: bob bought");
		assertContains(run("as bob //region list"), "#1 [World arena]  aplot bought");
	}

	@Test
	public void dropsRegionsThatWorldGuardRemoves()
	{
		plot1();
		run("select admin -50 50 -50 50 80 50", "as admin //region define parent town");
		// The removal reaches RegionForSale within a tick. Its sign is removed too, so the block
		// reads AIR.
		assertContains(run("as admin /region remove plot1", "tick 1"),
				"Region 'plot1' in world 'world' was removed from WorldGuard, so it was removed from RegionForSale too");
		assertContains(run("block 3 65 -3", "as admin //region select plot1"),
				"AIR\n[admin] There is no region of that name.");
		// The console names the world with -w. A parent region is dropped the same way.
		run("region remove town -w world", "tick 1");
		assertContains(run("/region listAll world"), "All regions of this world:\nnone\nParent regions:\nnone");
	}
}
