/*
 * Checks the event API from another plug-in's side. An anonymous RegionForSaleListener records
 * each event it hears as a short string in heard, so one list comparison checks both the order and
 * the content of the events. While the listener is registered, defining, buying, adding a member
 * and removing one give four events. After it is unregistered, a sale adds nothing. The test also
 * reads the region back through the plug-in's manager getters.
 */
package de.pelmelix.regionforsale.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import de.pelmelix.regionforsale.RegionForSale;
import de.pelmelix.regionforsale.ServerTestBase;
import de.pelmelix.regionforsale.api.events.RegionAddRemoveEvent;
import de.pelmelix.regionforsale.api.events.RegionMemberAddRemoveEvent;
import de.pelmelix.regionforsale.api.events.RegionOwnerChangeEvent;
import de.pelmelix.regionforsale.regions.TradeableRegion;

/**
 * Another plug-in registers a listener for RegionForSale's events, and unregisters it; it reads regions through
 * RegionForSale's getters.
 */
public class EventsApiTest extends ServerTestBase
{
	/**
	 * JUnit makes a new instance for each test, so this list starts empty every time.
	 */
	private final List<String> heard = new ArrayList<>();

	private final RegionForSaleListener listener = new RegionForSaleListener()
	{
		@Override
		public void onRegionOwnerChange(RegionOwnerChangeEvent e)
		{
			// The old owner prints as "null" for a region nobody owned, as the expected BUY entry
			// shows. The price prints as a double.
			heard.add(e.getReason() + " " + e.getRegion().getName() + " " + e.getOldOwner() + " -> " + e.getNewOwner()
					+ " " + e.getPrice());
		}

		@Override
		public void onRegionAddRemove(RegionAddRemoveEvent e)
		{
			heard.add((e.isAdded() ? "added " : "removed ") + e.getRegion().getName());
		}

		@Override
		public void onRegionMemberAddRemove(RegionMemberAddRemoveEvent e)
		{
			heard.add((e.isAdded() ? "member added " : "member removed ") + e.getPlayerName());
		}
	};

	@Test
	public void aRegisteredListenerHearsTradesAndMembersUntilItIsUnregistered()
	{
		RegionForSale plugin = RegionForSale.getInstance();
		plugin.registerEvents(listener);
		plot1();
		run("join carol", "tp bob 5 65 5", "click bob 3 65 -3", "as bob //region buy", "as bob //region addmember carol",
				"tick 1", "as bob //region delmember carol", "tick 1");
		// "added plot1" comes from plot1's define command, before any trade happens.
		assertEquals(List.of("added plot1", "BUY plot1 null -> bob 1000.0", "member added carol", "member removed carol"),
				heard);
		TradeableRegion region = (TradeableRegion) plugin.getGlobalRegionManager()
				.getRegionManager(plugin.getServer().getWorld("world")).getRegion("plot1");
		assertEquals("bob", region.getOwner());
		assertTrue(region.isBuyable(true));

		// The result is true only while the listener is registered, so a second call returns
		// false.
		assertTrue(plugin.unregisterEvents(listener));
		assertFalse(plugin.unregisterEvents(listener));
		run("as bob //region sell");
		assertContains(run("as admin //region info"), "[admin] Owner: none");
		// The sale did take effect, since the owner is now none. Yet heard still holds only the
		// four earlier events.
		assertEquals(4, heard.size());
	}
}
