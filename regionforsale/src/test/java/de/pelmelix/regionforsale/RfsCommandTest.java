/*
 * Tests the /rfs commands info, reload, reloadSigns and forgetPlayer, and how player sessions
 * behave around quitting and reloading. Each line passed to run goes to the test server, and run
 * returns everything printed, joined by newlines. Most tests first build plot1, and sometimes
 * plot2. They then change state through commands or by editing the plug-in's YAML files on disk.
 * Afterwards they check the printed text, the sign read back with "block", or the saved files
 * after a restart.
 */
package de.pelmelix.regionforsale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** /rfs info, reload, reloadSigns and forgetPlayer, and the player sessions around them. */
public class RfsCommandTest extends ServerTestBase
{
	/**
	 * Expected "block" output for plot1's sign while nobody owns it: the block type, then the four
	 * sign lines, joined by " | ". "Buy: 1000" matches the buying-price that the reload test edits
	 * in config.yml.
	 */
	private static final String SIGN_FREE = "SIGN_POST | \u00A79[RFS] | plot1 | Buy: 1000 | Rent: 100";
	/**
	 * A sign post whose four lines are all empty.
	 */
	private static final String SIGN_BLANK = "SIGN_POST |  |  |  | ";

	/** Replaces the sign of plot1 by an empty one. */
	private void blankSign()
	{
		// Stone overwrites the old sign first, so the sign_post placed after it carries no text,
		// as the assert confirms.
		run("place 3 65 -3 stone", "place 3 65 -3 sign_post");
		assertEquals(SIGN_BLANK, run("block 3 65 -3"));
	}

	/** A second region "plot2" (20 60 0 to 29 70 9) with a sign at 23 65 -3. */
	private void plot2()
	{
		// The admin here was joined and given permission by plot1, so plot2 must be called after
		// plot1. The admin stands at 25 65 5, inside the new cuboid, while defining it. The sign
		// at 23 65 -3 lies outside every region.
		run("select admin 20 60 0 29 70 9", "tp admin 25 65 5", "as admin //region define normal plot2",
				"sign admin 23 65 -3 [rfs]", "tick 1");
	}

	@Test
	public void infoShowsNameVersionAndAuthor()
	{
		// With the bundled settings, the console output carries neither the update note nor a
		// translation line.
		String console = run("rfs info");
		assertContains(console, "------- RegionForSale -------\nVersion: 1.0.0\nAuthor: ");
		assertFalse(console, console.contains("update available") || console.contains("Translation"));
		// bob gets no permission, yet info still answers him, with each line prefixed "[bob]".
		String player = run("join bob", "as bob /rfs info");
		assertContains(player, "[bob] ------- RegionForSale -------\n[bob] Version: 1.0.0");
	}

	@Test
	public void reloadNeedsAdminAndRereadsTheFiles() throws IOException
	{
		plot1();
		Path config = dataFile("config.yml").toPath();
		// The file is rewritten while the server runs. Nothing changes until a reload rereads it,
		// as the unchanged sign checked at 50 shows.
		Files.writeString(config, Files.readString(config).replace("buying-price: 1000", "buying-price: 1500"));
		assertContains(run("as bob /rfs reload"), "[bob] You don't have the permission to do this.");
		assertEquals(SIGN_FREE, run("block 3 65 -3"));

		// The admin's reload both reads the new price and redraws the sign, which then shows 1500.
		String output = run("as admin /rfs reload");
		assertContains(output, "[admin] RegionForSale has been reloaded.");
		assertContains(output, "Reload complete");
		assertContains(run("block 3 65 -3"), "Buy: 1500");
		// The console may reload as well, without any permission.
		assertContains(run("rfs reload"), "Reload complete");
	}

	@Test
	public void reloadSignsRedrawsAllOrOneWorld()
	{
		plot1();
		// Blanking the sign first makes a redraw visible as its text coming back.
		blankSign();
		assertContains(run("as bob /rfs reloadSigns"), "[bob] You don't have the permission to do this.");
		// An unknown world is refused and nothing is redrawn, so the sign stays blank at 66.
		assertContains(run("rfs reloadSigns nosuchworld"), "There is no world of that name.");
		assertEquals(SIGN_BLANK, run("block 3 65 -3"));
		assertContains(run("rfs reloadSigns world"), "The region signs of world 'world' have been redrawn.");
		assertEquals(SIGN_FREE, run("block 3 65 -3"));
		blankSign();
		// Without a world argument, the signs of all worlds are redrawn.
		assertContains(run("as admin /rfs reloadSigns"), "[admin] All region signs have been redrawn.");
		assertEquals(SIGN_FREE, run("block 3 65 -3"));
	}

	@Test
	public void forgetPlayerFreesHisRegionsAndDropsHisMemberships() throws IOException
	{
		plot1();
		plot2();
		// bob focuses plot1 by clicking its sign and buys it. The admin's focus is still on plot2
		// from defining it, so addmember puts bob into plot2.
		run("tp bob 5 65 5", "click bob 3 65 -3", "as bob //region buy", "as admin //region addmember bob");
		assertContains(run("as bob /rfs forgetPlayer bob"), "[bob] You don't have the permission to do this.");

		// The name is typed as "Bob", yet bob's ownership and membership are both found, so the
		// match ignores case. The reply echoes the name as typed.
		String output = run("rfs forgetPlayer Bob");
		assertContains(output, "Removed as owner of region \"plot1\" (world)");
		assertContains(output, "Removed as member of region \"plot2\" (world)");
		assertContains(output, "All data of player 'Bob' has been removed.");
		// Freeing plot1 redraws its sign with the unowned text.
		assertEquals(SIGN_FREE, run("block 3 65 -3"));
		assertContains(run("as admin //region select plot1", "as admin //region info"), "[admin] Owner: none");
		// After the restart, both RegionForSale's and WorldGuard's saved region files are read, to
		// prove the removal was written to disk.
		restart();
		assertFalse(Files.readString(dataFile("worlds/world/regions.yml").toPath()).contains("bob"));
		assertFalse(Files.readString(Path.of("plugins/WorldGuard/worlds/world/regions.yml")).contains("bob"));
	}

	@Test
	public void forgetPlayerClearsTheOwnerInAnUnloadedWorldsFile() throws IOException
	{
		// plot9 is bought in arena. Then both players move back to world so that arena can be
		// unloaded, which leaves bob's ownership only in arena's regions.yml.
		run("world load arena", "join admin", "perm admin regionforsale.admin", "join bob", "money bob 3000",
				"tp admin 5 65 5 arena", "select admin 0 60 0 9 70 9", "as admin //region define normal plot9",
				"tp bob 5 65 5 arena", "as bob //region select plot9", "as bob //region buy",
				"tp admin 0 65 0 world", "tp bob 0 65 0 world", "world unload arena");
		Path regions = dataFile("worlds/arena/regions.yml").toPath();
		assertContains(Files.readString(regions), "owner: bob");

		// "BOB" matches as well, and "offline" marks a region that was read from the file of an
		// unloaded world.
		assertContains(run("rfs forgetPlayer BOB"), "Removed as owner of region \"plot9\" (arena - offline)");
		String file = Files.readString(regions);
		// Only the owner entry is removed from the file; the region itself stays.
		assertFalse(file, file.contains("owner"));
		assertContains(file, "plot9:");
	}

	@Test
	public void aPlayerWhoQuitsLosesHisFocus()
	{
		plot1();
		assertContains(run("as bob //region select plot1"), "[bob] Region 'plot1' is selected.");
		assertContains(run("as bob //region info"), "[bob] Name: plot1");
		// The selection belongs to the session, so quitting and rejoining drops it.
		run("quit bob", "join bob");
		assertContains(run("as bob //region info"), "[bob] Select a region of the right type first");
	}

	@Test
	public void reloadDropsSessionsAndKeepsTheConsoleFocusOnTheReloadedRegion() throws IOException
	{
		plot1();
		plot2();
		// bob focuses plot1 through its sign, and the console selects plot2 by world and name.
		run("join carol", "money carol 3000", "tp bob 5 65 5", "click bob 3 65 -3", "/region select world plot2");
		// The reload drops bob's session, so his buy fails until he clicks the sign again. The
		// console's focus on plot2 survives, as the owner change at 128 shows by landing on plot2.
		run("rfs reload");
		assertContains(run("as bob //region buy"), "[bob] Select a region of the right type first");
		assertContains(run("click bob 3 65 -3", "as bob //region buy"), "[bob] The region is yours now.");
		assertContains(run("/region set owner carol"), "The change has been applied.");
		assertContains(run("as admin //region select plot1", "as admin //region info"), "[admin] Owner: bob");
		assertContains(run("as admin //region select plot2", "as admin //region info"), "[admin] Owner: carol");

		assertContains(run("as bob //region sell carol 100"), "[carol] bob offers you region 'plot1' for 100.0.");
		// A reload between offer and accept discards the offer, so carol pays nothing and keeps
		// 3000.
		run("rfs reload");
		assertContains(run("as carol //region accept"), "[carol] There is no offer to accept.");
		assertContains(run("balance carol"), "carol: 3000.0");
		// After a restart, both owners must be found in the saved file.
		restart();
		String regions = Files.readString(dataFile("worlds/world/regions.yml").toPath());
		assertContains(regions, "owner: bob");
		assertContains(regions, "owner: carol");
	}
}
