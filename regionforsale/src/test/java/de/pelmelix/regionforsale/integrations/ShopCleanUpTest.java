package de.pelmelix.regionforsale.integrations;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import de.pelmelix.regionforsale.ServerTestBase;

/** ShowCaseStandalone shops inside a region go with the player who leaves it. */
public class ShopCleanUpTest extends ServerTestBase
{
	@Test
	public void removesTheShopsOfPlayersWhoLeaveARegion()
	{
		plot1();
		run("join carol", "tp bob 5 65 5", "click bob 3 65 -3", "as bob //region buy", "shop bob 4 65 4",
				"shop bob 15 65 15", "shop carol 5 65 6", "shop carol 30 65 30");
		// A member removed through WorldGuard's command (any of its names) loses her shop inside the region only.
		run("as bob /region addmember plot1 carol", "tick 1", "as bob /rg rm plot1 carol", "tick 1");
		assertEquals("bob world 4 65 4\nbob world 15 65 15\ncarol world 30 65 30", run("shops"));
		// The owner who sells loses his shop inside the region; carol's new one there stays.
		run("shop carol 5 65 6", "as bob //region sell");
		assertEquals("bob world 15 65 15\ncarol world 30 65 30\ncarol world 5 65 6", run("shops"));
	}
}
