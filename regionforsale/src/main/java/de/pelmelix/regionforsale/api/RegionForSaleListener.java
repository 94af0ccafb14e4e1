package de.pelmelix.regionforsale.api;

import de.pelmelix.regionforsale.api.events.RegionAddRemoveEvent;
import de.pelmelix.regionforsale.api.events.RegionMemberAddRemoveEvent;
import de.pelmelix.regionforsale.api.events.RegionOwnerChangeEvent;

/**
 * Implement this and register it with {@code RegionForSale.registerEvents(listener)} to be told
 * of RegionForSale's events.
 */
public interface RegionForSaleListener
{

	/**
	 * Called after a region got a new owner or became free.
	 */
	void onRegionOwnerChange(RegionOwnerChangeEvent e);

	/**
	 * Called after a region was added to or removed from RegionForSale.
	 */
	void onRegionAddRemove(RegionAddRemoveEvent e);

	/**
	 * Called after a player was added to or removed from a region's members.
	 */
	void onRegionMemberAddRemove(RegionMemberAddRemoveEvent e);
}
