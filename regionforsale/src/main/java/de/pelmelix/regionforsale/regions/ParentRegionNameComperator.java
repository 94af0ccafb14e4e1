package de.pelmelix.regionforsale.regions;

import java.util.Comparator;

/**
 * This class is used to sort parent regions by their name.
 * 
 *
 */
public class ParentRegionNameComperator implements Comparator<ParentRegion> {
	/**
	 * Plain String order, so the comparison is case-sensitive. Both names must be non-null.
	 */
	@Override
	public int compare(ParentRegion p1, ParentRegion p2) {
		return p1.getName().compareTo(p2.getName());
	}
}
