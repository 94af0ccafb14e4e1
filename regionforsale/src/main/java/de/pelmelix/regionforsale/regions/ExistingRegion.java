package de.pelmelix.regionforsale.regions;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import org.bukkit.World;

/**
 * A region that exists as a WorldGuard region in a world and is managed by RegionForSale.
 */
public abstract class ExistingRegion extends BasicRegion implements Comparable<ExistingRegion> {
	
	private ProtectedRegion worldGuardRegion;
	private RfsRegionManager regionManager;
	
	public ExistingRegion(ProtectedRegion worldGuardRegion, RfsRegionManager regionManager) {
		this.worldGuardRegion = worldGuardRegion;
		this.regionManager = regionManager;
	}
	
	/**
	 * The name is the id of the WorldGuard region.
	 */
	public String getName() {
		return worldGuardRegion.getId();
	}
	
	public World getWorld() {
		return regionManager.getWorld();
	}
	
	public ProtectedRegion getWorldGuardRegion() {
		return worldGuardRegion;
	}
	
	public RfsRegionManager getRegionManager() {
		return regionManager;
	}
	
	/**
	 * Orders by name, ignoring case, as regions are looked up by name ignoring case.
	 */
	@Override
	public int compareTo(ExistingRegion other) {
		return getName().compareToIgnoreCase(other.getName());
	}
	
}
