/*
 * Removes ShowCaseStandalone shops whose block position lies inside a tradeable region's
 * WorldGuard area, optionally only those of one owner, and reports how many were removed; both
 * public methods share the same removal logic.
 */
package de.pelmelix.regionforsale.integrations;

import com.kellerkindt.scs.ShowCaseStandalone;
import com.kellerkindt.scs.interfaces.ShopHandler;
import com.kellerkindt.scs.shops.Shop;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import de.pelmelix.regionforsale.regions.TradeableRegion;

import java.util.ArrayList;

import org.bukkit.Location;

/**
 * This class represents the plugin-integration with the
 * ShowCaseStandalone-plugin.
 */

public class ShowCaseStandaloneIntegration extends AbstractIntegration<ShowCaseStandalone> {

	public ShowCaseStandaloneIntegration() {
		super("ShowCaseStandalone", "ShowCaseStandalone");
	}

	/**
	 * Returns 0 without scanning when plugin is null; a null playerName matches any owner, and
	 * owner names compare ignoring case.
	 */
	public int removeShops(TradeableRegion region, String playerName) {
		int count = 0;
		if (plugin != null) {
			ProtectedRegion wgRegion = region.getWorldGuardRegion();
			ShopHandler sh = plugin.getShopHandler();
			ArrayList<Shop> toRemove = new ArrayList<>(); // Prevents ConcurrentModificationException while iterating over
			// #shops
			for (Shop shop : sh) {
				// Worlds are compared by reference, so shops in other worlds are skipped before
				// the coordinate check.
				if (region.getWorld() == shop.getWorld()) {
					Location loc = shop.getLocation();
					if (wgRegion.contains(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ())
							&& (playerName == null || playerName.equalsIgnoreCase(shop.getOwner()))) {
						toRemove.add(shop);
						count++;
					}
				}
			}
			// Removal runs only after the scan, because removing inside the loop over the handler
			// would modify it mid-iteration.
			for (Shop shop : toRemove) {
				sh.removeShop(shop);
			}
			return count;
		} else {
			return count;
		}
	}

	public int removeShops(TradeableRegion region) {
		return removeShops(region, null);
	}
}
