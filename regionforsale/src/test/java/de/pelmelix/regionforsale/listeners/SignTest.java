package de.pelmelix.regionforsale.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

import de.pelmelix.regionforsale.ServerTestBase;

/** Region signs: written (BlockListener), connected by a click into the region (PlayerListener), removed. */
public class SignTest extends ServerTestBase
{
	private static final String PROMPT = "[admin] Now right-click into the region this sign belongs to.";

	@Test
	public void connectsASignToTheRegionClickedInto() throws IOException
	{
		plot1();
		assertContains(run("block 3 65 -3"), "SIGN_POST | \u00A79[RFS] | plot1 | Buy: 1000 | Rent: 100");
		assertContains(run("sign admin 20 65 20 [rfs]"), PROMPT);
		String output = run("click admin 5 64 5", "tick 1", "block 20 65 20");
		assertContains(output, "[admin] The sign has been connected to region 'plot1'.");
		assertContains(output, "[admin] The region now has 2 signs.");
		assertContains(output, "SIGN_POST | \u00A79[RFS] | plot1 | Buy: 1000 | Rent: 100");
		server.stop();
		String regions = Files.readString(dataFile("worlds/world/regions.yml").toPath());
		assertTrue(regions, regions.contains("- 3, 65, -3\n") && regions.contains("- 20, 65, 20\n"));
		server = null;
	}

	@Test
	public void connectsOnlyWhereExactlyOneRegionCanTakeTheSign()
	{
		plot1();
		run("select admin -50 50 -50 50 80 50", "as admin //region define parent town",
				"select admin 5 60 5 14 70 14", "as admin /region define plot2");
		assertContains(run("sign admin 30 65 30 [rfs]"), PROMPT);
		assertContains(run("click admin 100 64 100"), "[admin] There is no region at this place.");
		// Only the parent region town lies here, and a parent region takes no sign.
		assertContains(run("click admin 30 64 30"), "[admin] There is no region at this place.");
		String output = run("click admin 7 64 7");
		assertContains(output, "[admin] There are several regions at this place:\n[admin] plot1, plot2\n"
				+ "[admin] Right-click a place where only one of them lies.");
		assertEquals("SIGN_POST | \u00A79[RFS] |  |  | ", run("block 30 65 30"));
		// The sign still waits: a click where only plot2 (a plain WorldGuard region) lies makes it tradeable.
		output = run("click admin 12 64 12", "tick 1", "block 30 65 30", "as admin //region listAll");
		assertContains(output, "[admin] The sign has been connected to region 'plot2'.");
		assertContains(output, "SIGN_POST | \u00A79[RFS] | plot2 | Buy: 1000 | Rent: 100");
		assertContains(output, "[admin]  plot1, plot2\n[admin] Parent regions:\n[admin]  town");
	}

	@Test
	public void onlyAdminsWriteOrBreakRegionSigns()
	{
		plot1();
		// Without the admin permission the tag is refused and the sign stays as written: no region sign.
		assertContains(run("sign bob 20 65 20 [rfs]"), "[bob] You don't have the permission to do this.");
		assertEquals("", run("click bob 20 65 20"));
		assertEquals("SIGN_POST | [rfs] |  |  | ", run("block 20 65 20"));
		assertEquals("", run("sign bob 21 65 20 hello"));
		assertContains(run("break bob 3 65 -3"), "[bob] You don't have the permission to do this.");
		assertContains(run("block 3 65 -3"), "SIGN_POST | \u00A79[RFS] | plot1 |");
		// An admin's tag counts in any case, or written with its colour; other signs are no concern.
		assertContains(run("sign admin 22 65 20 [Rfs]", "block 22 65 20"), PROMPT + "\nSIGN_POST | \u00A79[RFS] |");
		assertContains(run("sign admin 23 65 20 \u00A79[RFS]"), PROMPT);
		assertEquals("", run("sign admin 24 65 20 [shop]"));
		assertEquals("", run("break admin 24 65 20"));
	}

	@Test
	public void removesBrokenAndStraySigns() throws IOException
	{
		plot1();
		assertEquals("AIR", run("break admin 3 65 -3", "block 3 65 -3").replaceAll("\\[INFO\\].*\n", ""));
		assertContains(run("as admin //region listAll"), "[admin]  plot1\n[admin] Regions in gray have no sign.");
		// The second sign replaces the admin's pending one: the first is a stray tagged sign now.
		run("sign admin 40 65 40 [rfs]", "sign admin 41 65 41 [rfs]");
		assertEquals("", run("click bob 41 65 41"));
		assertContains(run("click bob 40 65 40", "block 40 65 40"),
				"[bob] This sign wasn't connected to a region and has been removed.\nAIR");
		assertContains(run("block 41 65 41"), "SIGN_POST");
		server.stop();
		assertContains(Files.readString(dataFile("worlds/world/regions.yml").toPath()), "signs: []");
		server = null;
	}
}
