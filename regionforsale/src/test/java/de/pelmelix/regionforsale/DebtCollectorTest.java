/*
 * Tests the periodic collection of rent, taxes and lease ends. Each test has bob take plot1, stops
 * the server, rewrites a timestamp in regions.yml and starts a fresh server on the same data
 * files. It then runs at least 100 ticks so the first collection pass happens, and checks bob's
 * balance, the sign, the owner changes caught by the listener from start, and the timestamp saved
 * back. edit and saved only touch regions.yml while the server is stopped, because a stop writes
 * the file again. Tests that stop the server themselves leave the field null.
 */
package de.pelmelix.regionforsale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import de.pelmelix.regionforsale.api.RegionForSaleListener;
import de.pelmelix.regionforsale.api.events.RegionAddRemoveEvent;
import de.pelmelix.regionforsale.api.events.RegionMemberAddRemoveEvent;
import de.pelmelix.regionforsale.api.events.RegionOwnerChangeEvent;

/**
 * The debt collector: its first run is 100 ticks after the start. Time passes by editing
 * regions.yml between a stop and the next start; one withdrawal period is 1440 minutes.
 */
public class DebtCollectorTest extends ServerTestBase
{
	/**
	 * One day in seconds, the unit of the timestamps in regions.yml; putting last-withdrawal at
	 * DAY + 10 seconds ago makes a 1440-minute period ten seconds overdue.
	 */
	private static final long DAY = 86400;

	/**
	 * Filled by the listener from start in event order, for example "bob -> null SEIZED"; being an
	 * instance field it keeps entries across the restarts within one test.
	 */
	private final List<String> ownerChanges = new ArrayList<>();

	/** plot1, taken by bob with the given command ("buy" or "rent ..."). */
	private void bobTakes(String command)
	{
		plot1();
		// The click on plot1's sign selects the region for bob, so the //region command that
		// follows acts on plot1.
		run("tp bob 5 65 5", "click bob 3 65 -3", "as bob //region " + command);
	}

	private static long now()
	{
		// Unix seconds, the same unit as the values written to and read from regions.yml, so
		// comparisons only need a few seconds of slack.
		return System.currentTimeMillis() / 1000L;
	}

	/** Sets plot1's info.&lt;key&gt; in regions.yml (with the server stopped). */
	private static void edit(String key, long value) throws IOException
	{
		Path regions = dataFile("worlds/world/regions.yml").toPath();
		String yml = Files.readString(regions);
		// Fails with the whole file as the message when the key is missing, because replaceAll
		// would otherwise change nothing and the test would run on stale data.
		assertTrue(yml, yml.contains(key + ": "));
		// Every "key: digits" occurrence is replaced; with plot1 as the only region in the world
		// that is plot1's value.
		Files.writeString(regions, yml.replaceAll(key + ": \\d+", key + ": " + value));
	}

	/** Starts a new server on the same files, gives bob the money and records owner changes. */
	private void start(int money) throws IOException
	{
		server = newServer();
		server.start();
		run("money bob " + money);
		// Registered after the start and the money command, so the list records only what the
		// collector does in the ticks the test runs afterwards.
		RegionForSale.getInstance().registerEvents(new RegionForSaleListener()
		{
			public void onRegionOwnerChange(RegionOwnerChangeEvent e)
			{
				// The old or new owner can be null, and concatenation prints it as "null".
				ownerChanges.add(e.getOldOwner() + " -> " + e.getNewOwner() + " " + e.getReason());
			}

			// Left empty: the tests only look at owner changes.
			public void onRegionAddRemove(RegionAddRemoveEvent e)
			{
			}

			public void onRegionMemberAddRemove(RegionMemberAddRemoveEvent e)
			{
			}
		});
	}

	/**
	 * The order is required: stopping saves regions.yml, so an edit made before the stop would be
	 * overwritten.
	 */
	private void restartWith(String key, long value, int money) throws IOException
	{
		server.stop();
		edit(key, value);
		start(money);
	}

	/** plot1's info.&lt;key&gt; in the saved regions.yml, or null. */
	private static Long saved(String key) throws IOException
	{
		Matcher m = Pattern.compile(key + ": (\\d+)").matcher(Files.readString(dataFile("worlds/world/regions.yml").toPath()));
		// Returns the first match, or null when the key is absent, as after a seizure drops the
		// region's last-withdrawal.
		return m.find() ? Long.parseLong(m.group(1)) : null;
	}

	@Test
	public void collectsRentWhenDueAndShowsTheNextWithdrawal() throws IOException
	{
		bobTakes("rent");
		// Due by ten seconds, with 150 in bob's account against a rent of 100.
		restartWith("last-withdrawal", now() - DAY - 10, 150);
		String output = run("tick 99", "balance bob", "tick 1", "balance bob", "join bob", "tp bob 5 65 5",
				"click bob 3 65 -3");
		// Nothing is taken after tick 99; the 100th tick withdraws 100, leaving 150 - 100 = 50.
		assertContains(output, "bob: 150.0\nbob: 50.0");
		assertTrue(output, output.matches("(?s).*Next payment in: (1 day|23 hours, 59 minutes, \\d+ seconds)\n.*"));
		server.stop();
		// The new timestamp is within 5 seconds of now, so the collector records the payment time
		// and not the old due time (now - 10) plus one period.
		assertTrue(saved("last-withdrawal") >= now() - 5);
		server = null;
	}

	@Test
	public void seizesTheRegionOfAnOwnerWhoCannotPayAndTellsHimOnceAtJoin() throws IOException
	{
		bobTakes("rent");
		// Ground level 63 with auto-rebuild in glass lets the seizure be seen in the rebuilt block
		// at 5 63 5.
		run("as admin //region select plot1", "as admin //region set ground-level 63",
				"as admin //region set auto-rebuild-id glass", "as admin //region set auto-rebuild true");
		// 99 is one short of the rent of 100, so bob cannot pay.
		restartWith("last-withdrawal", now() - DAY - 10, 99);
		String output = run("tick 100", "balance bob", "block 3 65 -3", "block 5 63 5", "join bob", "quit bob",
				"join bob");
		assertEquals(List.of("bob -> null SEIZED"), ownerChanges);
		assertContains(output, "bob: 99.0\nSIGN_POST | §9[RFS] | plot1 | Buy: 1000 | Rent: 100\nGLASS\n"
				+ "[bob] These regions were taken from you while you were away (rent or taxes unpaid, or the lease ended):\n"
				+ "[bob] [World world]  plot1");
		// split gives one piece more than there are occurrences, so this asserts the away-notice
		// was sent exactly once over both joins.
		assertEquals(1, output.split("These regions were taken").length - 1);
		server.stop();
		// The seized region no longer has a last-withdrawal entry.
		assertEquals(null, saved("last-withdrawal"));
		server = null;
	}

	@Test
	public void boughtRegionsPayTaxesAndAreChargedOncePerPeriod() throws IOException
	{
		bobTakes("buy");
		run("as admin //region select plot1", "as admin //region set price taxes 30");
		// 100 minus taxes of 30 gives 70; tick 6000 is the 5-minute interval at 20 ticks per
		// second.
		restartWith("last-withdrawal", now() - DAY - 10, 100);
		// The second run (one update interval of 5 minutes later) finds the period not over yet.
		assertContains(run("tick 100", "balance bob", "tick 6000", "balance bob"), "bob: 70.0\nbob: 70.0");
	}

	@Test
	public void leaseEndsAtTheFirstRunAfterItsExpiry() throws IOException
	{
		bobTakes("rent 1 d");
		// An expiry one hour ahead must not end the lease at the first run.
		restartWith("lease-expiry", now() + 3600, 500);
		run("tick 100");
		assertTrue(ownerChanges.isEmpty());
		// One second past expiry ends it at the next run; bob keeps his 500 because nothing is
		// charged.
		restartWith("lease-expiry", now() - 1, 500);
		String output = run("tick 100", "balance bob", "block 3 65 -3");
		assertEquals(List.of("bob -> null LEASE_EXPIRED"), ownerChanges);
		assertContains(output, "bob: 500.0\nSIGN_POST | §9[RFS] | plot1 | Buy: 1000 | Rent: 100");
	}

	@Test
	public void downtimeIsNotCharged() throws IOException
	{
		bobTakes("rent");
		server.stop();
		// last_online.dat holds the Unix second of the last stop, here faked as two days ago, so
		// the server counts two days of downtime.
		Files.writeString(dataFile("data/last_online.dat").toPath(), Long.toString(now() - 2 * DAY));
		long due = now() - DAY - 10;
		edit("last-withdrawal", due);
		start(500);
		// Rent was due by ten seconds if downtime counted, but the balance stays 500 and the sign
		// still shows bob renting.
		assertContains(run("tick 100", "balance bob", "block 3 65 -3"), "bob: 500.0\nSIGN_POST | §9[RFS] | plot1 | bob | rented");
		assertTrue(ownerChanges.isEmpty());
		server.stop();
		long shifted = saved("last-withdrawal") - due;
		// last-withdrawal moves forward by the downtime: 2 days, plus up to 10 seconds for the
		// time the test itself takes.
		assertTrue("shifted by " + shifted, shifted >= 2 * DAY && shifted < 2 * DAY + 10);
		server = null;
	}
}
