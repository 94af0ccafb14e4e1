/*
 * Tests the //region commands for trading and managing a region against a live server. Results are
 * read from the chat output, from balances, from the sign read with "block" (the block type, then
 * the lines joined by " | "), and from the TradeableRegion object taken from the plug-in's region
 * manager. A free sign shows the offer, such as "Buy: 1000 | Rent: 100"; an owned one shows the
 * owner and "bought" or "rented". plots adds plot2, 20 metres along x from plot1, for tests that
 * need two regions.
 */
package de.pelmelix.regionforsale;

import static org.junit.Assert.*;

import java.util.UUID;

import org.bukkit.Location;
import org.junit.Test;

import com.sk89q.worldguard.domains.DefaultDomain;

import de.pelmelix.regionforsale.regions.TradeableRegion;

/**
 * The //region sub-commands set, info, list, find, locate, warp and trading, one test each.
 */
public class RegionTradingTest extends ServerTestBase
{
	/** plot1 and a second region "plot2" (20 60 0 to 29 70 9) with a sign at 23 65 -3; carl joins. */
	protected void plots()
	{
		plot1();
		// admin defines plot2 standing inside it; carl gets 3000, and bob and carl both start at 5
		// 65 5.
		run("select admin 20 60 0 29 70 9", "tp admin 25 65 5", "as admin //region define normal plot2",
				"sign admin 23 65 -3 [rfs]", "tick 1", "join carl", "money carl 3000", "tp bob 5 65 5", "tp carl 5 65 5");
	}

	protected TradeableRegion region(String name)
	{
		// The cast assumes the name belongs to a tradeable region.
		return (TradeableRegion) RegionForSale.getInstance().getGlobalRegionManager()
				.getRegionManager(server.getWorld("world")).getRegion(name);
	}

	@Test
	public void setsEconomicSettings()
	{
		plot1();
		// With unit-type m2 prices count per square metre of plot1's 10 by 10 footprint: 10 × 100
		// = 1000 to buy and 0.5 × 100 = 50 to rent.
		String output = run("as admin //region set unit-type m2", "as admin //region set price buy 10",
				"as admin //region set price rent 0.5", "as admin //region info", "block 3 65 -3");
		assertContains(output, "[admin] Price: 1000");
		assertContains(output, "[admin] Rent: 50");
		assertContains(output, "plot1 | Buy: 1000 | Rent: 50");
		// "no" is accepted as false; the sign's buy and rent fields become empty and info prints
		// no Price or Rent lines.
		output = run("as admin //region set buyable false", "as admin //region set rentable no", "block 3 65 -3",
				"as admin //region info");
		assertContains(output, "SIGN_POST | \u00A79[RFS] | plot1 |  | ");
		assertFalse(output.contains("Price:"));
		assertFalse(output.contains("Rent:"));
	}

	@Test
	public void setsAccessRulesAndLimitsThatOutliveARestart() throws Exception
	{
		plot1();
		String output = run("as admin //region set perm-buy true", "as admin //region set perm-rent 1",
				"as admin //region set max-regions 1", "as admin //region set max-regions-rent 2",
				"as admin //region set group vip max-regions 2", "as admin //region set max-rent-time 2 h");
		// The -1 limit keeps a trailing empty piece, so the count of pieces minus one is the
		// number of confirmations, even if the message ends the output.
		assertEquals(6, output.split("The change has been applied.", -1).length - 1);
		restart();
		output = run("join admin", "perm admin regionforsale.admin", "as admin //region select plot1",
				"as admin //region dump");
		assertContains(output, "| Perm-Buy:  true\n");
		assertContains(output, "| Perm-Rent:  true\n");
		// Group limits are listed under Max-Regions as "group:limit".
		assertContains(output, "| Max-Regions:  1\n[admin] |     Groups:  vip:2");
		assertContains(output, "| Max-Regions-Rent:  2\n");
		// "2 h" is stored in minutes: 120.
		assertContains(output, "| Max-Rent-Time:  120\n");
		// Settings left unset show their source, here _global_.
		assertContains(output, "| Buyable:  true (_global_)");
	}

	@Test
	public void setsRebuildAndRollbackSettings()
	{
		plot1();
		// ground-level .me with admin standing at y 70 stores 69.
		String output = run("tp admin 5 70 5", "as admin //region set ground-level .me",
				"as admin //region set auto-rebuild true", "as admin //region set auto-rebuild-id wool:14",
				"as admin //region set auto-rebuild-id nonsense", "as admin //region set rebuild-operations + fence",
				"as admin //region set rebuild-operations + grass", "as admin //region set rebuild-operations + bogus",
				"as admin //region set rebuild-operations - fen", "as admin //region set rollback enabled",
				"as admin //region set rollback-bottom-end ground-5", "as admin //region set rollback-bottom-end x",
				"as admin //region dump");
		assertContains(output, "[admin] Invalid value.");
		assertContains(output, "[admin] Unknown rebuild operation 'bogus'.");
		assertContains(output, "[admin] Invalid height: 'x'");
		// wool:14 is stored in the numeric form 35:14. Of the operations only grass remains: fence
		// was removed by its prefix "fen", and bogus was rejected. ground-5 is accepted as a
		// bottom end, while "x" is not.
		assertContains(output, "Auto-rebuild:  true\n[admin] |     Block-Id:  35:14\n[admin] |     Operations:  \n"
				+ "[admin] |      - grass\n[admin] |     Rollback\n[admin] |         Enabled:  true\n"
				+ "[admin] |         Bottom-End:  ground-5\n[admin] |     Ground-Level:  69");
	}

	@Test
	public void setsTheWarpAndWarpsThere()
	{
		plot1();
		run("tp admin 7 66 8", "as admin //region set warp", "/region select world plot1", "/region set owner bob",
				"tp bob 100 65 100");
		String output = run("as bob //region warp #1");
		assertContains(output, "[bob] You are now at the teleport point of region 'plot1'.");
		Location location = server.getPlayer("bob").getLocation();
		assertEquals(7, location.getBlockX());
		// The warp puts bob at the point admin set, x 7 and z 8.
		assertEquals(8, location.getBlockZ());
		// bob owns one region, so there is no #2.
		assertContains(run("as bob //region warp #2"), "[bob] There is no region of that name.");
		run("as admin //region set warp -remove");
		assertContains(run("as admin //region warp"), "no teleport point");
	}

	@Test
	public void setsTheOwnerAndWhetherItIsBought()
	{
		plot1();
		// A trailing "buy" makes the owner a buyer, shown as "bought" on the sign.
		assertContains(run("as admin //region set owner bob buy", "block 3 65 -3"), "plot1 | bob | bought");
		assertEquals("bob", region("plot1").getOwner());
		assertContains(run("as admin //region set isBought false", "block 3 65 -3"), "plot1 | bob | rented");
		assertTrue(region("plot1").isRented());
		// set owner without a name frees the region, and the sign shows the offer again.
		assertContains(run("as admin //region set owner", "block 3 65 -3"), "plot1 | Buy: 1000 | Rent: 100");
		assertNull(region("plot1").getOwner());
		// without a word a free region that can only be rented becomes rented
		run("as admin //region set buyable false", "as admin //region set owner bob");
		assertTrue(region("plot1").isRented());
	}

	@Test
	public void showsRegionInfoOnSignClickAndCommand()
	{
		plot1();
		String output = run("tp bob 5 65 5", "click bob 3 65 -3");
		assertContains(output, "[bob] Name: plot1");
		assertContains(output, "[bob] Owner: none");
		// Size is width x length x height, together with how far the region reaches below its
		// ground level.
		assertContains(output, "[bob] Size: 10x10x11 (depth below ground: 5)");
		assertContains(output, "[bob] You can buy it: yes");
		output = run("/region select world plot1", "/region set owner bob", "as bob //region info");
		assertContains(output, "[bob] Owner: bob bought");
		// An owner set from the console already has a payment due in one full period.
		assertContains(output, "[bob] Next payment in: 1 day");
		assertFalse(output.contains("You can buy it"));
	}

	@Test
	public void listsTheRegionsOfAPlayer()
	{
		plots();
		assertContains(run("as bob //region list"), "[bob] Your regions:\n[bob] none");
		// admin's selection is still plot2 from its definition, so plot2 is rented and the console
		// makes plot1 bought.
		run("as admin //region set owner bob rent", "/region select world plot1", "/region set owner bob buy");
		String output = run("as carl //region list bob");
		assertContains(output, "[carl] The regions of bob:");
		assertContains(output, "[carl] #1 [World world]  plot1 bought\n[carl] #2 [World world]  plot2 rented");
		assertContains(run("/region list bob"), "#2 [World world]  plot2 rented");
		assertContains(run("/region list"), "/region list <playername>");
	}

	@Test
	public void findsTheNearestRegionsForSale()
	{
		plots();
		// Regions as far away as another one are listed too.
		assertContains(run("tp carl 14.5 65 4.5", "as carl //region find"), "[carl] plot1 (10m)\n[carl] plot2 (10m)");
		String output = run("tp carl 30 65 5", "as carl //region find");
		// From x 30 plot2 is 5.5 and plot1 25.5 metres away, shown cut to whole metres and nearest
		// first.
		assertContains(output, "[carl] The nearest regions for sale:\n[carl] plot2 (5m)\n[carl] plot1 (25m)");
		run("/region select world plot2", "/region set owner bob");
		output = run("as carl //region find");
		// A region with an owner is no longer for sale and drops out of the list.
		assertFalse(output.contains("plot2"));
		assertContains(output, "[carl] plot1 (25m)");
	}

	@Test
	public void pointsTheCompassAtARegion()
	{
		plots();
		assertContains(run("as carl //region locate plot2"), "[carl] Your compass points to region 'plot2'.");
		Location target = server.getPlayer("carl").getCompassTarget();
		// The compass points at plot2's horizontal centre: (20 + 29 + 1) / 2 = 25 blocks, that is
		// 24.5 as a coordinate.
		assertEquals(24.5, target.getX(), 0.01);
		assertEquals(4.5, target.getZ(), 0.01);
		run("/region select world plot2", "/region set owner bob");
		// Once plot2 has an owner, only the owner may locate it.
		assertContains(run("as carl //region locate plot2"), "[carl] You don't have the permission");
		assertContains(run("as bob //region locate plot2"), "[bob] Your compass points to region 'plot2'.");
		assertContains(run("as carl //region locate nowhere"), "[carl] There is no region of that name.");
	}

	@Test
	public void buysWithEnoughMoneyOnly()
	{
		plots();
		String output = run("money carl 999", "as carl //region select plot1", "as carl //region buy",
				"balance carl");
		// 999 is one short of the price of 1000, and nothing is taken.
		assertContains(output, "[carl] You can't buy this region: you can't afford it");
		assertContains(output, "carl: 999.0");
		output = run("money carl 1000", "as carl //region buy", "balance carl", "block 3 65 -3");
		assertContains(output, "[carl] 1000 has been taken from your account for region 'plot1'.");
		// The exact price is enough, and the balance ends at 0.
		assertContains(output, "carl: 0.0");
		assertContains(output, "plot1 | carl | bought");
		assertTrue(region("plot1").isBought());
	}

	@Test
	public void rentsForATimeAndNotPastTheLimit()
	{
		plots();
		// A parent with max-regions 1 spans both plots, so its limit counts for both.
		run("select admin -10 50 -10 40 80 20", "as admin //region define parent town",
				"as admin //region set max-regions 1");
		long now = System.currentTimeMillis() / 1000;
		String output = run("as bob //region select plot1", "as bob //region rent 2 h", "balance bob",
				"as bob //region info");
		assertContains(output, "[bob] 100 has been taken from your account for region 'plot1'.");
		assertContains(output, "bob: 2900.0");
		assertContains(output, "[bob] Owner: bob rented");
		assertContains(output, "[bob] Lease ends in: ");
		long expiry = region("plot1").getLeaseExpiry();
		// Two hours is 7200 seconds, with up to 2 seconds of slack for the command's run time.
		assertTrue(expiry >= now + 7200 && expiry <= now + 7202);
		output = run("as bob //region select plot2", "as bob //region rent 2 h");
		assertContains(output, "[bob] You can't rent this region: you have as many regions as you may");
		assertNull(region("plot2").getOwner());
	}

	@Test
	public void sellsBackToTheServerAfterAWarning()
	{
		plot1();
		run("as bob //region select plot1", "as bob //region buy");
		String output = run("as bob //region sell", "balance bob", "block 3 65 -3");
		assertContains(output, "[bob] 500 has been paid into your account.\n[bob] The region has been sold.");
		// 3000 - 1000 for buying + 500 for selling back = 2500.
		assertContains(output, "bob: 2500.0");
		assertContains(output, "plot1 | Buy: 1000 | Rent: 100");
		run("as admin //region set auto-rebuild true", "as bob //region buy");
		// With auto-rebuild on, the first sell only warns and bob keeps the region; the repeated
		// command sells it.
		assertContains(run("as bob //region sell"), "[bob] Region 'plot1' will be rebuilt when you give it up.");
		assertEquals("bob", region("plot1").getOwner());
		assertContains(run("as bob //region sell"), "[bob] The region has been sold.");
		assertNull(region("plot1").getOwner());
	}

	@Test
	public void unrentsARentedRegionOnly()
	{
		plot1();
		run("as bob //region select plot1", "as bob //region buy");
		assertContains(run("as bob //region unrent"), "[bob] This region is not rented.");
		run("as bob //region sell", "as bob //region rent");
		String output = run("as bob //region unrent", "balance bob", "block 3 65 -3");
		assertContains(output, "[bob] The region has been sold.");
		// 3000 - 1000 + 500 - 100 for the rent = 2400: giving up a rented region pays nothing
		// back.
		assertContains(output, "bob: 2400.0");
		assertContains(output, "plot1 | Buy: 1000 | Rent: 100");
		assertNull(region("plot1").getOwner());
	}

	@Test
	public void offersARegionToAPlayerWhoAccepts()
	{
		plots();
		run("money carl 100", "as bob //region select plot1", "as bob //region buy");
		String output = run("as bob //region sell carl 50");
		assertContains(output, "[bob] You offered region 'plot1' to carl for 50.0.");
		assertContains(output, "[carl] bob offers you region 'plot1' for 50.0.");
		output = run("as carl //region accept", "balance bob", "balance carl", "block 3 65 -3");
		assertContains(output, "[bob] 50.0 has been paid into your account.\n[bob] The region has been sold.");
		assertContains(output, "[carl] The region is yours now.");
		// bob 2000 + 50 = 2050, carl 100 - 50 = 50.
		assertContains(output, "bob: 2050.0\ncarl: 50.0");
		assertContains(output, "plot1 | carl | bought");
		assertContains(run("as carl //region accept"), "[carl] There is no offer to accept.");
		// A price that is not a number is rejected.
		assertContains(run("as carl //region sell bob x"), "[carl] Invalid value.");
		assertContains(run("as carl //region giveto bob"), "[bob] carl gives you region 'plot1' (bought).");
		output = run("as bob //region accept", "balance bob", "balance carl");
		// giveto offers the region for nothing: accepting moves it to bob while both balances stay
		// the same.
		assertContains(output, "bob: 2050.0\ncarl: 50.0");
		assertEquals("bob", region("plot1").getOwner());
	}

	@Test
	public void addsAndRemovesMembersThroughWorldGuard()
	{
		plot1();
		run("/region select world plot1", "/region set owner bob", "join carl");
		String output = run("as bob //region select plot1", "as bob //region addmember carl", "as bob //region info");
		assertContains(output, "[bob] Members: carl");
		// Members are kept in the WorldGuard region's own member list.
		assertTrue(region("plot1").getWorldGuardRegion().getMembers().contains("carl"));
		output = run("as bob //region delmember carl", "as bob //region info");
		assertFalse(output.contains("Members:"));
		assertFalse(region("plot1").getWorldGuardRegion().getMembers().contains("carl"));

		// Offline members stored by UUID: carl, who doesn't own plot1, may not remove them; bob removes all.
		DefaultDomain members = region("plot1").getWorldGuardRegion().getMembers();
		members.addPlayer(UUID.randomUUID());
		members.addPlayer(UUID.randomUUID());
		// UUIDs added directly to the domain stand for members who are not online; carl, not the
		// owner, may not remove them.
		output = run("as carl //region select plot1", "as carl //region delmember +UUID");
		assertContains(output, "[carl] You don't have the permission to do this.");
		assertEquals(2, members.getUniqueIds().size());
		run("as bob //region delmember +UUID");
		// "+UUID" from the owner removes every member stored only by UUID.
		assertTrue(members.getUniqueIds().isEmpty());
	}

	@Test
	public void setsWorldGuardFlags()
	{
		plot1();
		// With more words than the flag command takes, its usage line is printed.
		assertContains(run("as admin //region flag greeting a b c d"), "//region flag <flag> [-g group] [value]");
	}
}
