package de.pelmelix.regionforsale.regions;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks through the levels a region takes its settings from: the region itself, its
 * parent-regions by priority, the defaults of its world and the global defaults.
 */
public class RegionInheritanceIterator implements Iterator<BasicRegion> {
	
	/**
	 * The level of the region that next() returned last: 0 before the first call, 1 the region
	 * itself, 2 a parent-region, 3 the world defaults, 4 the global defaults.
	 */
	private int state = 0;
	
	private TradeableRegion region;
	private int parentIndex = 0;
	
	public RegionInheritanceIterator(TradeableRegion region) {
		this.region = region;
	}
	
	@Override
	public boolean hasNext() {
		return state < 4;
	}
	
	@Override
	public BasicRegion next() {
		
		switch (state) {
		
		case 0:
			state = 1;
			return region;
			
		case 1:
		case 2:
			if (parentIndex < region.getParentRegions().size()) {
				state = 2;
				return region.getParentRegions().get(parentIndex++);
			}
			
			state = 3;
			return region.getRegionManager().getDefaultRegionSettings();
			
		case 3:
			state = 4;
			return region.getRegionManager().getGlobalRegionManager().getDefaultRegionSettings();
			
		default:
			throw new NoSuchElementException();
		}
		
	}
	
	public int getState() {
		return state;
	}
	
}
