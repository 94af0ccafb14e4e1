// Stand-in for WorldGuard's com.sk89q.worldguard.protection.ApplicableRegionSet: the regions that apply at a place,
// highest priority first.
package com.sk89q.worldguard.protection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

public class ApplicableRegionSet implements Iterable<ProtectedRegion>
{
	private final List<ProtectedRegion> regions;

	public ApplicableRegionSet(List<ProtectedRegion> regions)
	{
		this.regions = new ArrayList<>(regions);
		this.regions.sort(Comparator.comparingInt(ProtectedRegion::getPriority).reversed());
	}

	@Override
	public Iterator<ProtectedRegion> iterator()
	{
		return regions.iterator();
	}
}
