package de.pelmelix.regionforsale.regions;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

/**
 * A region whose settings are inherited by the tradeable regions inside it.
 */
public class ParentRegion extends ExistingRegion {
	
	/**
	 * Decides the order in which the parent-regions of a region are asked for a setting. This is
	 * RegionForSale's own value, not the priority of the WorldGuard region.
	 */
	private int priority = 0;
	
	public ParentRegion(ProtectedRegion worldGuardRegion, RfsRegionManager regionManager) {
		super(worldGuardRegion, regionManager);
	}
	
	public int getPriority() {
		return priority;
	}
	
	/**
	 * @param updateChildren
	 *            If true, the parent-region lists of the regions inside this one are sorted again
	 *            and their signs are redrawn. False is for loading, when these regions do not
	 *            exist yet.
	 */
	public void setPriority(int priority, boolean updateChildren) {
		
		this.priority = priority;
		
		if (updateChildren) {
			for (TradeableRegion region : getRegionManager().getRegions()) {
				if (region.getParentRegions().contains(this)) {
					getRegionManager().updateParentRegionList(region);
					region.updateSigns();
				}
			}
		}
		
	}
	
	/**
	 * Redraws the signs of all regions inside this parent-region, as they show inherited values.
	 */
	public void updateChildrenSigns() {
		for (TradeableRegion region : getRegionManager().getRegions()) {
			if (region.getParentRegions().contains(this)) {
				region.updateSigns();
			}
		}
	}
	
}
