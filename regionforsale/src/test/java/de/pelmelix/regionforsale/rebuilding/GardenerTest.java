/*
 * Tests rebuilding a region's blocks by command, rollback snapshots taken when a region is bought,
 * and what happens to a region its owner gives up. adminOnPlot1 builds plot1, focuses the admin on
 * it, sets ground level 63 and then runs the test's own lines. Single blocks are read back by
 * coordinates, and snapshotBottom reads the rollback file to see how low a snapshot reaches. Some
 * tests edit the YAML files while the server is stopped, then start a new one to see how bad
 * stored values are treated.
 */
package de.pelmelix.regionforsale.rebuilding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import de.pelmelix.regionforsale.RegionForSale;
import de.pelmelix.regionforsale.ServerTestBase;

/**
 * Rebuilding by hand, rollback snapshots and what happens to a region when it is released.
 * plot1 spans 0 60 0 to 9 70 9; the flat world is stone below 60, dirt 60-63, grass at 64.
 */
public class GardenerTest extends ServerTestBase
{
	/**
	 * Ground level 63 is the top dirt layer, so a rebuild fills up to 63 and clears everything
	 * from 64 upward.
	 */
	private void adminOnPlot1(String... lines)
	{
		plot1();
		run("as admin //region select plot1", "as admin //region set ground-level 63");
		run(lines);
	}

	/** The Y of the lowest block in the rollback snapshot of plot1. */
	private static int snapshotBottom() throws IOException
	{
		List<String> lines = Files.readAllLines(dataFile("rollbacks/world/plot1.schematic").toPath());
		// The second space-separated field of each line is its Y. An empty file makes getAsInt
		// throw.
		return lines.stream().mapToInt(l -> Integer.parseInt(l.split(" ")[1])).min().getAsInt();
	}

	private static void replaceIn(Path file, String text, String replacement) throws IOException
	{
		String content = Files.readString(file);
		// A missing text fails here, instead of silently leaving the file as it was.
		assertTrue(file + " lacks " + text, content.contains(text));
		Files.writeString(file, content.replace(text, replacement));
	}

	@Test
	public void rebuildFillsUpToTheGroundLevelAndRebuildPlusPlacesAFence()
	{
		adminOnPlot1("place 4 66 4 gold_block");
		String output = run("as admin //region rebuild stone", "block 2 60 2", "block 2 63 2", "block 2 64 2",
				"block 4 66 4", "block 10 63 2", "as admin //region rebuild notablock",
				"as admin //region rebuild+ fence", "block 0 64 0", "block 9 64 5", "block 5 64 5");
		// Stone fills 60 to 63 inside the region, while 64 and the gold block become AIR. Dirt at
		// x 10, outside the region, is untouched. rebuild+ fence puts fence on the border at 64 (0
		// 64 0, 9 64 5) and leaves the middle empty.
		assertEquals("STONE\nSTONE\nAIR\nAIR\nDIRT\n[admin] Invalid value.\nFENCE\nFENCE\nAIR", output);

		// With the ground level above the region's top (70), grass and sand place nothing above it.
		run("as admin //region set ground-level 80", "as admin //region rebuild+ grass");
		// Ground level 80 lies above the region's top at 70, so nothing appears at 71.
		assertEquals("AIR", run("block 5 71 5"));
		run("as admin //region rebuild+ sand");
		assertEquals("AIR", run("block 5 71 5"));
	}

	@Test
	public void forceRollbackRestoresTheSnapshotTakenAtBuying()
	{
		adminOnPlot1();
		// Rollback is still off, so no snapshot has been taken.
		assertContains(run("as admin //region force-rollback"), "[admin] There is no rollback snapshot for this region.");
		// The glass is placed before the buy, so the snapshot records it. Everything placed
		// afterwards is a change the rollback must undo.
		run("as admin //region set rollback true", "place 1 65 1 glass", "tp bob 5 65 5", "click bob 3 65 -3",
				"as bob //region buy", "place 1 65 1 air", "place 2 66 2 gold_block", "place 2 62 2 air");
		String output = run("as admin //region force-rollback", "block 1 65 1", "block 2 66 2", "block 2 62 2");
		assertContains(output, "forced rollback of region 'plot1'");
		// The glass returns, the gold block goes, and 2 62 2 is refilled with dirt.
		assertContains(output, "GLASS\nAIR\nDIRT");
	}

	@Test
	public void releasedRegionIsRebuiltOrRolledBack()
	{
		adminOnPlot1("as admin //region set auto-rebuild-id stone", "as admin //region set rebuild-operations + fence",
				"as admin //region set auto-rebuild true", "money bob 5000", "tp bob 5 65 5", "click bob 3 65 -3",
				"as bob //region buy", "place 5 66 5 gold_block");
		// The first sell only warns about the rebuild; the second one carries it out.
		assertContains(run("as bob //region sell"), "will be rebuilt when you give it up");
		String output = run("as bob //region sell", "block 5 66 5", "block 5 63 5", "block 0 64 3", "balance bob");
		// bob was set to 5000, paid 1000 and got 500 back, which gives 4500. The rebuild removed
		// the gold block, put stone at 63 and fenced the border.
		assertContains(output, "AIR\nSTONE\nFENCE\nbob: 4500.0");

		// With rollback on, the snapshot taken at buying wins over auto-rebuild.
		run("as admin //region set rollback true", "place 1 65 1 glass", "click bob 3 65 -3", "as bob //region buy",
				"place 1 65 1 air", "place 5 60 5 gold_block", "as bob //region sell", "as bob //region sell");
		// The second snapshot was taken after the first rebuild, so rolling back restores that
		// stone and fence as well as the glass.
		assertEquals("GLASS\nSTONE\nFENCE", run("block 1 65 1", "block 5 60 5", "block 0 64 3"));
	}

	@Test
	public void rollbackBottomEndTakesYExpressions() throws IOException
	{
		adminOnPlot1("as admin //region set rollback true");
		// With ground 63 and the region spanning 60 to 70: ground-2 gives 61, min+1 gives 61 and
		// max gives 70. GROUND shows that case is ignored, and -3 is taken as a plain height below
		// the region.
		String[][] cases = { { "65", "65" }, { "ground-2", "61" }, { "GROUND", "63" }, { "min+1", "61" },
				{ "max", "70" }, { "-3", "-3" } };
		for (String[] c : cases)
		{
			assertContains(run("as admin //region set rollback-bottom-end " + c[0]), "[admin] The change has been applied.");
			// Setting bob as owner by buy writes a new snapshot, and clearing the owner readies
			// the next round.
			run("as admin //region set owner bob buy", "as admin //region set owner");
			assertEquals(c[0], Integer.parseInt(c[1]), snapshotBottom());
		}
		// These are refused: an unknown word, a dangling operator, a decimal, a non-numeric
		// offset, and a number beyond int range.
		for (String bad : new String[] { "groundfloor", "ground-", "5.5", "max+x", "99999999999" })
			assertContains(run("as admin //region set rollback-bottom-end " + bad), "[admin] Invalid height: '" + bad + "'");
		// A rejected value keeps the last valid one.
		assertContains(run("as admin //region dump"), "Bottom-End:  -3\n");
	}

	@Test
	public void invalidBottomEndsInTheFilesAreReplacedAtLoading() throws IOException
	{
		plot1();
		// Saving "ground" writes a bottom-end entry for the region, which is then corrupted with
		// the server stopped.
		run("as admin //region select plot1", "as admin //region set rollback-bottom-end ground");
		server.stop();
		replaceIn(dataFile("config.yml").toPath(), "bottom-end: \"0\"", "bottom-end: \"floor\"");
		replaceIn(dataFile("worlds/world/regions.yml").toPath(), "bottom-end: ground", "bottom-end: ground+");
		// A new server reads the edited files at startup.
		server = newServer();
		server.start();
		// The region's value is dropped (inherited), the global one falls back to the bundled "0".
		assertContains(run("/region select world plot1", "/region dump"), "Bottom-End:  0 (_global_)");
	}

	@Test
	public void rebuildPlusReportsOperationErrors()
	{
		adminOnPlot1();
		// fence takes no argument, and grass 3 is refused the same way. Removing grass a second
		// time finds nothing left to remove.
		String output = run("as admin //region rebuild+ frobnicate", "as admin //region rebuild+ fence 3",
				"as admin //region set rebuild-operations + nothing", "as admin //region set rebuild-operations + grass 3",
				"as admin //region set rebuild-operations + grass", "as admin //region set rebuild-operations - grass",
				"as admin //region set rebuild-operations - grass");
		assertEquals("[admin] Unknown rebuild operation 'frobnicate'.\n"
				+ "[admin] Wrong number of parameters for this operation.\n"
				+ "[admin] Unknown rebuild operation 'nothing'.\n"
				+ "[admin] Wrong number of parameters for this operation.\n"
				+ "[admin] The change has been applied.\n"
				+ "[admin] The change has been applied.\n"
				+ "[admin] No stored operation matches.", output);

		// Every region of the stand-in WorldGuard is a cuboid, so CUBOID_ONLY cannot be reached. The
		// bundled config.yml sets a ground level, so it is taken away here at both levels.
		RegionForSale rfs = RegionForSale.getInstance();
		// Ground level is cleared in the defaults and in the region itself. An unknown operation
		// is still reported before the missing ground level, and the refused rebuild leaves the
		// grass at 5 64 5.
		rfs.getGlobalRegionManager().getDefaultRegionSettings().setGroundLevel(null);
		rfs.getGlobalRegionManager().getRegionManager(rfs.getServer().getWorld("world")).getRegion("plot1")
				.setGroundLevel(null);
		output = run("as admin //region rebuild+ frobnicate", "as admin //region rebuild+ grass",
				"as admin //region rebuild stone", "block 5 64 5");
		assertEquals("[admin] Unknown rebuild operation 'frobnicate'.\n"
				+ "[admin] The ground level of this region is not set.\n"
				+ "[admin] Usage: //region set ground-level < .me | value >\n"
				+ "[admin] The ground level of this region is not set.\n"
				+ "[admin] Usage: //region set ground-level < .me | value >\nGRASS", output);
	}
}
