package de.pelmelix.regionforsale.regions;

import java.util.Comparator;

/**
 * This class is used to sort parent regions by their priority.
 * 
 *
 */
public class ParentRegionPriorityComparator implements Comparator<ParentRegion> {
	/**
	 * The higher priority comes first, because a region inherits from its parent-regions in list
	 * order. Parent-regions with the same priority keep their order.
	 */
	@Override
	public int compare(ParentRegion p1, ParentRegion p2) {
		return Integer.compare(p2.getPriority(), p1.getPriority());
	}
}
