package de.pelmelix.regionforsale.integrations;

import de.pelmelix.regionforsale.RegionForSale;
import de.pelmelix.regionforsale.api.RegionForSaleListener;
import de.pelmelix.regionforsale.api.events.RegionAddRemoveEvent;
import de.pelmelix.regionforsale.api.events.RegionMemberAddRemoveEvent;
import de.pelmelix.regionforsale.api.events.RegionOwnerChangeEvent;

/**
 * The IntegrationsManager holds the plugin-integrations and lets them react to
 * the events of RegionForSale: a player who leaves a region as its owner, or
 * is removed as one of its members, loses his ShowCaseStandalone shops inside
 * that region.
 */
public class IntegrationsManager implements RegionForSaleListener {
	private ShowCaseStandaloneIntegration showCaseStandalone;

	public IntegrationsManager(RegionForSale plugin) {
		showCaseStandalone = new ShowCaseStandaloneIntegration();
	}

	@Override
	public void onRegionOwnerChange(RegionOwnerChangeEvent e) {
		// The owner leaves (an owner set again to himself doesn't):
		if (e.getOldOwner() != null && !e.getOldOwner().equalsIgnoreCase(e.getNewOwner())) {
			showCaseStandalone.removeShops(e.getRegion(), e.getOldOwner());
		}
	}

	@Override
	public void onRegionAddRemove(RegionAddRemoveEvent e) {
		// Nothing to do: shops are only removed for a player who leaves a region.
	}

	@Override
	public void onRegionMemberAddRemove(RegionMemberAddRemoveEvent e) {
		if (!e.isAdded()) {
			showCaseStandalone.removeShops(e.getRegion(), e.getPlayerName());
		}
	}
}
