/*
 * Checks, through server commands and the plug-in's region objects, the rules trading in regions
 * follows: where settings and limits come from, how prices scale with the unit type, in which
 * order refusals are reported, when offers lapse and how rent times are capped. Each test builds
 * its regions with plot1 or plots, changes one setting at a time with admin or console commands,
 * and reads the effect back as chat output, getters on TradeableRegion or MaxRegionsInfo. Tests
 * that write a world config.yml must restart the server afterwards, and the players are rejoined
 * with restartWithAdmin.
 */
package de.pelmelix.regionforsale.regions;

import static org.junit.Assert.*;

import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;

import de.pelmelix.regionforsale.RegionForSale;
import de.pelmelix.regionforsale.ServerTestBase;
import de.pelmelix.regionforsale.regions.data.MaxRegionsInfo;

/**
 * The rules trading rests on: inheritance, region limits, prices per unit, the can't-reasons, offers and rent times.
 */
public class TradingRulesTest extends ServerTestBase
{
	/**
	 * Ends of the refusal messages; the refusal tests expect them in this order, each reported
	 * until its cause is removed.
	 */
	private static final String DISABLED = "it is not for sale this way", PERMISSION = "you lack the permission",
			MAX = "you have as many regions as you may", PRICE = "you can't afford it", TAKEN = "the region has an owner";

	/** plot1, "plot2" (20 60 0 to 29 70 9), carl with 3000 and, if given, a parent "town" around both. */
	private void plots(String townSetting)
	{
		plot1();
		run("select admin 20 60 0 29 70 9", "tp admin 25 65 5", "as admin //region define normal plot2", "join carl",
				"money carl 3000", "tp bob 5 65 5", "tp carl 5 65 5");
		// The town box -10 50 -10 to 40 80 20 spans plot2's x 20..29 and z 0..9, so a setting on
		// town reaches both plots.
		if (townSetting != null)
			run("select admin -10 50 -10 40 80 20", "as admin //region define parent town",
					"as admin //region set " + townSetting);
	}

	/**
	 * The region comes from the plug-in's own manager for that world, so a WorldGuard region the
	 * plug-in does not keep gives null here.
	 */
	private static TradeableRegion region(String world, String name)
	{
		return (TradeableRegion) RegionForSale.getInstance().getGlobalRegionManager()
				.getRegionManager(org.bukkit.Bukkit.getWorld(world)).getRegion(name);
	}

	private static TradeableRegion region(String name)
	{
		return region("world", name);
	}

	/** Asserts the limit and the counted regions getMaxRegionsInfo gives the player for the region. */
	private void assertLimit(int limit, int has, String player, TradeableRegion region, boolean buy)
	{
		// The last argument picks the buy or the rent limit and count.
		MaxRegionsInfo info = RegionForSale.getInstance().getGlobalRegionManager()
				.getMaxRegionsInfo(server.getPlayer(player), region, buy);
		assertEquals("limit", limit, info.getLimit());
		assertEquals("counted", has, info.getAmountPlayerHas());
	}

	private static void append(String path, String text) throws IOException
	{
		// The true flag opens the file for appending, so the text lands after the existing
		// settings as a new top-level section.
		try (FileWriter writer = new FileWriter(dataFile(path), true))
		{
			writer.write(text);
		}
	}

	private void restartWithAdmin() throws IOException
	{
		// Rejoins admin with the admin permission and bob, which later commands rely on.
		restart();
		run("join admin", "perm admin regionforsale.admin", "join bob");
	}

	@Test
	public void settingsComeFromRegionThenParentsByPriorityThenWorldThenGlobal() throws IOException
	{
		plot1();
		// With no setting anywhere plot1 uses the global rent of 100.
		assertEquals(100, region("plot1").getRent());
		append("worlds/world/config.yml", "economic-settings:\n    costs-per-unit:\n        rent: 50\n");
		restartWithAdmin();
		// The dump names the level a value comes from; _world_ marks the world config.
		assertContains(run("as admin //region select plot1", "as admin //region dump"), "Rent:  50.0 (_world_)");
		run("select admin -10 50 -10 40 80 20", "as admin //region define parent town",
				"as admin //region set price rent 7", "as admin //region set priority 1",
				"select admin -5 55 -5 15 75 15", "as admin //region define parent district",
				"as admin //region set price rent 9", "as admin //region set priority 5");
		// district has the higher priority, 5 against town's 1, so its 9 wins over town's 7.
		assertEquals(9, region("plot1").getRent());
		// Raising town to priority 10 makes its 7 the one used, and the sign at 3 65 -3 shows the
		// new rent at once.
		String output = run("as admin //region select town", "as admin //region set priority 10", "block 3 65 -3",
				"as admin //region select plot1", "as admin //region dump");
		assertContains(output, "plot1 | Buy: 1000 | Rent: 7");
		assertContains(output, "Rent:  7.0 (town)");
		// Parent regions are listed by priority, highest first.
		assertContains(output, "Parent-Regions:  town, district");
		// priority can only be set on parent regions, so it is refused with plot1 selected.
		assertContains(run("as admin //region set priority 2"), "Select a region of the right type first");
		// A value on the region itself beats every parent.
		run("as admin //region set price rent 3");
		assertEquals(3, region("plot1").getRent());
		// Clearing plot1's and town's own rent leaves district's 9; clearing district too falls
		// back to the world's 50.
		run("as admin //region set price rent", "as admin //region select town", "as admin //region set price rent");
		assertEquals(9, region("plot1").getRent());
		run("as admin //region select district", "as admin //region set price rent");
		assertEquals(50, region("plot1").getRent());
	}

	@Test
	public void groupLimitsBeatTheLevelsOwnAndZeroWins()
	{
		plots("group vip max-regions 2");
		run("/region select world plot1", "/region set owner carl");
		// town sets a limit for vips only; the others get the global one (0)
		assertLimit(0, 1, "carl", region("plot2"), true);
		run("perm carl regionforsale.group.vip");
		assertLimit(2, 1, "carl", region("plot2"), true);
		// Now town has its own limit 5 and a group low with 1, and carl is in vip and low; the
		// expected 2 shows a group limit beats the level's own 5 and vip's 2 is taken over low's
		// 1.
		run("as admin //region set max-regions 5", "as admin //region set group low max-regions 1",
				"perm carl regionforsale.group.low");
		assertLimit(2, 1, "carl", region("plot2"), true);
		// Clearing vip's limit leaves low's 1; carl already counts 1, so buying plot2 is refused.
		run("as admin //region set group vip max-regions");
		assertLimit(1, 1, "carl", region("plot2"), true);
		assertContains(run("as carl //region select plot2", "as carl //region buy"), MAX);
		// A group with limit 0 outweighs every other group: the limit becomes 0, nothing is
		// counted and the purchase goes through.
		run("as admin //region set group zero max-regions 0", "perm carl regionforsale.group.zero");
		assertLimit(0, 0, "carl", region("plot2"), true);
		assertContains(run("as carl //region buy"), "The region is yours now.");
		// a limit set on the region itself lets the region count alone
		run("as admin //region select plot1", "as admin //region set max-regions 0");
		assertLimit(1, 0, "carl", region("plot1"), true);
	}

	@Test
	public void buyAndRentLimitsCountOnlyTheirKind() throws IOException
	{
		plots("max-regions 1");
		// carl rents plot1 while town allows 1 region in all and 2 bought ones.
		run("as admin //region set max-regions-buy 2", "/region select world plot1", "/region set owner carl rent");
		// The buy limit counts only bought regions, so the rented plot1 is left out; the general
		// limit of 1 used for renting counts it.
		assertLimit(2, 0, "carl", region("plot2"), true);
		assertLimit(1, 1, "carl", region("plot2"), false);
		assertContains(run("as carl //region select plot2", "as carl //region buy"), "The region is yours now.");
		assertLimit(2, 1, "carl", region("plot2"), true);
		// A group rent limit, 4, outranks town's general 1 for renting.
		run("as admin //region set group vip max-regions-rent 4", "perm carl regionforsale.group.vip");
		assertLimit(4, 1, "carl", region("plot1"), false);
		// the same on the world level
		run("as admin //region remove");
		// With town removed the world sets only a buy limit: buying counts plot2 alone against 1,
		// renting falls back to the global 0 and counts both plot1 and plot2.
		append("worlds/world/config.yml", "permissions:\n    max-regions-per-player-buy: 1\n");
		restartWithAdmin();
		run("join carl");
		assertLimit(1, 1, "carl", region("plot1"), true);
		assertLimit(0, 2, "carl", region("plot1"), false);
	}

	@Test
	public void limitsCountTheRegionsInTheScopeOfTheirLevel() throws IOException
	{
		plots(null);
		// town covers plot1 only and brings its own limit 4; farm lies in world2; bob owns plot1,
		// plot2 and farm.
		run("select admin -5 55 -5 15 75 15", "as admin //region define parent town",
				"as admin //region set max-regions 4", "world load world2", "tp admin 5 65 5 world2",
				"select admin 0 60 0 9 70 9", "as admin //region define normal farm", "/region select world plot1",
				"/region set owner bob", "/region select world plot2", "/region set owner bob",
				"/region select world2 farm", "/region set owner bob");
		// town's limit counts only the regions inside town, here plot1.
		assertLimit(4, 1, "bob", region("plot1"), true);
		// global: every world, without the regions under a parent with its own limit
		assertLimit(0, 2, "bob", region("plot2"), true);
		append("worlds/world/config.yml", "permissions:\n    max-regions-per-player: 3\n");
		restartWithAdmin();
		run("world load world2");
		// The world limit 3 counts bob's regions in world that are not under town: plot2 alone.
		assertLimit(3, 1, "bob", region("plot2"), true);
		// worlds with their own limit are left out of the global count
		assertLimit(0, 1, "bob", region("world2", "farm"), true);
	}

	@Test
	public void pricesFollowTheUnitType()
	{
		plots("unit-type m2");
		TradeableRegion plot1 = region("plot1");
		// plot1 is 10 by 10, so m2 multiplies the unit prices by 100: 1000 buy gives 100000, 500
		// sell 50000, 100 rent 10000.
		assertEquals(100000, plot1.getBuyingPrice());
		assertEquals(50000, plot1.getSellingPrice());
		assertEquals(10000, plot1.getRent());
		run("as admin //region select plot1", "as admin //region set price buy 0.126",
				"as admin //region set price taxes 1");
		// 0.126 per m2 times 100 is 12.6, rounded to 13; taxes 1 times 100 is 100.
		assertEquals(13, plot1.getBuyingPrice());
		assertEquals(100, plot1.getTaxes());
		run("as admin //region set unit-type m3");
		// plot1 holds 1100 blocks (10 by 10 by 11): 0.126 times 1100 is 138.6, so 139, and 500
		// times 1100 is 550000.
		assertEquals(139, plot1.getBuyingPrice());
		assertEquals(550000, plot1.getSellingPrice());
		String output = run("as admin //region set unit-type region", "as admin //region info",
				"as admin //region set unit-type m4");
		// With unit type region the price is the unit price itself, 0.126, shown as 0, and m4 is
		// refused, leaving the type at region.
		assertContains(output, "Price: 0\n");
		assertContains(output, "Taxes: 1\n");
		assertContains(output, "Invalid value.");
		assertEquals(BasicRegion.UnitType.REGION, plot1.getUnitType());
	}

	@Test
	public void cantBuyAndCantRentReasonsComeInTheirOrder()
	{
		plots("max-regions 1");
		// carl owns plot1 against town's limit 1 and has no money, while plot2 is neither buyable
		// nor rentable and asks for both permissions, so all four reasons hold at once.
		run("/region select world plot1", "/region set owner carl", "money carl 0", "as admin //region select plot2",
				"as admin //region set buyable false", "as admin //region set perm-buy true",
				"as admin //region set rentable false", "as admin //region set perm-rent true",
				"as carl //region select plot2");
		String[] reasons = { DISABLED, PERMISSION, MAX, PRICE };
		String[][] fixes = { { "as admin //region set buyable", "as admin //region set rentable" },
				{ "perm carl regionforsale.buy", "perm carl regionforsale.rent" }, { "/region set owner" },
				{ "money carl 100" } };
		// Each round expects the first reason still in force, then removes it; the console's owner
		// fix acts on plot1, which the console has selected.
		for (int i = 0; i < reasons.length; i++)
		{
			assertContains(run("as carl //region buy"), "You can't buy this region: " + reasons[i]);
			assertContains(run("as carl //region rent"), "You can't rent this region: " + reasons[i]);
			run(fixes[i]);
		}
		assertContains(run("as carl //region rent"), "The region is yours now.");
		run("money bob 0", "as bob //region select plot2");
		// An owned region gives its own refusal, whatever the buyer's money.
		assertContains(run("as bob //region buy"), TAKEN);
		assertContains(run("as bob //region rent"), TAKEN);
	}

	@Test
	public void cantAcceptReasonsFollowTheBuyOrRentRules()
	{
		plots("max-regions 1");
		// bob offers plot2 to carl for 10; accepting checks carl against the buy rules in the same
		// order as buying.
		run("/region select world plot1", "/region set owner carl", "/region select world plot2",
				"/region set owner bob buy", "/region set buyable false", "/region set perm-buy true", "money carl 0",
				"perm bob regionforsale.sell",
				"as bob //region select plot2", "as bob //region sell carl 10");
		String[] reasons = { DISABLED, PERMISSION, MAX, PRICE };
		String[] fixes = { "/region set buyable", "perm carl regionforsale.buy",
				"/region select world plot1\n/region set owner\n/region select world plot2", "money carl 10" };
		for (int i = 0; i < reasons.length; i++)
		{
			assertContains(run("as carl //region accept"), "You can't buy this region: " + reasons[i]);
			// The third fix is three console commands, split at the line breaks.
			run(fixes[i].split("\n"));
		}
		// bob ends with 3010: his 3000 and carl's 10.
		assertContains(run("as carl //region accept", "balance bob"), "bob: 3010.0");
		// a rented region is accepted by the rent rules
		run("/region set isBought false", "/region set rentable false", "as carl //region giveto bob");
		assertContains(run("as bob //region accept"), "You can't buy this region: " + DISABLED);
		run("/region set rentable");
		assertContains(run("as bob //region accept"), "The region is yours now.");
		assertTrue(region("plot2").isRented());
	}

	@Test
	public void offersLapseWhenReplacedOrTheRegionChanges()
	{
		plots(null);
		// giveto replaces the pending sale to carl, so carl has nothing to accept.
		run("/region select world plot1", "/region set owner bob buy", "as bob //region select plot1",
				"as bob //region sell carl 10", "as bob //region giveto admin");
		assertContains(run("as carl //region accept"), "There is no offer to accept.");
		// A change of owner drops the pending offer, as does switching between bought and rented
		// below, where the owner stays admin.
		run("as bob //region sell carl 10", "/region set owner admin buy");
		assertContains(run("as carl //region accept"), "There is no offer to accept.");
		run("as admin //region select plot1", "as admin //region sell carl 10", "/region set isBought false");
		assertContains(run("as carl //region accept"), "There is no offer to accept.");
		assertEquals("admin", region("plot1").getOwner());
		run("/region set isBought true", "as admin //region sell carl 10");
		assertContains(run("as carl //region accept"), "The region is yours now.");
	}

	private void assertRent(String duration, long seconds)
	{
		// The expiry must lie between the command's start plus the duration and its end plus the
		// duration, both in whole seconds.
		long before = System.currentTimeMillis() / 1000;
		// trim turns an empty duration into the bare rent command.
		String output = run(("as bob //region rent " + duration).trim());
		long expiry = region("plot1").getLeaseExpiry();
		assertTrue(duration + ": " + output, expiry >= before + seconds
				&& expiry <= System.currentTimeMillis() / 1000 + seconds);
	}

	@Test
	public void rentTimesTakeTheirUnitAndTheCap()
	{
		plot1();
		run("as bob //region select plot1");
		assertRent("30 s", 30);
		assertRent("3 SECS", 3);
		assertRent("5 Minutes", 300);
		assertRent("2 h", 7200);
		assertRent("1 days", 86400);
		// Weeks, zero, negative, non-numeric and unit-less durations are refused, and a good rent
		// still works after each.
		for (String bad : new String[] { "2 weeks", "0 h", "-1 h", "x h", "5" })
		{
			assertContains(run("as bob //region rent " + bad), "Usage: //region rent [<duration> <time-unit>]");
			assertRent("1 days", 86400);
		}
		// Only the first of the three takes: 90 s leaves a max of 1, weeks and a non-number are
		// refused.
		String output = run("as admin //region set max-rent-time 90 s", "as admin //region set max-rent-time 2 weeks",
				"as admin //region set max-rent-time x h");
		assertContains(output, "Usage: //region set max-rent-time [time] [time-unit]");
		assertContains(output, "'x' is not a whole number.");
		assertEquals(Integer.valueOf(1), region("plot1").getMaxRentTime());
		run("as admin //region set max-rent-time 45");
		assertEquals(Integer.valueOf(45), region("plot1").getMaxRentTime());
		run("as admin //region set max-rent-time 2 hours");
		// With a 2 hour cap, a day and a missing duration both give 7200 seconds; a shorter time
		// stays as asked.
		assertRent("1 d", 7200);
		assertRent("", 7200);
		assertRent("1 h", 3600);
		run("as admin //region set group vip max-rent-time 3 h", "perm bob regionforsale.group.vip");
		// The vip group's 3 hours outranks the region's own 2 hours.
		assertRent("1 d", 10800);
		run("as admin //region set group free max-rent-time 0", "perm bob regionforsale.group.free", "as bob //region rent");
		// A group cap of 0 leaves the rent with no expiry.
		assertNull(region("plot1").getLeaseExpiry());
	}
}
