package de.pelmelix.regionforsale.api.events;

import de.pelmelix.regionforsale.regions.ExistingRegion;

/**
 * A region (tradeable or parent region) was added to or removed from RegionForSale.
 */
public class RegionAddRemoveEvent
{

	private final Object source;
	private final ExistingRegion region;
	private final boolean added;


	/**
	 * @param source
	 *            The object that added or removed the region, may be null.
	 * @param added
	 *            true if the region was added, false if it was removed.
	 */
	public RegionAddRemoveEvent(Object source, ExistingRegion region, boolean added)
	{
		this.source = source;
		this.region = region;
		this.added = added;
	}

	public Object getSource()
	{
		return source;
	}

	public ExistingRegion getRegion()
	{
		return region;
	}

	public boolean isAdded()
	{
		return added;
	}
}
