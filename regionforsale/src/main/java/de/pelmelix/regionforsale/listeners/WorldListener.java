package de.pelmelix.regionforsale.listeners;

import de.pelmelix.regionforsale.RegionForSale;
import de.pelmelix.regionforsale.RfsLogger;
import de.pelmelix.regionforsale.exceptions.FileException;
import de.pelmelix.regionforsale.regions.ExistingRegion;

import java.io.IOException;

import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;

/**
 * The WorldListener gives a world that is loaded while the plugin runs its
 * region manager (and loads its files), and saves and drops the region manager
 * of a world that is unloaded.
 */
public class WorldListener implements Listener {
	private RegionForSale plugin;

	public WorldListener(RegionForSale plugin) {
		this.plugin = plugin;
	}

	@EventHandler
	public void onWorldLoad(WorldLoadEvent event) {
		World world = event.getWorld();
		try {
			plugin.getGlobalRegionManager().addRegionManager(world).load();
			RfsLogger.info("Loaded the regions of world '" + world.getName() + "'");
		} catch (FileException e) {
			RfsLogger.severe(e.getMessage());
		}
	}

	@EventHandler
	public void onWorldUnload(WorldUnloadEvent event) {
		World world = event.getWorld();
		try {
			// The regions are saved before the manager is dropped.
			plugin.getGlobalRegionManager().removeRegionManager(world);
			// Sessions that point at the dropped regions (focus or offers) start afresh, as after
			// a reload.
			plugin.getAllPlayerSessionVars().values().removeIf(vars -> isIn(vars.getFocussedRegion(), world)
					|| vars.getOfferForSaleIn() != null && isIn(vars.getOfferForSaleIn().getRegion(), world)
					|| vars.getOfferForSaleOut() != null && isIn(vars.getOfferForSaleOut().getRegion(), world));
			RfsLogger.info("Saved and unloaded the regions of world '" + world.getName() + "'");
		} catch (IOException e) {
			RfsLogger.severe("An error occured when trying to save the regions of world '" + world.getName() + "':");
			e.printStackTrace();
		}
	}

	private static boolean isIn(ExistingRegion region, World world) {
		return region != null && region.getWorld() == world;
	}
}
