/*
 * Tests the admin's set-up commands against a live server: region names are shared between
 * tradeable and parent regions, plot1 inherits from the parent "town" that encloses it, and
 * deletion removes signs and parent links. Player commands use "//region" and act on the player's
 * selection. The console's "/region" needs the world name as an extra argument. Some tests stop or
 * restart the server to check what regions.yml and parent-regions.yml keep.
 */
package de.pelmelix.regionforsale;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

/** The admin's //region sub-commands that set regions up: define, addParent, delete, listAll, dump, select. */
public class RegionSetupTest extends ServerTestBase
{
	/** plot1 with its sign, and the parent region "town" around it. */
	private void plot1InTown()
	{
		plot1();
		// town spans -50 to 50 horizontally and 50 to 80 vertically, enclosing plot1.
		run("select admin -50 50 -50 50 80 50", "as admin //region define parent town");
	}

	@Test
	public void definesNormalAndParentRegions()
	{
		run("join admin", "perm admin regionforsale.admin", "select admin 0 60 0 9 70 9", "tp admin 5 65 5");
		String output = run("as admin //region define normal plot1");
		assertContains(output, "[admin] The ground level of the region has been set to 64.");
		assertContains(output, "[admin] Now place a sign with the sign tag");
		// One name cannot be used twice, whether as a tradeable or as a parent region.
		assertContains(run("as admin //region define parent plot1"), "[admin] A region of that name exists already.");
		run("select admin -50 50 -50 50 80 50", "as admin //region define parent town");
		assertContains(run("as admin //region define normal town"), "[admin] A region of that name exists already.");
		output = run("as admin //region listAll");
		assertContains(output, "[admin]  plot1\n[admin] Regions in gray have no sign.\n[admin] Parent regions:\n[admin]  town");
		// plot1 lies in town, so it inherits from it.
		assertContains(run("as admin //region select plot1", "as admin //region dump"), "| Parent-Regions:  town");
		// A player without the admin permission defines nothing.
		run("join bob", "select bob 20 60 0 29 70 9");
		assertContains(run("as bob //region define normal plot2"), "[bob] You don't have the permission to do this.");
		// Matching "plot1" followed by a line break shows no plot2 was added, since it would be
		// listed as "plot1, plot2".
		assertContains(run("as admin //region listAll"), "[admin]  plot1\n");
	}

	@Test
	public void addsAnExistingWorldGuardRegionAsParent() throws IOException
	{
		plot1();
		// Single-slash /region define creates plain WorldGuard regions, which addParent can then
		// take over as parents.
		run("select admin -50 50 -50 50 80 50", "as admin /region define town", "select admin 60 50 60 70 80 70",
				"as admin /region define city");
		assertContains(run("as admin //region addParent town"), "[admin] The region has been added.");
		// The console form names the world before the region.
		assertContains(run("/region addParent world city"), "The region has been added.");
		assertContains(run("as admin //region addParent nosuch"), "[admin] There is no region of that name.");
		// A tradeable region can't become a parent region.
		assertContains(run("as admin //region addParent plot1"), "[admin] There is no region of that name.");
		assertContains(run("/region addParent nowhere town"), "There is no world of that name.");
		assertContains(run("/region listAll world"), "Parent regions:\n city, town");
		// Only town becomes plot1's parent; city, from 60 to 70, does not contain plot1.
		assertContains(run("as admin //region select plot1", "as admin //region dump"), "| Parent-Regions:  town");
		server.stop();
		String parents = Files.readString(dataFile("worlds/world/parent-regions.yml").toPath());
		assertTrue(parents, parents.contains("town:") && parents.contains("city:"));
		server = null;
	}

	@Test
	public void deletesRegions() throws IOException
	{
		plot1InTown();
		// A second sign at 4 65 -3 gives plot1 two signs.
		run("sign admin 4 65 -3 [rfs]", "click admin 5 64 5", "as admin //region select plot1");
		String output = run("as admin //region delete", "block 3 65 -3", "block 4 65 -3");
		assertContains(output, "[admin] Region 'plot1' has been removed from RegionForSale.");
		// Deletion turned both sign blocks into air.
		assertContains(output, "AIR\nAIR");
		assertContains(run("as admin //region listAll"), "[admin] All regions of this world:\n[admin] none");
		assertContains(run("as admin //region select plot1"), "[admin] There is no region of that name.");
		// The WorldGuard region stays and can be made tradeable again; deleting the parent detaches it.
		// The console's deletion clears its focus, so the region made tradeable again isn't selected.
		run("sign admin 4 65 -3 [rfs]", "click admin 5 64 5", "/region select world plot1", "/region delete",
				"sign admin 4 65 -3 [rfs]", "click admin 5 64 5");
		// With nothing selected the console's /region info asks for a selection.
		assertContains(run("/region info"), "Select a region of the right type first");
		run("as admin //region select town");
		// remove works like delete, here on a parent region.
		assertContains(run("as admin //region remove"), "[admin] Region 'town' has been removed from RegionForSale.");
		assertContains(run("as admin //region select plot1", "as admin //region dump"), "| Parent-Regions:  \n");
		server.stop();
		String regions = Files.readString(dataFile("worlds/world/regions.yml").toPath());
		// The saved region keeps only the sign placed after the deletion.
		assertTrue(regions, regions.contains("- 4, 65, -3") && !regions.contains("3, 65, -3"));
		assertFalse(Files.readString(dataFile("worlds/world/parent-regions.yml").toPath()).contains("town"));
		server = null;
	}

	@Test
	public void listsAllRegionsOfAWorld()
	{
		plot1InTown();
		run("select admin 20 60 0 29 70 9", "as admin //region define normal plot2");
		// plot2 has no sign.
		String output = run("/region listAll world");
		// plot2 has no sign: it is listed in gray, and a hint follows.
		assertContains(output, "All regions of this world:\n plot1, plot2\nRegions in gray have no sign.\n"
				+ "Parent regions:\n town");
		// Without a world the console gets its usage line.
		assertContains(run("/region listAll"), "Console Usage: /region listAll <world>");
		assertContains(run("/region listAll nowhere"), "There is no world of that name.");
		assertContains(run("as bob //region listAll"), "[bob] You don't have the permission to do this.");
	}

	@Test
	public void dumpsTheSettingsAndWhereTheyComeFrom()
	{
		plot1InTown();
		run("as admin //region select town", "as admin //region set price buy 700", "as admin //region select plot1",
				"as admin //region set price sell 300");
		String output = run("as admin //region dump");
		assertContains(output, "| Name:  plot1");
		// An inherited value is followed by the name of the region it came from; a value set on
		// the region itself has no suffix.
		assertContains(output, "|     Buy:  700.0 (town)");
		assertContains(output, "|     Sell:  300.0\n");
		// Values set nowhere else come from _global_.
		assertContains(output, "|     Rent:  100.0 (_global_)");
		assertContains(run("as admin //region select town", "as admin //region dump"), "| Priority:  0");
	}

	@Test
	public void readsRegionsOwnersSettingsAndSignsBackAfterARestart() throws IOException
	{
		plot1InTown();
		run("as admin //region select plot1", "as admin //region set price buy 700", "tp bob 5 65 5",
				"click bob 3 65 -3", "as bob //region buy");
		restart();
		// After the restart players must join again and admin's permission be granted again before
		// commands work.
		run("join admin", "perm admin regionforsale.admin", "join bob", "tp bob 5 65 5");
		String output = run("click bob 3 65 -3");
		assertContains(output, "[bob] Owner: bob bought");
		assertContains(output, "[bob] Price: 700");
		assertContains(run("as admin //region listAll"), "[admin]  plot1\n[admin] Parent regions:\n[admin]  town");
		assertContains(run("as admin //region select plot1", "as admin //region dump"), "| Parent-Regions:  town");
	}

	@Test
	public void selectsRegionsByNameNumberOrWorld()
	{
		plot1InTown();
		run("tp bob 5 65 5", "click bob 3 65 -3", "as bob //region buy");
		assertContains(run("as bob //region select town"), "[bob] Region 'town' is selected.");
		// "#1" is an index into bob's own list of regions, here plot1, the one he bought.
		assertContains(run("as bob //region select #1"), "[bob] Region 'plot1' is selected.");
		// A bare number is taken as a region name, and there is no region called "2".
		assertContains(run("as bob //region select 2"), "[bob] There is no region of that name.");
		// The world name is matched ignoring case.
		assertContains(run("as bob //region select WORLD plot1"), "[bob] Region 'plot1' is selected.");
		assertContains(run("/region select world plot1"), "Region 'plot1' is selected.");
		assertContains(run("/region info"), "Owner: bob bought");
		assertContains(run("/region select plot1"), "Console Usage: /region select <world> <region-name>");
		assertContains(run("/region select world nosuch"), "There is no region of that name.");
		assertContains(run("/region select nowhere plot1"), "There is no world of that name.");
	}
}
